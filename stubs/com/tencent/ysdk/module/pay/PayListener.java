// Stand-in for the YSDK billing listener: only what PlatformState implements.
package com.tencent.ysdk.module.pay;

public interface PayListener {
	void OnPayNotify(PayRet ret);
}
