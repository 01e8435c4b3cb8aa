// Stand-in for the YSDK sign-in record: only the members PlatformState reads.
package com.tencent.ysdk.module.user;

public class UserLoginRet {
	public int ret = 1;
	public int flag;
	public int platform;
	public String open_id = "";
	public String pf = "";
	public String pf_key = "";
	public String accessToken = "";
	public String payToken = "";

	public String getAccessToken() {
		return accessToken;
	}

	public String getPayToken() {
		return payToken;
	}
}
