// Stand-in for the YSDK relation result: PlatformState only logs it.
package com.tencent.ysdk.module.user;

public class UserRelationRet {
}
