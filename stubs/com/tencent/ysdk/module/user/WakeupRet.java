// Stand-in for the YSDK wake-up result: PlatformState only logs it.
package com.tencent.ysdk.module.user;

public class WakeupRet {
}
