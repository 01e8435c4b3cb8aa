/*
 * Bridges a Unity game to the YSDK login and payment services and to the game's own order and
 * balance servers. init must run before the other calls, because it registers the YSDK listener
 * and sets up YSDK on the activity; the lifecycle methods forward to YSDK. Login reuses the cached
 * autoLogin_openId/autoLogin_token pair when both are set, otherwise it asks YSDK, and
 * YSDKCallback writes the result into the shared credential fields. After a successful recharge,
 * generateOrderId saves a signed order locally, uploads it and then polls the balance on a timer.
 * enterGame resends an order that is still stored because its upload did not succeed.
 */
package com.lk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformState extends BasePlatformState {
	
	/**
	 * Created lazily by getInstance without synchronization, so the first call should come from
	 * one thread.
	 */
	private static PlatformState _instance = null;
	
	public static String TAG = "LK_Platform";
	
	/**
	 * Not referenced by the code shown here.
	 */
	private static final int PRE_PAY_SUCCESS = 5;
	
	private static final int FLAG_NetworkErr = 1;  
    private static final int FLAG_WX_NotInstall = 2;  
    private static final int FLAG_WX_LoginOutTime = 3; 
    
    /**
     * Time in milliseconds that a WX login may wait for OnLoginNotify before mHandler reports it
     * as cancelled.
     */
    private static final long WX_LoginOutTime = 30000L; 
    
    /**
     * Set to false when a WX login starts and back to true in OnLoginNotify; the timeout message
     * only acts while it is still false.
     */
    private static boolean isReceiveMsg = true;
    
    private Activity mActivity = null;
    private String gameId;
    private long lastClickTime;
    private int platform;
    private String openId;
    private String pf;
    private String pfKey;
    private String accessToken;
    private String payToken;
    private String serverId;
    private YSDKCallback mCallback;
    
	public PlatformState() {
		// Captures the Unity activity when the object is built, so the singleton should be created
		// after that activity exists.
		mActivity = UnityPlayer.currentActivity;
	    platform = ePlatform.None.val();
	    openId = "";
	    pf = "";
	    pfKey = "";
	    accessToken = "";
	    payToken = "";
	}
	
	public static PlatformState getInstance() {
		if(_instance == null) {
			_instance = new PlatformState();
		}
		return _instance;
	}
	
	/**
	 * Bound to the main looper, so the toasts and the login-timeout cancel always run on the UI
	 * thread, whichever thread posts the message.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper()) {  
        public void handleMessage(android.os.Message msg) {  
        	switch (msg.what) {  
            case FLAG_NetworkErr:  
            	Toast.makeText(mActivity, "网络异常，请检查您的网络！", Toast.LENGTH_SHORT).show();  
                break;  
            case FLAG_WX_NotInstall:  
            	Toast.makeText(mActivity, "您尚未安装手机 微信 !", Toast.LENGTH_SHORT).show();  
                break;  
            case FLAG_WX_LoginOutTime:
            	if(!isReceiveMsg) {
            		Log.d(TAG, "login out time");
            		onLoginCancel();
            	}
            	break;
            default:  
                break;  
            }        	
        };  
     };

	/**
	 * Makes repeated init calls only report onInitFinish, without setting up YSDK or registering
	 * listeners a second time.
	 */
	private boolean isInit = false;
	
	/**
	 * Cached login result reused by login. Both fields are cleared together whenever the cache is
	 * invalid, and logout also clears them.
	 */
	private String autoLogin_openId = "";
	private String autoLogin_token = "";

	@Override
	public void init(final String info) {
		Log.d(TAG, "Call init method !");
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Log.d(TAG, info + "");
				if(info != null) {
					try {
						JSONObject obj = new JSONObject(info);
						// A missing or malformed gameId is only logged and leaves gameId
						// unchanged; generateOrderId later sends whatever value it holds.
						gameId = obj.getString("gameId");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Intent intent = mActivity.getIntent();
		        Log.d(TAG, "Init params activity.getIntent=" + intent + ", intent.getExtras=" + intent.getExtras() + ", intent.toString=" + intent.toString());
				if (isInit) {
			        onInitFinish();
		        } else {
		        	if (mCallback == null) {
		        		mCallback = new YSDKCallback();
		        	}
		        	isInit = true;
		        	printParamsInfo();
		        	YSDKApi.onCreate(mActivity);
		        	YSDKApi.setUserListener(mCallback);
		        	YSDKApi.setBuglyListener(mCallback);

		        	// A plain launcher start passes null to YSDK, so only intents from other
		        	// sources are handed to handleIntent. The test matches against
		        	// intent.toString(), not against the intent's action and category fields.
		        	if (intent.toString().contains("android.intent.action.MAIN") 
		        			&& intent.toString().contains("android.intent.category.LAUNCHER")) {
		                YSDKApi.handleIntent(null);
		            } else {
		            	YSDKApi.handleIntent(intent);
		            }

		        	Log.d(TAG, "YSDK version: " + YSDKApi.getVersion());
		        	onInitFinish();
		        }
			}
		});
	}
	
	/**
	 * Only logs keys from the asset ysdkconf.ini; a missing file just prints the stack trace. The
	 * stream is not closed here.
	 */
	private void printParamsInfo() {
		try {
			InputStream in = mActivity.getAssets().open("ysdkconf.ini");
			Properties properties = new Properties();
			properties.load(in);
			Log.d(TAG, "QQ_APP_ID: " + properties.getProperty("QQ_APP_ID"));
			Log.d(TAG, "WX_APP_ID: " + properties.getProperty("WX_APP_ID"));
			Log.d(TAG, "OFFER_ID: " + properties.getProperty("OFFER_ID"));
			Log.d(TAG, "YSDK_URL: " + properties.getProperty("YSDK_URL"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void login(final String ext) {
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// When a previous login or login call filled the cache, this reports success
				// straight away without contacting YSDK, whatever ext asks for.
				if(!autoLogin_openId.equals("") && !autoLogin_token.equals("")) {
					onLoginFinish(autoLogin_openId, autoLogin_token);
				} else {
					if(autoLogin_openId.equals("") || autoLogin_token.equals("")) {
						UserLoginRet userRet = new UserLoginRet();
						// Fills userRet with the login YSDK last stored, so a still-valid session
						// can be reused without showing the login UI.
						YSDKApi.getLoginRecord(userRet);
					
						openId = userRet.open_id;
						pf = userRet.pf;
						pfKey = userRet.pf_key;
						platform = userRet.platform;
						accessToken = userRet.getAccessToken();
						
						Log.d(TAG, "platform=" + platform);
						Log.i(TAG, "openId=" + openId);
						
						if(platform == 1) {
							payToken = userRet.getPayToken();
							autoLogin_openId = openId;
							// Packs all credentials into one token string, e.g. token "a",
							// paytoken "b", pf "c", pfkey "d" gives "a<paytoken>b<pf>c<pfkey>d".
							autoLogin_token = accessToken + "<paytoken>" + payToken + "<pf>"
									+ pf + "<pfkey>" + pfKey;
						}else if(platform == 2) {
							// For platform 2 the access token doubles as the pay token, and the
							// packed string keeps an empty paytoken slot and ends with
							// "<authtype>wx".
							payToken = accessToken;
							autoLogin_openId = openId;
							autoLogin_token = accessToken + "<paytoken>" + "<pf>"
									+ pf + "<pfkey>" + pfKey + "<authtype>" + "wx";
						}
						// A record without an openId or access token cannot be reused, so the
						// cache is emptied and the branches below start a fresh login.
						if(openId == null || openId.equals("") || accessToken == null || accessToken.equals("")) {
							autoLogin_openId = "";
							autoLogin_token = "";	
						}
					}
					
					if (TextUtils.isEmpty(ext)) {
						Log.d(TAG, "ext is null, use default login. default is QQ");
						// The cache is used only if it came from platform 1; a cached platform 2
						// login still triggers a new QQ login.
						if(autoLogin_openId.equals("") || autoLogin_token.equals("")
								|| platform != 1) {
							autoLogin_openId = "";
							autoLogin_token = "";
							YSDKApi.login(ePlatform.QQ);
						}else {
							onLoginFinish(autoLogin_openId, autoLogin_token);
						}
			        } else {
						try {
							JSONObject obj = new JSONObject(ext);
							// getString throws when loginType is absent, so the exception is only
							// printed and no login starts. Values other than QQ or WX also do
							// nothing.
							String loginType = obj.getString("loginType");
							Log.d(TAG, "loginType=" + loginType);
							if (loginType.equalsIgnoreCase("QQ")){
								if(autoLogin_openId.equals("") || autoLogin_token.equals("")
									|| platform != 1) {
									autoLogin_openId = "";
									autoLogin_token = "";
									YSDKApi.login(ePlatform.QQ);
								}else {
									Log.d(TAG, "Use QQ cache access info, needn't call login !");
									onLoginFinish(autoLogin_openId, autoLogin_token);
								}					
							} else if (loginType.equalsIgnoreCase("WX")) {
								if(autoLogin_openId.equals("") || autoLogin_token.equals("")
									|| platform != 2) {
									autoLogin_openId = "";
									autoLogin_token = "";
									YSDKApi.login(ePlatform.WX);
									// Treat the WX login as cancelled if no result arrives in time
									isReceiveMsg = false;
									// Removes any earlier pending timeout so that only the latest
									// WX attempt starts the 30000 ms countdown.
									mHandler.removeMessages(FLAG_WX_LoginOutTime);
									Message msg = new Message();
									msg.what = FLAG_WX_LoginOutTime;
									mHandler.sendMessageDelayed(msg, WX_LoginOutTime);
								}else {
									Log.d(TAG, "Use WX cache access info, needn't call login !");
									onLoginFinish(autoLogin_openId, autoLogin_token);
								}
							}	       
						} catch (JSONException e) {
							e.printStackTrace();
						}		        
			        }
				}
			}
		});
	}

	@Override
	public void enterGame(final String serverID, String json) {	
        // A non-empty value is an order that generateOrderId saved but whose upload has not yet
        // been confirmed.
        String data = LocalRecorder.getOrderInfo(mActivity);
        if(!TextUtils.isEmpty(data)) {
        	String order_url = getPropertiesURL(mActivity, "order_url");
    		Log.d(TAG, "order_url=" + order_url);
        	executorRequest(order_url, data, new OnRequestCallback() {				
			@Override
			public void onRequestSuccess() {
				Log.d(TAG, "generate order successful.");
				LocalRecorder.deleteOrderInfo(mActivity);
				// The balance is queried only after the stored order is accepted. If the resend
				// fails, onRequestFailed does nothing, so no balance query happens and the order
				// stays stored for the next call.
				selectAccountBalance(serverID);
			}			
			@Override
			public void onRequestFailed() {
				
			}
			});
        }else {
        	selectAccountBalance(serverID);
        }
	}
	
	@Override
	public void pay(final String orderId, final String customInfo, final String amount, final String rate) {
		// Calls within 2000 ms of the last accepted call are dropped without any callback to the
		// game.
		if (isFastClick()) {
			Log.d(TAG, "Double click is too fast, please wait.");
		} else { 	   
			mActivity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				// Loads the drawable lk_currency and sends it to YSDK as PNG bytes. decodeResource
				// returns null if the resource is missing, which would make compress throw.
				Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(),getResourceId("lk_currency", "drawable"));
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
				byte[] appResData = baos.toByteArray();
				// Goods count is amount times rate, e.g. amount "6" and rate "10" give "60".
				// Non-numeric input throws NumberFormatException.
				final String goodsNum = String.valueOf(Integer.valueOf(amount)*Integer.valueOf(rate));				
				// customInfo must hold at least three colon-separated parts: "s1:x:u9" gives
				// serverId "s1" and userId "u9". Fewer parts throw ArrayIndexOutOfBoundsException.
				final String serverId = customInfo.split(":")[0];
				final String userId = customInfo.split(":")[2];	

				YSDKApi.recharge(serverId, goodsNum, false, appResData, customInfo,
	                new PayListener() {
	                    @Override
	                    public void OnPayNotify(PayRet ret) {
	                        // Success is reported only when ret is 0 and payState is 0. Other pay
	                        // states and all error flags are only logged or ignored, so the game
	                        // gets no failure callback.
	                        if (ret.ret == 0) {
	                            switch (ret.payState) {
	                                case 0:
	                                	// Records and uploads the order before the game is told
	                                	// the payment succeeded; the upload itself runs
	                                	// asynchronously.
	                                	generateOrderId(orderId, serverId, userId, amount, goodsNum, customInfo);
	    								onPayFinish(PAY_STATUS.SUCCESS);
	    								break;

	                                default:
	                                    break;
	                            }
	                        } else {
	                            switch (ret.flag) {
	                                case 4001:
	                                    Log.d(TAG, "User cancel !");
	                                    break;
	                                case 4002:
	                                	Log.d(TAG, "Pay params error !");	                            
	                                default:
	                                    break;
	                            }
	                        }
	                    }
	                });
			}
		});
		}
	}
	
	@Override
	public void logout() {
		// This local handler shadows the mHandler field and only posts the logout work to the main
		// thread.
		final Handler mHandler = new Handler(Looper.getMainLooper());  
		mHandler.post(new Runnable() {
	        @Override  
	        public void run() { 		
	    		YSDKApi.logout();
	    		onLogoutFinish();	
	    		// Clearing the cache makes the next login go through YSDK instead of reusing the
	    		// old credentials.
	    		autoLogin_openId = "";
	    		autoLogin_token = "";		
	        }  
	     });  
	}

	@Override
	public void exit() {
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				onLeavePlatform();
			}
		});
	}

	/**
	 * One instance serves as both user and crash listener; it is created once in init and updates
	 * the outer class's shared credential fields.
	 */
	class YSDKCallback implements BuglyListener, UserListener {

		@Override
		public void OnLoginNotify(UserLoginRet ret) {
			// Marks the result as arrived, so a pending WX timeout message will no longer cancel
			// the login.
			isReceiveMsg = true;

			switch (ret.flag) {
			case 0:
				UserLoginRet userRet = new UserLoginRet();
				YSDKApi.getLoginRecord(userRet);
                Log.d(TAG, "userRet: " + userRet);
                // Even when the notify flag is 0, a stored record with a non-zero ret is reported
                // as a failure.
                if (userRet.ret != 0) {
                    onLoginFailed();
                    return;
                }
                
                openId = userRet.open_id;
     			pf = userRet.pf;
     			pfKey = userRet.pf_key;
     			platform = userRet.platform;
     			accessToken = userRet.getAccessToken();
     			
     			Log.d(TAG, "platform=" + userRet.platform);
     			// Only platforms 1 and 2 produce onLoginFinish; any other platform value leaves
     			// the game with no login callback at all.
     			if(userRet.platform == 1) {
     				payToken = userRet.getPayToken();
     				autoLogin_openId = openId;
     				autoLogin_token = accessToken + "<paytoken>" + payToken + "<pf>" + pf + "<pfkey>" +pfKey; 
     				onLoginFinish(openId, accessToken + "<paytoken>" + payToken + "<pf>" + pf + "<pfkey>"
     						+pfKey);
     			} else if(userRet.platform == 2) {
     				payToken = accessToken;
     				autoLogin_openId = openId;
     				autoLogin_token = accessToken + "<paytoken>" + "<pf>" + pf + "<pfkey>"
     						+pfKey + "<authtype>" + "wx"; 
     				onLoginFinish(openId, accessToken + "<paytoken>" + "<pf>"
     						+ pf + "<pfkey>"+pfKey + "<authtype>" + "wx");
     			} 
				break;
			case 1001 :
			case 2002 :
				Log.d(TAG, "User cancel login !");
				onLoginCancel();
				break;			
			case 2000 :
				// Shows the toast and then falls through to default, so this case also reports
				// onLoginFailed.
				mHandler.obtainMessage(FLAG_WX_NotInstall).sendToTarget();	
			default:
				onLoginFailed();
				break;
			// Placed after default, but switch matching is by value, so flag 3101 still reaches
			// this case.
			case 3101 :
				Log.d(TAG, "Login error: ret=" + ret.toString());
				onLoginFailed();
			}
		}

		@Override
		public void OnRelationNotify(UserRelationRet ret) {
			Log.d(TAG, "OnRelationNotify ret=" + ret);
		}

		@Override
		public void OnWakeupNotify(WakeupRet ret) {
			Log.d(TAG, "OnWakeupNotify ret=" + ret);
		}

		@Override
		public byte[] OnCrashExtDataNotify() {
			// Returning null adds no extra data to crash reports.
			return null;
		}

		@Override
		public String OnCrashExtMessageNotify() {
			return null;
		}
	}
    
	@Override
	public void onNewIntent(Intent intent) {
		YSDKApi.handleIntent(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		YSDKApi.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		YSDKApi.onResume(mActivity);
	}

	@Override
	public void onRestart() {
		YSDKApi.onRestart(mActivity);
	}

	@Override
	public void onPause() {
		YSDKApi.onPause(mActivity);
	}

	@Override
	public void onDestroy() {
		YSDKApi.onDestroy(mActivity);
	}

	@Override
	public void onStop() {
		YSDKApi.onStop(mActivity);
	}
	
	/**
	 * Signs the order with the MD5 of userId + orderId + amount + serverId + the sign.key value
	 * from lk_config.cfg. The Base64 JSON is stored locally before the upload, so enterGame can
	 * resend it if the upload does not succeed.
	 */
	public void generateOrderId(String orderId,String serverId,String userId,String amount,String count,String customInfo) {
		Log.d(TAG, "Executor generateOrderId method !");
		JSONObject json = new JSONObject();  
        try {  
            json.put("orderidClient", orderId);  
            json.put("userName", userId);  
            json.put("chargeMoney", amount);  
            json.put("chargeAmount", count);  
            json.put("gatewayId", serverId); 
            json.put("gameId", gameId);
            json.put("ext", customInfo);
    		String key = getPropertiesURL(mActivity, "sign.key");
            String sign = MD5.getMD5(userId + orderId + amount + serverId + key);
            json.put("sign", sign);
    		Log.d(TAG, "generate order info=" + json.toString());
    		String data = Base64.encodeToString(json.toString().getBytes("utf-8"), Base64.DEFAULT);
    		LocalRecorder.saveOrderInfo(mActivity, data);
    		String order_url = getPropertiesURL(mActivity, "order_url");
    		Log.d(TAG, "order_url=" + order_url);
       		executorRequest(order_url, data, new OnRequestCallback() {
				@Override
				public void onRequestSuccess() {
					Log.d(TAG, "generate order successful.");
					LocalRecorder.deleteOrderInfo(mActivity);
					// Stores serverId on the instance so that the timer's polling handler queries
					// the same server.
					PlatformState.this.serverId = serverId;
					startTimerTask();
				}
				
				@Override
				public void onRequestFailed() {
					// isRetry is shared across all orders: the first failure retries once, and the
					// next failure only resets the flag, so an order is posted at most twice here.
					if(isRetry) {
						isRetry = false;
						generateOrderId(orderId,serverId,userId,amount,count,customInfo);
					}else {
						isRetry = true;
					}
				}
			});
        } catch (Exception e) {  
            e.printStackTrace();  
        }
	}
	
	/**
	 * Flag for generateOrderId's single retry; starts true so the first failure retries.
	 */
	private boolean isRetry = true;
	private TimerTask task;
	private final Timer timer = new Timer();
	/**
	 * Polling interval in milliseconds.
	 */
	private final long period = 30000L;
	/**
	 * Counts timer ticks so polling stops after 10 balance queries.
	 */
	private int count = 0;
	// Polls the account balance on each tick and stops the task after 10 ticks
	ScheduleHandler handler = new ScheduleHandler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			count++;
			// The tick that reaches 10 cancels the task but still queries below, so each run makes
			// exactly 10 queries. With a 1000 ms delay and a 30000 ms period, the last one comes
			// about 271 s after the start.
			if(count==10) {
				task.cancel();
				count = 0;
			}
			Log.d(TAG, "ScheduleHandler serverid:"+serverId);
			selectAccountBalance(serverId);
		}
	};
	
	private void startTimerTask() {
		// Each call replaces task, but earlier tasks stay scheduled on the shared timer, and count
		// is shared by all of them.
		task = new TimerTask() {
			@Override
			public void run() {
				handler.obtainMessage().sendToTarget();
			}
		};
		// The Timer thread only posts a message; the actual query runs through handler on its
		// looper.
		timer.schedule(task, 1000L, period);
	}

	static class ScheduleHandler extends Handler {
	}
	
	public void selectAccountBalance(String serverId) {
		Log.d(TAG, "Executor selectAccountBalance method !");
		JSONObject json = new JSONObject();  
        try {        	
            json.put("zoneid", serverId);  
            json.put("openid", openId);
            // openkey comes from payToken for platform 1 and from accessToken for platform 2; for
            // other values openkey and platform are left out of the request.
            if(platform == 1) {
            	json.put("openkey", payToken);
            	json.put("platform", "qq");
            }else if(platform == 2) {
            	json.put("openkey", accessToken);
            	json.put("platform", "wx");   
            }
            json.put("pf", pf);
            json.put("pfkey", pfKey);
            String qqAppId = getMetaDataByKey(mActivity, "QQAPPID");
    		String key = getPropertiesURL(mActivity, "sign.key");
    		Log.d(TAG, "appid=" + qqAppId);
            json.put("appid", qqAppId);
            // The sign covers serverId + appid + openId + pfKey + sign.key, in that order, and the
            // server compares against that same order.
            String sign = MD5.getMD5(serverId + qqAppId + openId + pfKey + key);
            json.put("sign", sign);
    		Log.d(TAG, "select info=" + json.toString());
    		String data = Base64.encodeToString(json.toString().getBytes("utf-8"), Base64.DEFAULT);
    		String select_url = getPropertiesURL(mActivity, "select_url");
    		Log.d(TAG, "select_url=" + select_url);
       		// No callback is passed, so the response is only logged.
       		executorRequest(select_url, data, null);
        } catch (Exception e) {  
            e.printStackTrace();  
        }
	}

    private interface OnRequestCallback {
		void onRequestSuccess();
		void onRequestFailed();
	}
    
    /**
     * Sends data as the form field "data" on a pooled thread. Success requires HTTP 200 and a JSON
     * "code" of 1; optInt gives 0 when it is missing. Any exception counts as failure, and
     * callbacks run on the pool thread.
     */
    private void executorRequest(final String url,final String data,final OnRequestCallback callback) {
    	Log.d(TAG, "Executor requestService method !");
    	ThreadPoolManager.EXECUTOR.execute(new Runnable() {
    	
			@Override
			public void run() {
				HttpPost httpRequest = new HttpPost(url);  
        	    List <NameValuePair> params = new ArrayList<NameValuePair>();  
        	    params.add(new BasicNameValuePair("data", data));  
                try {
                    HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
                    httpRequest.setEntity(httpEntity);  
                    HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
                    Log.d(TAG, "===" + httpResponse.getStatusLine().getStatusCode());
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    	String result = EntityUtils.toString(httpResponse.getEntity());
                    	Log.d(TAG, "result=" + result);                	
                        JSONObject object = new JSONObject(result);
                        int code = object.optInt("code");
                        if (code == 1) {
                        	if(callback != null) {
                        		callback.onRequestSuccess();
                        	}
                        } else {
                        	if(callback != null) {
                        		callback.onRequestFailed();
                        	}
                        }
                    } else if (callback != null) {
                    	callback.onRequestFailed();
                    }
                } catch (Exception e) {
                	Log.d(TAG, e.toString());
                	if (callback != null) {
                		callback.onRequestFailed();
                	}
                }
			}
		});
	}
    
    /**
     * Reloads the asset lk_config.cfg on every call. It returns null when the key or the file is
     * missing or when reading fails, and callers use that value as it is.
     */
    public static String getPropertiesURL(Context context, String name) {
        Properties properties = new Properties();
        String url = null;
        try {
            AssetManager assetManager = context.getAssets();
            InputStream inputStream = assetManager.open("lk_config.cfg");
            properties.load(inputStream);
            inputStream.close();
            url = properties.getProperty(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }
    
    private int getResourceId(String fileName, String fileType) {
		Resources localResources = mActivity.getResources();
		String packageName = mActivity.getPackageName();
		// Returns 0 when no resource of that name and type exists in the app package.
		return localResources.getIdentifier(fileName, fileType, packageName);
	}
    
    /**
     * Synchronized so that two callers cannot both pass within one 2000 ms window. A rejected call
     * does not update lastClickTime: calls at 0, 1500 and 2100 ms are accepted, rejected and
     * accepted.
     */
    private synchronized boolean isFastClick() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime < 2000) {
            return true;
        } else {
            lastClickTime = currentTime;
            return false;
        }
    }
    
}
