/*
 * Runs the launch-time update flow and then hands off to the game activity. It checks storage and
 * reads the local version. On first run it extracts a raw package from the APK and unzips it. It
 * then downloads a server list and, depending on what that list reports, installs a newer APK,
 * downloads and unzips an update package, or starts the game. Slow work runs on background threads
 * or inside WWWDownload and DataExtractor, whose callbacks only post IOperateResult codes to
 * mHandler; that handler's switch advances each step on the main thread, and every step shares the
 * UpdateConfig in mConfig.
 */
package com.cm.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateActivity extends Activity {

	/**
	 * Shared by every step; ReadVersionFromLocal in CheckUpdate must run first so the later path,
	 * version and server-list calls have data to work from.
	 */
	private UpdateConfig mConfig;
	private StorageList mStorageList;

	/**
	 * Message codes for mSplash only; they share values with nothing in IOperateResult because
	 * they go to a separate handler.
	 */
	private static final int Splash_Fade = 0;
	private static final int Splash_Stop = 1;

	public UpdateActivity() {
		mConfig = new UpdateConfig();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// When the Unity player already has an activity, this launch is forwarded to the running
		// game activity instead of restarting the update flow.
		Intent intent = getIntent();
        if(intent != null)
        {
            if(UnityPlayer.currentActivity != null)
            {
                // Falls back to UnityPlayerNativeActivity when com.lk.sdk.MainActivity cannot be
                // loaded; the same fallback is used in StartUnity.
                Class<?> clz = UnityPlayerNativeActivity.class;
                try
                {
                    clz = Class.forName("com.lk.sdk.MainActivity");
                }
                catch (ClassNotFoundException e)
                {
                }
                intent.setClass(this, clz);
                // REORDER_TO_FRONT brings the existing game activity forward instead of stacking a
                // new one, and finish() then removes this activity so it does not stay behind it.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                Log.d("Unity", "---------wx callback UpdateActivity::onCreate-> intent" + intent);
                finish();
                return;
            } else
			{
				Log.d("Unity", "UnityPlayer.currentActivity==null");
			}

		}
        else
        {
        	Log.d("Unity", "intent == null");
        }

        // The window setup runs only on the normal path, after the forwarding branch has had its
        // chance to return early.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mStorageList = new StorageList(this);
		CheckUpdate();
	}

	/**
	 * Back is ignored so the user cannot leave half-way through extraction or download; the only
	 * way out is the exit button of the error dialogs.
	 */
	@Override
	public void onBackPressed() { }

	/**
	 * Resources are looked up by name at runtime, so a name missing from the app's resources
	 * yields 0 rather than a compile error.
	 */
	int GetResourceId(String type, String name)
	{
		Resources localResources = getResources();
		String pkg = this.getPackageName();
		return localResources.getIdentifier(name, type, pkg);
	}

	/**
	 * Fades imageView1 in over 256 steps of about 10 ms each (about 2.56 s), holds for 2 s, then
	 * asks mSplash to run CheckUpdate, about 4.6 s in all; the worker thread only posts messages
	 * and never touches views.
	 */
	void Splash() 
	{
		setContentView(GetResourceId("layout", "activity_main"));
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				int i = 0;
				for(i = 0; i < 256; i++) 
				{
					Message msg = new Message();
					msg.what = Splash_Fade;
					msg.arg1 = i;
					mSplash.sendMessage(msg);
					try
					{
						Thread.sleep(10);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
				
				try 
				{
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				mSplash.sendEmptyMessage(Splash_Stop);
			}
		}).start();
	}

	void CheckUpdate() 
	{
		setContentView(GetResourceId("layout", "activity_update"));

		// Storage is checked before any version work, so a missing or small volume stops the flow
		// with an exit-only dialog.
		if (StorageList.IsMounted() == false) 
		{
			ShowCriticalError(GetResourceId("string", "cm_storage_none"));
		} 
		else if (StorageList.GetStorage() <= 1024 * 1024 * 200) 
		{
			ShowCriticalError(GetResourceId("string", "cm_storage_limit"));
		} 
		else 
		{
			boolean need_extract = false;
			try
			{
				need_extract = mConfig.ReadVersionFromLocal(this);
			} 
			catch (IOException e) 
			{
				VersionUtil.PrintStack(e.toString());
				// Error code 0 marks a failure to read the local version; the dialog shows the
				// message followed by "[error:0]".
				ShowCriticalError(GetResourceId("string", "cm_apk2sd_error"), 0);
				return;
			} 
			catch (PackageManager.NameNotFoundException e) 
			{
				// Only logged, so need_extract stays false and the flow continues to the
				// server-list download.
				VersionUtil.PrintStack(e.toString());
			}
			catch (UpdateApkException e)
			{
				ShowCriticalError(GetResourceId("string", "cm_update_apk"));
				return;
			}
			
			// true means the raw package must first be copied out of the APK (first run);
			// otherwise the server list decides what happens next.
			if (need_extract)
				ExtractApkToSD();
			else
				DownloadServerlist();
			
			// Runs right after the asynchronous step has been started, so the version text is
			// shown while extraction or download is still going on.
			SetVersionText(mConfig.GetVersion());
		}
	}
	
	void ExtractApkToSD()
	{
		SetSplashText(GetResourceId("string", "cm_first_run"));
		Thread thread = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Runs on the worker thread before the copy; completion or failure is reported
				// through mHandler as Apk2SDOK or Apk2SDError.
				mConfig.RemoveOldVersion();

				try 
				{
					VersionUtil.ExtractToSD(UpdateActivity.this, 
							mConfig.GetRawPakInApk(), mConfig.GetAssetPath());
				} 
				catch (IOException e) 
				{
					VersionUtil.PrintStack(e.toString());
					mHandler.sendEmptyMessage(IOperateResult.Apk2SDError);
					return;
				}

				mHandler.sendEmptyMessage(IOperateResult.Apk2SDOK);
			}});
		
		thread.start();
	}

	void SetTipText(int id)
	{
		TextView t = this.findViewById(this.GetResourceId("id", 
				"textView1"));
		if (t != null)
			t.setText(id);
	}
	
	void SetVersionText(String text)
	{
		TextView t = this.findViewById(this.GetResourceId("id", 
				"textView3"));
		if (t != null)
			t.setText(text);
	}

	void SetSplashText(int id)
	{
		TextView view = findViewById(GetResourceId("id", "textView2"));
		view.setText(id);
	}
	
	/**
	 * The label shows the total size divided by 1,000,000; for example a total of 52428800 is
	 * passed as 52.43 into the cm_update_lable format.
	 */
	void SetProgress(int current, int total) 
	{
		ProgressBar bar = findViewById(GetResourceId("id", "progressBar1"));
		bar.setProgress(current);
		bar.setMax(total);

		TextView view = findViewById(GetResourceId("id", "textView1"));
		float len = total / 1000000.0f;
		view.setText(String.format(getString(GetResourceId("string", "cm_update_lable")), len));
	}
	
	/**
	 * Shares progressBar1 and textView1 with SetProgress, so download and extraction progress use
	 * the same widgets in turn.
	 */
	void SetUnPakProgress(int current, int total)
	{
		ProgressBar bar = findViewById(GetResourceId("id", "progressBar1"));
		bar.setProgress(current);
		bar.setMax(total);

		TextView view = findViewById(GetResourceId("id", "textView1"));
		view.setText(GetResourceId("string", "cm_extractor_data"));
	}

	void StartUnity() 
	{
		// The downloaded APK is removed before the game is launched, whichever activity class is
		// found.
		mConfig.RemoveApk();
		try
		{
			Class<?> ref = Class.forName("com.lk.sdk.MainActivity");
			if(ref != null)
				StartActivity(ref);
		}
		catch (ClassNotFoundException e)
		{
			StartActivity(UnityPlayerNativeActivity.class);
		}
	}

	void StartActivity(Class<?> class1)
	{
		// The asset path is passed as the "apkpath" extra, and finish() removes this activity so
		// the game replaces it.
		Intent intent = new Intent(UpdateActivity.this, class1);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("apkpath", mConfig.GetAssetPath());
		startActivity(intent);
		UpdateActivity.this.finish();
	}

	/**
	 * true shows the progress label and bar and hides the splash view; false does the reverse.
	 */
	void ShowTip(boolean show) 
	{
		int show_update;
		int hidden_splash;

		if(show) 
		{
			show_update = View.VISIBLE;
			hidden_splash = View.INVISIBLE;
		} 
		else 
		{
			show_update = View.INVISIBLE;
			hidden_splash = View.VISIBLE;
		}

		View tip = findViewById(GetResourceId("id", "textView1"));
		tip.setVisibility(show_update);

		ProgressBar bar = findViewById(GetResourceId("id", "progressBar1"));
		bar.setVisibility(show_update);

		View splash = findViewById(GetResourceId("id", "splash"));
		splash.setVisibility(hidden_splash);
	}

	void UnzipUpdatePak() throws IOException
	{
		// The file list is loaded first so that ExtractingFile messages add to it and ExtractOK
		// can save it.
		mConfig.ReadFileList();
		UnzipFile(mConfig.GetUpdatePak(),mConfig.GetRootPath(), IOperateResult.ExtractUpdatePak);
	}

	void ExtractBundles() 
	{
		ShowTip(true);
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run() {
				// Bundled asset data, when present, is copied into the data path before any APK
				// download, and its file list is saved; an IOException here aborts the thread with
				// Apk2SDError.
				if (UpdateConfig.HasBundleData(UpdateActivity.this)) {
					mConfig.ReadFileList();
					try 
					{
						VersionUtil.ExtractAssetToSD(UpdateActivity.this, mConfig.GetDataPath(), mConfig.GetFileList(),
							new IExtractorCallback()
							{
								@Override
								public void ProgressCallback(int current, int total) 
								{
									Message msg = new Message();
									msg.what = IOperateResult.Extracting;
									msg.arg1 = current;
									msg.arg2 = total;
									mHandler.sendMessage(msg);
								}

								@Override
								public void ProgressFileCallback(String file) 
								{
								}

								@Override
								public void FinishCallback() 
								{
								}

								@Override
								public void ErrorCallback(String error)
								{
								}
							});
						mConfig.SaveFileList();
					} 
					catch (IOException e) 
					{
						VersionUtil.PrintStack(e.toString());
						mHandler.sendEmptyMessage(IOperateResult.Apk2SDError);
						return;
					}
				}

				String downloadConfigUrl = mConfig.GetDownloadConfigPath();
				Log.d("Unity","downloadConfigUrl: " + downloadConfigUrl);
				// With no download-config URL, the APK is downloaded straight from
				// GetUpdateApkUrl; otherwise the config decides per CPID where the update comes
				// from.
				if (downloadConfigUrl == null || downloadConfigUrl.isEmpty())
				{
					DownloadPak(mConfig.GetUpdateApkUrl(), mConfig.GetUpdateApkPath(), IOperateResult.DownloadApkOK);
				}
				else
				{
					new WWWDownload(downloadConfigUrl, new IDownloadCallback()
					{
						// The config body is collected in a fixed 4 MiB (4194304 byte) buffer; a
						// chunk that would pass that size is logged and not stored.
						ByteBuffer mBuffer = ByteBuffer.allocate(1024 * 1024 * 4);

						@Override
						public boolean ReadCallback(byte[] data, int len)
						{
							if (len > 0)
							{
								if (mBuffer.position() + len > 1024 * 1024 * 4)
									Log.e("Unity",  "serverlist size over 4M");
								else
									mBuffer.put(data, 0, len);
							}

							return true;
						}

						@Override
						public void ProgressCallback(int loaded, int total, long now_time, long start_time) {}

						@Override
						public void ErrorCallback(String data, String msg)
						{
							VersionUtil.PrintStack(data + msg);
							mHandler.sendEmptyMessage(IOperateResult.DownloadError);
						}

						@Override
						public void DoneCallback(String data)
						{
							byte[] object = new byte[mBuffer.position()];
							System.arraycopy(mBuffer.array(), 0, object, 0, mBuffer.position());
							String downloadConfigContent =  EncodingUtils.getString(object, "UTF-8");
							try
							{
								String localCPID = mConfig.GetCPID();
                                InputStream downloadConfigInputStream = new ByteArrayInputStream(downloadConfigContent.getBytes("UTF-8"));
								List<DownloadPathConfig> downloadPathConfigList = DownloadPathConfigParser.GetInstance().Parse(downloadConfigInputStream);
								boolean downloadPathFound = false;
								// Every entry whose cpid equals the local CPID is acted on, so
								// several matching entries each start a download or open a URL.
								for(int i = 0;i < downloadPathConfigList.size(); i++)
								{
									DownloadPathConfig downloadPathConfig = downloadPathConfigList.get(i);
									Log.d("Unity",downloadPathConfig.cpid);
									Log.d("Unity",localCPID);
									if(downloadPathConfig.cpid.equals(localCPID))
									{
										// The method field is parsed as an integer and used as an
										// ordinal index into MethodType, so 0 picks the first
										// declared constant.
										int methodNum = Integer.parseInt(downloadPathConfig.method);
										DownloadPathConfig.MethodType methodType = DownloadPathConfig.MethodType.values()[methodNum];
										if(methodType == DownloadPathConfig.MethodType.downloadPackage)
										{
											downloadPathFound = true;
											Log.d("Unity",DownloadPathConfig.MethodType.downloadPackage.toString() + downloadPathConfig.downloadUrl);
											DownloadPak(downloadPathConfig.downloadUrl,
													mConfig.GetUpdateApkPath(), IOperateResult.DownloadApkOK);
										}
										else if(methodType == DownloadPathConfig.MethodType.openUrl)
										{
											downloadPathFound = true;
											Log.d("Unity",DownloadPathConfig.MethodType.openUrl.toString() + downloadPathConfig.downloadUrl);
											// openUrl hands the URL to another app through
											// ACTION_VIEW and sends no further message, so the
											// update flow waits there.
											Uri uri = Uri.parse(downloadPathConfig.downloadUrl);
											Intent it = new Intent(Intent.ACTION_VIEW, uri);
											startActivity(it);
										}
									}
								}

								// No matching entry is treated as a network error, which shows the
								// retry/exit dialog.
								if (!downloadPathFound)
									mHandler.sendEmptyMessage(IOperateResult.DownloadError);
							}
							catch (UnsupportedEncodingException e)
							{
								Log.d("Unity",e.getMessage());
								e.printStackTrace();
							}

						}

						@Override
						public boolean ConnectCallback(WWWDownload http)
						{
							return true;
						}
					});
				}

			}});

			thread.start();
	}

	/**
	 * Posts DownloadServerListOK with a trimmed copy of the received bytes, or DownloadError;
	 * mHandler's DownloadServerListOK case picks the next step.
	 */
	void DownloadServerlist() 
	{
		SetSplashText(GetResourceId("string", "cm_download_serverlist"));

		new WWWDownload(mConfig.GetServerlist(), new IDownloadCallback() 
		{
			ByteBuffer mBuffer = ByteBuffer.allocate(1024 *1024 * 4);

			@Override
			public boolean ReadCallback(byte[] data, int len)
			{
				if (len > 0) 
				{
					if (mBuffer.position() + len > 1024 * 1024 *4)
						Log.e("Unity",  "serverlist size over 4M");
					else
						mBuffer.put(data, 0, len);
				}
				
				return true;
			}

			@Override
			public void ProgressCallback(int loaded, int total, long now_time, long start_time) 
			{
			}

			@Override
			public void ErrorCallback(String data, String msg) 
			{
				VersionUtil.PrintStack(data + msg);
				mHandler.sendEmptyMessage(IOperateResult.DownloadError);
			}

			@Override
			public void DoneCallback(String data)
			{
				Message msg = new Message();
				msg.what = IOperateResult.DownloadServerListOK;
				byte[] object = new byte[mBuffer.position()];
    	        // Only the filled part of the buffer is copied; for example, after reading 3000
    	        // bytes the posted array has length 3000, not 4 MiB.
    	        System.arraycopy(mBuffer.array(), 0, object, 0, mBuffer.position());
				msg.obj = object;
				mHandler.sendMessage(msg);
			}

			@Override
			public boolean ConnectCallback(WWWDownload http)
			{
				return true;
			}});
	}

	/**
	 * Retry always restarts from DownloadServerlist, whichever download failed; exit kills the
	 * process, and the dialog cannot be cancelled, so one button must be chosen.
	 */
	void ShowNetError()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(GetResourceId("string", "cm_net_error"));
		builder.setPositiveButton(GetResourceId("string", "cm_retry"), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				DownloadServerlist();
			}
		});
		builder.setNegativeButton(GetResourceId("string", "cm_exist"), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * The number marks where the failure happened (0 through 8 across this class); for example, id
	 * cm_apk2sd_error with error 3 gives its text followed by "[error:3]".
	 */
	void ShowCriticalError(int id, int error)
	{
		String string = this.getString(id);
		string += "[error:" + String.valueOf(error) +"]";
		ShowCriticalError(string);
	}

	void ShowCriticalError(int id) 
	{		
		String string = this.getString(id);
		ShowCriticalError(string);
	}

	/**
	 * The dialog's only button kills the process, and it cannot be dismissed otherwise, so every
	 * critical error ends the app.
	 */
	void ShowCriticalError(String string)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(string);
		builder.setPositiveButton(GetResourceId("string", "cm_exist"), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * callback is the IOperateResult code posted on success, so the same download path serves both
	 * the APK (DownloadApkOK) and the update package (DownloadPackageOK).
	 */
	void DownloadPak(final String url, final String filename, final int callback) 
	{
		ShowTip(true);
		new WWWDownload(url, new IDownloadCallback()
		{
			ContinueFile mFile;

			@Override
			public void ProgressCallback(int loaded, int total, long now_time, long start_time)
			{
				Message msg = new Message();
				msg.what = IOperateResult.DownloadPackageing;
				msg.arg1 = loaded;
				msg.arg2 = total;
				mHandler.sendMessage(msg);
			}

			@Override
			public void DoneCallback(String data)
			{
				// Succeed is called before the success code is posted, so the handler sees a
				// finished file.
				if(mFile != null)
					mFile.Succeed();

				mHandler.sendEmptyMessage(callback);
			}

			@Override
			public void ErrorCallback(String data, String msg) 
			{
				VersionUtil.PrintStack(data + msg);
				mHandler.sendEmptyMessage(IOperateResult.DownloadError);
			}

			// Opens or creates the target file and asks the download to resume at its current
			// position, so a partly downloaded file is continued rather than restarted; any
			// exception aborts the connection.
			@Override
			public boolean ConnectCallback(WWWDownload http) 
			{
				try
				{
					mFile = new ContinueFile(filename);
					http.SetContinue(mFile.GetPosition());
				}
				catch(Exception e)
				{
					VersionUtil.PrintStack(e.toString());
					return false;
				}

				return true;
			}

			@Override
			public boolean ReadCallback(byte[] data, int len) 
			{
				if(mFile != null)
					return mFile.WriteData(data, len);
				else
					return true;
			}});
	}

	/**
	 * oper is carried in arg1 of the ExtractingFile and ExtractOK messages, so the handler can
	 * tell an update-package unzip from a first-run raw-package unzip.
	 */
	void UnzipFile(final String zip_file,final String root_dir, final int oper)
	{
		new DataExtractor(zip_file, root_dir, new IExtractorCallback()
		{
			@Override
			public void ProgressCallback(int current, int total)
			{
				Message msg = new Message();
				msg.what = IOperateResult.Extracting;
				msg.arg1 = current;
				msg.arg2 = total;
				mHandler.sendMessage(msg);
			}

			@Override
			public void ProgressFileCallback(String file)
			{
				Message msg = new Message();
				msg.what = IOperateResult.ExtractingFile;
				msg.arg1 = oper;
				msg.obj = file;
				mHandler.sendMessage(msg);
			}

			@Override
			public void FinishCallback() 
			{
				Message msg = new Message();
				msg.what = IOperateResult.ExtractOK;
				msg.arg1 = oper;
				mHandler.sendMessage(msg);
			}

			@Override
			public void ErrorCallback(String error)
			{
				VersionUtil.PrintStack(error);
				mHandler.sendEmptyMessage(IOperateResult.ExtractZipError);
			}});
	}

	/**
	 * Created as a field, so it is bound to the thread that constructs the activity, and its
	 * messages are handled there.
	 */
	Handler mSplash = new Handler()
    {
		public void handleMessage(android.os.Message msg)
		{
			super.handleMessage(msg);
			if(msg.what == Splash_Fade)
			{
		        ImageView iView = findViewById(GetResourceId("id", 
		        		"imageView1"));
				// MULTIPLY with gray level arg1 darkens the image fully at 0 and leaves it
				// unchanged at 255, giving the fade-in.
				iView.setColorFilter(Color.rgb(msg.arg1,msg.arg1,msg.arg1), 
						PorterDuff.Mode.MULTIPLY);
			}
			else if(msg.what == Splash_Stop)
			{
				CheckUpdate();
			}
		}
    };

	Handler mHandler = new Handler() 
	{

		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			//serverlist recv
			case IOperateResult.DownloadServerListOK:
				try 
				{
					mConfig.ParseServerList((byte[]) msg.obj);
					// An APK update takes priority over a package update; an APK already present
					// at the update path is installed at once, otherwise ExtractBundles leads to
					// its download.
					if (mConfig.NeedUpdateApk()) 
					{
						if (ContinueFile.Exist(mConfig.GetUpdateApkPath()))
						{
							VersionUtil.InstallApk(
									mConfig.GetUpdateApkPath(), UpdateActivity.this);
						} 
						else
						{
							ExtractBundles();
						}
					} 
					else if (mConfig.NeedUpdate()) 
					{
						ShowTip(false);
						// An update package already present at its path is unzipped directly
						// instead of downloaded again.
						if (ContinueFile.Exist(mConfig.GetUpdatePak()))
							UnzipUpdatePak();
						else
							DownloadPak(mConfig.GetUpdatePakUrl(), mConfig.GetUpdatePak(), IOperateResult.DownloadPackageOK);
					} 
					else 
					{
						StartUnity();
					}
				} 
				catch (XmlPullParserException e) 
				{
					VersionUtil.PrintStack(e.toString());
					// Codes 1 and 2 separate a server-list parse failure from an I/O failure while
					// handling it.
					ShowCriticalError(GetResourceId("string", "cm_apk2sd_error"), 1);
				} 
				catch (IOException e) 
				{
					VersionUtil.PrintStack(e.toString());
					ShowCriticalError(GetResourceId("string", "cm_apk2sd_error"), 2);
				}
				
				break;
			//download file
			case IOperateResult.DownloadPackageing:
				SetProgress(msg.arg1, msg.arg2);
				break;
			// finish downloaded
			case IOperateResult.DownloadPackageOK:
				SetTipText(GetResourceId("string", "cm_extractor_data"));
				try 
				{
					UnzipUpdatePak();
				} catch (IOException e)
				{
					VersionUtil.PrintStack(e.toString());
					ShowCriticalError(GetResourceId("string", "cm_apk2sd_error"), 3);
				}
				break;
			// update apk
			case IOperateResult.DownloadApkOK:
				VersionUtil.InstallApk(mConfig.GetUpdateApkPath(), UpdateActivity.this);
				break;
				// unzip file
			case IOperateResult.Extracting:
				SetUnPakProgress(msg.arg1, msg.arg2);
				break;
			// unzip file done
			case IOperateResult.ExtractingFile:
				// The handler ignores arg1 here and records every extracted file name in the
				// config's file list.
				mConfig.AddFileList((String) msg.obj);
				break;
			// unzip all file done
			case IOperateResult.ExtractOK:
				// The client version is saved before the file list, and a failure at either step
				// stops with its own code (4 or 5) without starting the game.
				try
				{
					mConfig.SaveClientVersion();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					ShowCriticalError(GetResourceId("string", "cm_apk2sd_error"), 4);
					break;
				}

				try
				{
					mConfig.SaveFileList();
				}  
				catch(IOException e)
				{
					VersionUtil.PrintStack(e.toString());
					ShowCriticalError(GetResourceId("string", "cm_apk2sd_error"), 5);
					break;
				}

				// After an update package, the list is cleared, the package file deleted and the
				// game started; after the first-run raw package, startup files are extracted and
				// the server list is fetched next.
				if(msg.arg1 == IOperateResult.ExtractUpdatePak)
				{
					mConfig.RemoveList();
					ContinueFile.Delete(mConfig.GetUpdatePak());
					StartUnity();
				}
				else
				{
					try
					{
						// splash.png is copied only when bundled, while gameDefine.txt is always
						// copied; an IOException shows code 6 but the flow still goes on to the
						// server-list download.
						if(UpdateConfig.HasBundleData(UpdateActivity.this, "splash.png"))
							VersionUtil.ExtractToSD(UpdateActivity.this
								, "splash.png", mConfig.GetSplashPath());
						VersionUtil.ExtractToSD(UpdateActivity.this
							, "gameDefine.txt", mConfig.GetAssetPath());
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
						ShowCriticalError(GetResourceId("string", "cm_apk2sd_error"), 6);
					}

					ContinueFile.Delete(mConfig.GetRawPak());
					ShowTip(false);
					DownloadServerlist();
				}
				break;
			case IOperateResult.ExtractZipError:
				ShowCriticalError(GetResourceId("string", "cm_apk2sd_error"), 8);
				break;
			case IOperateResult.DownloadError:
				ShowNetError();
				break;
			case IOperateResult.Apk2SDError:
				ShowCriticalError(GetResourceId("string", "cm_apk2sd_error"), 7);
				break;
			// The raw package is now on storage, so it is unzipped into the root path tagged
			// ExtractRawPak, which leads back to the else branch of ExtractOK.
			case IOperateResult.Apk2SDOK:
				ShowTip(true);
				UnzipFile(mConfig.GetRawPak(),mConfig.GetRootPath(), IOperateResult.ExtractRawPak);
				break;
			default:
				break;
			}
		}
	};
}
