/*
 * Holds the version state of a self-updating client. ReadVersionFromLocal combines the APK's
 * version name, settings from the bundled gameDefine.txt and a version.txt under the storage root.
 * ParseServerList adds the server's version and download URLs from XML, and NeedUpdateApk and
 * NeedUpdate compare the two. Every path hangs off GetRootPath, and filelist.txt records the
 * bundle names under assetbundles/ so that RemoveOldVersion can delete them. Both comparisons read
 * mVersion and mServerVersion, so ReadVersionFromLocal and ParseServerList must both have run
 * first.
 */
package com.cm.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateConfig {

	private String mApkVersion;
	private String mVersion;
	private String mServerlist;
	private String mCPID;

	private String mServerVersion;
	private String mUpdatePakUrl;
	private String mUpdateApkUrl;
	private String mDownloadConfigPath;

	private List<String> mFileList = new ArrayList<String>();

	/**
	 * Returns true when no stored data exists or it is older than the APK, meaning the data must
	 * be rebuilt from the APK. Returns false when version.txt is usable, and adopts that version.
	 * Example with APK 1.2.0: version.txt 1.1.5 gives true; 1.2.3 gives false with mVersion 1.2.3;
	 * 1.3.0 has the prefix 1.3, which is above 1.2, so it throws UpdateApkException.
	 */
	public boolean ReadVersionFromLocal(Context context)
			throws IOException, PackageManager.NameNotFoundException, UpdateApkException {
		mApkVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

		Properties properties = new Properties();
		InputStream is = context.getAssets().open("gameDefine.txt");
		properties.load(is);
		is.close();
		mServerlist = properties.getProperty("ServerList");
		mCPID = properties.getProperty("CPID");

		File file = new File(GetRootPath() + "version.txt");
		if (!file.exists()) {
			mVersion = mApkVersion;
			return true;
		}
		// Only the first line counts; an empty version.txt makes get(0) throw
		// IndexOutOfBoundsException.
		String client = ReadLines(file).get(0).trim();
		if (CompareVersion(client, mApkVersion) < 0) {
			mVersion = mApkVersion;
			return true;
		}
		if (CompareVersion(MajorVersion(client), MajorVersion(mApkVersion)) > 0) {
			throw new UpdateApkException();
		}
		mVersion = client;
		return false;
	}

	public String GetVersion() {
		return mVersion;
	}

	public String GetServerlist() {
		return mServerlist;
	}

	public String GetCPID() {
		return mCPID;
	}

	public String GetRootPath() {
		return StorageList.GetSDPath();
	}

	public String GetAssetPath() {
		return GetRootPath();
	}

	public String GetSplashPath() {
		return GetRootPath();
	}

	public String GetDataPath() {
		return GetRootPath() + "assetbundles/";
	}

	public String GetRawPakInApk() {
		return "data.zip";
	}

	public String GetRawPak() {
		return GetAssetPath() + GetRawPakInApk();
	}

	public String GetUpdatePak() {
		return GetRootPath() + "update.zip";
	}

	public String GetUpdateApkPath() {
		return GetRootPath() + "update.apk";
	}

	/**
	 * Walks every start tag at any depth and keeps the trimmed text of the last Version, Patch,
	 * Apk and DownloadConfig elements, ignoring all other tags. Only Version is required, so a
	 * list without Patch leaves that URL null.
	 */
	public void ParseServerList(byte[] data) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new ByteArrayInputStream(data), "UTF-8");
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("Version")) {
				mServerVersion = parser.nextText().trim();
			} else if (name.equals("Patch")) {
				mUpdatePakUrl = parser.nextText().trim();
			} else if (name.equals("Apk")) {
				mUpdateApkUrl = parser.nextText().trim();
			} else if (name.equals("DownloadConfig")) {
				mDownloadConfigPath = parser.nextText().trim();
			}
		}
		if (mServerVersion == null) {
			throw new XmlPullParserException("no Version in server list");
		}
	}

	/**
	 * Compares everything before the last dot. Server 2.0.0 against local 1.0.5 needs a new APK.
	 * Server 1.0.9 against 1.0.5 gives false here, while NeedUpdate still reports a patch.
	 */
	public boolean NeedUpdateApk() {
		return CompareVersion(MajorVersion(mServerVersion), MajorVersion(mVersion)) > 0;
	}

	public boolean NeedUpdate() {
		return CompareVersion(mServerVersion, mVersion) > 0;
	}

	public String GetUpdatePakUrl() {
		return mUpdatePakUrl;
	}

	public String GetUpdateApkUrl() {
		return mUpdateApkUrl;
	}

	public String GetDownloadConfigPath() {
		return mDownloadConfigPath;
	}

	/**
	 * Writes the server version when one was parsed and the local one otherwise, with no trailing
	 * newline; ReadVersionFromLocal later reads the first line back.
	 */
	public void SaveClientVersion() throws IOException {
		FileWriter writer = new FileWriter(GetRootPath() + "version.txt");
		writer.write(mServerVersion != null ? mServerVersion : mVersion);
		writer.close();
	}

	/**
	 * Rebuilds the list from filelist.txt, skipping blank lines and repeats through AddFileList. A
	 * missing file leaves the list empty, and so does a read error, because ReadLines collects
	 * every line before any is added; the error is only logged.
	 */
	public void ReadFileList() {
		mFileList.clear();
		File file = new File(GetRootPath() + "filelist.txt");
		if (!file.exists()) {
			return;
		}
		try {
			for (String line : ReadLines(file)) {
				if (!line.isEmpty()) {
					AddFileList(line);
				}
			}
		} catch (IOException e) {
			VersionUtil.PrintStack(e.toString());
		}
	}

	/**
	 * Keeps each name once, in the order it was first seen.
	 */
	public void AddFileList(String name) {
		if (!mFileList.contains(name)) {
			mFileList.add(name);
		}
	}

	/**
	 * Returns the live list, so anything a caller adds to it changes what SaveFileList writes.
	 */
	public List<String> GetFileList() {
		return mFileList;
	}

	public void SaveFileList() throws IOException {
		FileWriter writer = new FileWriter(GetRootPath() + "filelist.txt");
		for (String name : mFileList) {
			writer.write(name + "\n");
		}
		writer.close();
	}

	public void RemoveList() {
		mFileList.clear();
	}

	/**
	 * Deletes every listed bundle under the data path, then the list and version files. The next
	 * ReadVersionFromLocal therefore finds no stored data and falls back to the APK version.
	 * Bundles not named in filelist.txt stay on disk.
	 */
	public void RemoveOldVersion() {
		ReadFileList();
		for (String name : mFileList) {
			new File(GetDataPath() + name).delete();
		}
		RemoveList();
		new File(GetRootPath() + "filelist.txt").delete();
		new File(GetRootPath() + "version.txt").delete();
	}

	public void RemoveApk() {
		new File(GetUpdateApkPath()).delete();
	}

	/**
	 * True when the APK's assets hold a non-empty assetbundles folder; a listing error counts as
	 * none.
	 */
	public static boolean HasBundleData(Context context) {
		try {
			String[] files = context.getAssets().list("assetbundles");
			return files != null && files.length > 0;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Probes one asset by opening and closing it; any IOException, including a missing asset,
	 * gives false.
	 */
	public static boolean HasBundleData(Context context, String name) {
		try {
			context.getAssets().open(name).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static List<String> ReadLines(File file) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line;
		while ((line = reader.readLine()) != null) {
			lines.add(line);
		}
		reader.close();
		return lines;
	}

	/**
	 * Drops the last dotted part: 1.2.3 gives 1.2, and a version with no dot is returned whole.
	 */
	private static String MajorVersion(String version) {
		int index = version.lastIndexOf('.');
		return index < 0 ? version : version.substring(0, index);
	}

	/**
	 * Compares the dotted parts as integers, padding the shorter version with zeros. Thus 1.2
	 * against 1.2.0 gives 0, and 1.10 against 1.9 gives 1 because 10 > 9. A non-numeric part
	 * throws NumberFormatException.
	 */
	private static int CompareVersion(String a, String b) {
		String[] left = a.split("\\.");
		String[] right = b.split("\\.");
		for (int i = 0; i < Math.max(left.length, right.length); i++) {
			int l = i < left.length ? Integer.parseInt(left[i]) : 0;
			int r = i < right.length ? Integer.parseInt(right[i]) : 0;
			if (l != r) {
				return l < r ? -1 : 1;
			}
		}
		return 0;
	}
}
