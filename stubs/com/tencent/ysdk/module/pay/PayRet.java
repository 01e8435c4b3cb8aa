// Stand-in for the YSDK billing result: only the fields PlatformState reads.
package com.tencent.ysdk.module.pay;

public class PayRet {
	public int ret;
	public int flag;
	public int payState;
}
