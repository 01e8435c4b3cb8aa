/*
 * Test support shared by the device tests. It keeps one StubServer for the whole JVM and empties
 * its folder and recorded requests before each use. It also resets the device state the launcher
 * reads, polls for asynchronous results, and reads the Unity messages back out of the log. waitFor
 * runs the main looper between checks, so main-thread work posted by background downloads
 * completes while a test waits.
 */
package com.cm.update;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import stubserver.StubServer;

/** The hosts' part of a run: the device, the server replacement on this machine, and waiting for both. */
public class Host {

	/**
	 * Created on first use and kept for every later test in the same JVM.
	 */
	private static StubServer server;

	/** The server replacement on port 8090 (where gameDefine.txt and lk_config.cfg point), its folder emptied. */
	public static StubServer server() throws IOException {
		if (server == null) {
			server = new StubServer(Files.createTempDirectory("stubserver").toFile(), 8090,
					StubServer.readSignKey(new File("src/main/assets/lk_config.cfg")));
		}
		// Only the contents are deleted, so the served root folder itself stays.
		for (File file : server.root.listFiles()) {
			delete(file);
		}
		// Clears what earlier tests recorded, so counts such as selects.size() start at zero.
		server.orders.clear();
		server.selects.clear();
		return server;
	}

	/** A device with mounted storage and free space, in a new process. */
	public static void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers free space for the root path; storageMissingOrFullShowsDialog clears these
		// stats with ShadowStatFs.reset to get the storage-limit message.
		ShadowStatFs.registerStats("/", 100000, 100000, 100000);
		// Clears the StorageList static state so the next launch checks storage again, and clears
		// currentActivity so no game counts as running.
		StorageList.isMounted = false;
		StorageList.mountedPathString = "";
		UnityPlayer.currentActivity = null;
	}

	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// Up to 750 rounds with a 20 ms sleep each, at least 15 seconds, before the test fails.
		for (int i = 0; i < 750; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** What the game received through UnityPlayer.UnitySendMessage, as "object.method(message)". */
	public static List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			// Other lines under the Unity tag, such as VersionUtil.PrintStack output, are skipped.
			if (item.msg.startsWith("UnitySendMessage ")) {
				messages.add(item.msg.substring("UnitySendMessage ".length()));
			}
		}
		return messages;
	}

	/**
	 * Depth first: children go before their folder, because File.delete does not remove a
	 * non-empty directory; a plain file has null children.
	 */
	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
