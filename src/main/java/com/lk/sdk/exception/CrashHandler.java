/*
 * Catches uncaught Java exceptions and native crashes, and turns each one into a plain-text
 * report. The report holds key=value lines of app and device details plus the stack trace or
 * logcat text; it is written to a file, which is then uploaded on a background thread. init must
 * run first: it supplies the Context that every report path needs, and it installs this singleton
 * as the default handler while remembering the previous one. For a Java crash, uncaughtException
 * waits briefly for the upload and then hands the crash on. A native crash goes through
 * onNativeCrashed, which starts CrashHandlerProxy or, failing that, reports logcat output
 * directly.
 */
package com.lk.sdk.exception;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.lk.sdk.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler{
	
	private static final String TAG = "lk_sdk_log";
	
	/**
	 * This is the handler that was installed before init; uncaughtException passes every crash on
	 * to it after reporting.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	
	private Context mContext;
	
	/**
	 * Only the two-argument init sets this; when it is non-null, reports gain an SDKVersion line.
	 */
	private String mContextVersion;
	
	private String mSubmitUrl = "http://crashlog.example/uploadLog";
	
	/**
	 * The instance is created eagerly at class load, so the native library load in the constructor
	 * runs at that point.
	 */
	private static CrashHandler mInstance = new CrashHandler();
	
	/**
	 * Every getDeviceInfo call refreshes this value, and report file names reuse it. If Utils.id
	 * throws, it keeps its old value, which starts as null.
	 */
	private String mDeviceId;

	/**
	 * Holds the most recent upload thread; each createHttpRequest replaces it, so
	 * uncaughtException waits only on the latest one.
	 */
	private Thread mUploadThread;

	/**
	 * This is the upper bound in milliseconds (10 seconds) that uncaughtException waits for the
	 * upload before handing the crash on.
	 */
	private static final long UPLOAD_WAIT = 10000L;

    /**
     * True only when System.loadLibrary succeeded; init calls jniInit only in that case, because
     * the native method can't be bound otherwise.
     */
    private boolean SoLoadSucc = false;
	private CrashHandler() {
        // Any Throwable is caught here, including UnsatisfiedLinkError when the library is absent,
        // so Java crash reporting still works without native support.
        try {
            if (!SoLoadSucc){
                System.loadLibrary("CrashHandler");
                SoLoadSucc = true;
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
	}
	
	public static CrashHandler getInstance(){
		return mInstance;
	}

	public void init(Context context){
		this.mContext = context;
		// The previous handler must be read before it is replaced, or the delegation in
		// uncaughtException would lose it. A second init call would record this object itself as
		// the previous handler.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
        if (SoLoadSucc) {
            jniInit();
        }
	}
	
	public void init(Context context, String version){
        init(context);
		this.mContextVersion = version;
	}
	
	@Override
	public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
		handleException(paramThrowable);
		// The upload runs on its own thread. Joining that thread for up to UPLOAD_WAIT keeps this
		// thread from handing the crash on before the report is sent; an interrupt only ends the
		// wait.
		if (mUploadThread != null) {
			try {
				mUploadThread.join(UPLOAD_WAIT);
			} catch (InterruptedException e) {
			}
		}
		// With no previous handler, the method simply returns after reporting.
		if(mDefaultHandler != null)
		{
			// The previous handler is restored before delegating, so any later uncaught exception
			// bypasses this reporter.
			Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
			mDefaultHandler.uncaughtException(paramThread, paramThrowable);
		}
	}

	/**
	 * Returns false only for a null throwable. Otherwise it reports and returns true, even when
	 * writing the file failed, because the result of submitInformation is ignored.
	 */
	public boolean handleException(Throwable paramThrowable) {
		if (paramThrowable == null)
			return false;
		submitInformation(mContext, paramThrowable);
		return true;
	}
	
	/**
	 * Each call builds a new map. Time is the current epoch in milliseconds, and PhoneModel joins
	 * Build.BRAND and Build.PRODUCT with no separator. PhoneUnique is left out when Utils.id
	 * throws, and context must be non-null.
	 */
	public HashMap<String, String> getDeviceInfo(Context context) {
		HashMap<String, String> logInfo = new HashMap<String, String>();
		logInfo.put("ApplicationPackageName", context.getPackageName());
		logInfo.put("ApplicationVersion", getVersion(context));
		logInfo.put("ApplicationName", getApplicationName(context));
		Date d = new Date();
		long longtime = d.getTime();
		logInfo.put("Time", new StringBuilder().append(longtime).toString());
		logInfo.put("PhoneModel",new StringBuilder().append(Build.BRAND).append(Build.PRODUCT).toString());
		logInfo.put("PhoneOs", Build.VERSION.RELEASE);
		try {
			mDeviceId = Utils.id(context);
			logInfo.put("PhoneUnique", mDeviceId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		logInfo.put("PhoneCpu", Build.CPU_ABI);
		return logInfo;
	}

	/**
	 * The report lines come from a HashMap, so their order varies, and CrashReason is the
	 * throwable's message, which may be null. The method returns the file name once the file is
	 * written and its upload started, or null if an exception occurred.
	 */
	private String submitInformation(Context context, Throwable paramThrowable) {

		HashMap<String, String> logInfo = getDeviceInfo(context);
		StringBuffer mStringBuffer = new StringBuffer();
		for (Map.Entry<String, String> entry : logInfo.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			mStringBuffer.append(key + "=" + value + "\r\n");
		}

		mStringBuffer.append("CrashReason=" + paramThrowable.getMessage()
				+ "\r\n");
		Writer mWriter = new StringWriter();
		PrintWriter mPrintWriter = new PrintWriter(mWriter);
		paramThrowable.printStackTrace(mPrintWriter);
		paramThrowable.printStackTrace();
		// printStackTrace above already includes the Caused by chain; this loop then appends the
		// full trace of each cause again, with a blank line after each.
		for (Throwable mThrowable = paramThrowable.getCause(); mThrowable != null; mThrowable = mThrowable
				.getCause()) {
			mThrowable.printStackTrace(mPrintWriter);
			mPrintWriter.append("\r\n");
		}
		mPrintWriter.close();
		String mResult = mWriter.toString();
		mStringBuffer.append("ErrorLog=" + mResult + "\r\n");
		if(mContextVersion != null)
			mStringBuffer.append("SDKVersion=" + mContextVersion + "\r\n");
		// The name follows the pattern ApplicationName_package_version_deviceId_millis.txt, for
		// example App_a.b_1.0_id_123.txt; any missing value appears as null.
		String mFileName = new StringBuilder().append(logInfo.get("ApplicationName"))
				.append("_").append(logInfo.get("ApplicationPackageName"))
				.append("_").append(logInfo.get("ApplicationVersion"))
				.append("_").append(mDeviceId)
				.append("_").append(String.valueOf(System.currentTimeMillis()))
				.append(".txt").toString();
		// The report goes to a directory on shared external storage when that storage is mounted,
		// and otherwise to the cache directory of mContext. The upload starts only after the file
		// is closed.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
                File mDirectory = new File(Environment.getExternalStorageDirectory() + "/examplevendor/buginfor");
				if (!mDirectory.exists()) {
					mDirectory.mkdirs();
				}
				FileOutputStream mFileOutputStream = new FileOutputStream(
						mDirectory + "/" + mFileName);
				OutputStreamWriter mOutputStreamWriter = new OutputStreamWriter(
						mFileOutputStream, "utf-8");
				mOutputStreamWriter.write(mStringBuffer.toString());
				mOutputStreamWriter.close();
				mFileOutputStream.close();
				createHttpRequest(new StringBuilder(mDirectory.getAbsolutePath()).append("/").append(mFileName).toString());
				return mFileName;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				File mDirectory = new File(mContext.getCacheDir() + "/buginfor");
				if (!mDirectory.exists()) {
					mDirectory.mkdirs();
				}
				FileOutputStream mFileOutputStream = new FileOutputStream(
						mDirectory + "/" + mFileName);
				OutputStreamWriter mOutputStreamWriter = new OutputStreamWriter(
						mFileOutputStream, "utf-8");
				mOutputStreamWriter.write(mStringBuffer.toString());
				mOutputStreamWriter.close();
				mFileOutputStream.close();
				createHttpRequest(new StringBuilder(mDirectory.getAbsolutePath()).append("/").append(mFileName).toString());
				return mFileName;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

    /**
     * Uses the same report format as submitInformation, but CrashReason is fixed and ErrorLog
     * carries the given text, which submitException(Context) fills with logcat output. Only file
     * I/O exceptions are caught here, so any other failure reaches the caller.
     */
    private void submitException(Context context,String exception) {
        HashMap<String, String> logInfo = getDeviceInfo(context);
        StringBuffer mStringBuffer = new StringBuffer();
        for (Map.Entry<String, String> entry : logInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            mStringBuffer.append(key + "=" + value + "\r\n");
        }

        mStringBuffer.append("CrashReason=Native Crash" + "\r\n");
        mStringBuffer.append("ErrorLog=" + exception + "\r\n");

        if(mContextVersion != null)
            mStringBuffer.append("SDKVersion=" + mContextVersion + "\r\n");

        String mFileName = new StringBuilder().append(logInfo.get("ApplicationName"))
                .append("_").append(logInfo.get("ApplicationPackageName"))
                .append("_").append(logInfo.get("ApplicationVersion"))
                .append("_").append(mDeviceId)
                .append("_").append(String.valueOf(System.currentTimeMillis()))
                .append(".txt").toString();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                File mDirectory = new File(Environment.getExternalStorageDirectory() + "/examplevendor/buginfor");
                if (!mDirectory.exists()) {
                    mDirectory.mkdirs();
                }
                FileOutputStream mFileOutputStream = new FileOutputStream(
                        mDirectory + "/" + mFileName);
                OutputStreamWriter mOutputStreamWriter = new OutputStreamWriter(
                        mFileOutputStream, "utf-8");
                mOutputStreamWriter.write(mStringBuffer.toString());
                mOutputStreamWriter.close();
                mFileOutputStream.close();
                createHttpRequest(new StringBuilder(mDirectory.getAbsolutePath()).append("/").append(mFileName).toString());

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            try {
                // Unlike submitInformation, this branch takes the cache directory from the context
                // argument.
                File mDirectory = new File(context.getCacheDir() + "/buginfor");
                if (!mDirectory.exists()) {
                    mDirectory.mkdirs();
                }
                FileOutputStream mFileOutputStream = new FileOutputStream(
                        mDirectory + "/" + mFileName);
                OutputStreamWriter mOutputStreamWriter = new OutputStreamWriter(
                        mFileOutputStream, "utf-8");
                mOutputStreamWriter.write(mStringBuffer.toString());
                mOutputStreamWriter.close();
                mFileOutputStream.close();
                createHttpRequest(new StringBuilder(mDirectory.getAbsolutePath()).append("/").append(mFileName).toString());

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Returns an empty string if the package lookup fails; a package with no versionName yields
     * null.
     */
    private String getVersion(Context context) {
		String versionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (Exception e) {
		}
		return versionName;
	}

	/**
	 * Returns null only when no package manager was obtained. If the application lookup fails, the
	 * failure is ignored and the label is still requested with whatever applicationInfo holds.
	 */
	public String getApplicationName(Context context)
	{
		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try
		{
			packageManager = context.getApplicationContext().getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e){

		}
		String applicationName = null;
		if(packageManager != null)
		{
			applicationName = (String)packageManager.getApplicationLabel(applicationInfo);
		}

		return applicationName;
	}
	/**
	 * Starts a new thread for each report and records it in mUploadThread so that
	 * uncaughtException can join it; the given path becomes the File that uploadFile sends.
	 */
	private void createHttpRequest(final String content) {
		mUploadThread = new Thread(new Runnable() {
			public void run() {
				uploadFile(new File(content));
			}
		});
		mUploadThread.start();
	}
	
	/**
	 * 上传文件
	 * @param textFile 待上传的文件
	 */
	private void uploadFile(File textFile){

		Log.d("CrashHandler","开始上传文件：" + textFile.getName());
		try {
			// UpdateLog.uploadFile receives the submit address, a single key=file parameter, the
			// file name and the file itself. Failures are only logged, and the file is not deleted
			// here in either case.
			Map<String, String> params = new HashMap<String, String>();
			params.put("key","file");
			UpdateLog.Response response = UpdateLog.uploadFile(mSubmitUrl, params, textFile.getName(), textFile);
			Log.d("CrashHandler","上传文件状态：" + response.statusCode);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("CrashHandler","开始上传文件出错："+e.toString());
		}
	}
	
	/**
	 * 获取日志
	 */
	private static String getLogcat(){  
		Process process;
		String logText = "";
		try {
			// Dumps the last 300 logcat lines of every tag at verbose level in threadtime format;
			// -d makes the command exit instead of streaming.
			process = Runtime.getRuntime().exec(new String[]{ "logcat", "-d", "-t", "300", "-v", "threadtime", "*:V" });
			
			StringBuffer sb = new StringBuffer();
			InputStream is = process.getInputStream();
			byte[] buffer = new byte[10240];
			while(true)
			{
				// read returns -1 at the end of the stream, which ends the loop; each chunk of up
				// to 10240 bytes is decoded with the default charset.
				int count = is.read(buffer);
				if(count <= 0)
				{
					break;
				}
				sb.append(new String(buffer, 0, count));
			}
			logText = sb.toString();
			
		
		} catch (IOException e) {

			e.printStackTrace();
		}
		return logText;
	} 


	
	/**
	 * Needs init to have set mContext. FLAG_ACTIVITY_NEW_TASK is required because mContext may not
	 * be an Activity. If starting CrashHandlerProxy throws, the report is written from here
	 * instead, and any failure there is swallowed.
	 */
	public static void onNativeCrashed() {
		Log.d("CrashHandler","onNativeCrashed!");
		try
		{
			Intent intent = new Intent();
			intent.setClass(mInstance.mContext, CrashHandlerProxy.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mInstance.mContext.startActivity(intent);
		}
		catch(Exception e)
		{
			try
			{
				mInstance.submitException(mInstance.mContext);
			}
			catch(Exception e2)
			{
			}
		}
		
		
	}

	private native void jniInit();
	
	/**
	 * Collects the logcat dump first, then writes and uploads it through the two-argument overload
	 * on the singleton.
	 */
	public void submitException(Context context) {
		Log.d("CrashHandler","jni crash!");
		String str = getLogcat();
		mInstance.submitException(context,str);
	}
}
