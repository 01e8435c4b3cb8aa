/*
 * Checks the crash handling that MainActivity sets up. An uncaught exception on another thread is
 * written as a log file, uploaded to the StubServer's /uploadLog and then handed to the previous
 * default handler. A native crash instead opens CrashHandlerProxy, which logs, uploads and
 * finishes. setUp installs a recording handler before any activity is built, so it is the one the
 * crash handling passes on to.
 */
package com.lk.sdk.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.cm.update.Host;
import com.lk.sdk.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	private StubServer server;
	private Application app;
	private Thread.UncaughtExceptionHandler previousHandler;
	private final List<Throwable> passedOn = new ArrayList<Throwable>();
	private String[] uploadsWhenPassedOn;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		Host.device();
		app = RuntimeEnvironment.getApplication();
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			passedOn.add(e);
			// The folder is listed at the moment of handing on; one file there proves the upload
			// finished first.
			uploadsWhenPassedOn = new File(server.root, "uploads").list();
		});
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
	}

	@Test
	public void uncaughtExceptionIsLoggedUploadedAndPassedOn() throws Exception {
		String log = crash(new File(Environment.getExternalStorageDirectory(), "examplevendor/buginfor"));

		// The log lines are key=value pairs with CRLF endings.
		assertTrue(log, log.contains("CrashReason=boom\r\n"));
		assertTrue(log.contains("ErrorLog=java.lang.IllegalStateException: boom"));
		assertTrue(log.contains("ApplicationPackageName=com.cm.update\r\n"));
		assertEquals(1, passedOn.size());
		assertEquals(1, uploadsWhenPassedOn.length);
	}

	@Test
	public void withoutStorageTheLogGoesToTheCacheDir() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

		assertTrue(crash(new File(app.getCacheDir(), "buginfor")).contains("CrashReason=boom\r\n"));
	}

	@Test
	public void nativeCrashOpensProxyThatLogsAndUploads() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();

		CrashHandler.onNativeCrashed();
		// onNativeCrashed only starts the proxy; building the proxy from that intent does the
		// logging and upload, and it finishes at once.
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(CrashHandlerProxy.class.getName(), started.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(CrashHandlerProxy.class, started).setup().get().isFinishing());

		String log = uploaded(new File(Environment.getExternalStorageDirectory(), "examplevendor/buginfor"));
		assertTrue(log.contains("CrashReason=Native Crash\r\n"));
	}

	/** The game crashes on a thread of its own; returns the log, once it reached the server. */
	private String crash(File dir) throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		// The crash runs on a thread of its own, so the exception escapes to the default handler
		// instead of failing the test; join returns only after the handler has run on that thread.
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		thread.start();
		thread.join();
		return uploaded(dir);
	}

	private String uploaded(File dir) throws Exception {
		File[] logs = dir.listFiles();
		assertEquals(1, logs.length);
		File upload = new File(server.root, "uploads/" + logs[0].getName());
		Host.waitFor("the upload", upload::exists);
		// The log is read from the device copy, not from the upload.
		String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
		// The server's file can exist before it is fully written, so its length is also awaited
		// until it matches the device copy.
		Host.waitFor("the whole upload", () -> upload.length() == logs[0].length());
		return log;
	}
}
