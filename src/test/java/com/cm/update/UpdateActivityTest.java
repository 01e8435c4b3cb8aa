/*
 * Device tests of UpdateActivity, the launcher, against the stub server and the app's external
 * files folder as storage root. Each test lays out files under root and on the server, then
 * launches the launcher. It waits either for a started activity (the game, the installer or a view
 * intent) or for an alert dialog, and then checks the resulting files and intent. The launcher
 * works off the main thread, so every wait goes through Host.waitFor.
 */
package com.cm.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

	/**
	 * Matches the port Host.server binds, so URLs written into server lists reach the stub.
	 */
	private static final String URL = "http://127.0.0.1:8090/";

	private Application app;
	private StubServer server;
	private String root;

	@Before
	public void setUp() throws IOException {
		server = Host.server();
		Host.device();
		app = RuntimeEnvironment.getApplication();
		// The launcher's storage root in these tests; every path the tests write or read is
		// relative to it.
		root = app.getExternalFilesDir(null).getPath() + "/";
	}

	@Test
	public void storageMissingOrFullShowsDialog() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(app.getString(resource("string", "cm_storage_none")), launchForDialog());

		Host.device();
		ShadowStatFs.reset();
		assertEquals(app.getString(resource("string", "cm_storage_limit")), launchForDialog());
	}

	@Test
	public void firstRunOfNewerApkReplacesDataThenStartsGame() throws Exception {
		new File(root + "assetbundles").mkdirs();
		write("assetbundles/old.bundle", "old");
		write("filelist.txt", "old.bundle\n");
		write("version.txt", "0.9.0");
		serverList("1.0.0", "");

		Intent game = launchForActivity();

		assertEquals("com.lk.sdk.MainActivity", game.getComponent().getClassName());
		assertEquals(root, game.getStringExtra("apkpath"));
		assertEquals("ui bundle 1.0.0\n", read("assetbundles/ui.bundle"));
		assertEquals("1.0.0", read("version.txt"));
		// The line order of filelist.txt is not fixed, so the lines are sorted before comparing.
		assertEquals(Arrays.asList("level1.bundle", "ui.bundle"), sortedLines(read("filelist.txt")));
		assertTrue(read("gameDefine.txt").contains("CPID=1001"));
		assertFalse(new File(root + "data.zip").exists());
		assertFalse(new File(root + "assetbundles/old.bundle").exists());
	}

	@Test
	public void serverListErrorRetriesThenStartsGame() throws Exception {
		write("version.txt", "1.0.0");

		launchForDialog();
		assertEquals(app.getString(resource("string", "cm_net_error")), message());

		serverList("1.0.0", "");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(root, waitForActivity().getStringExtra("apkpath"));
	}

	@Test
	public void patchResumesDownloadThenUnzips() throws Exception {
		write("version.txt", "1.0.0");
		write("filelist.txt", "ui.bundle\n");
		byte[] patch = zip("assetbundles/ui.bundle", "ui bundle 1.0.2\n", "assetbundles/new.bundle", "new bundle\n");
		Files.write(new File(server.root, "patch.zip").toPath(), patch);
		// A prefix of the real patch, so appending the remainder from offset 40 rebuilds the exact
		// archive.
		Files.write(new File(root + "update.zip.tmp").toPath(), Arrays.copyOf(patch, 40));
		serverList("1.0.2", "<Patch>" + URL + "patch.zip</Patch>");

		assertEquals("com.lk.sdk.MainActivity", launchForActivity().getComponent().getClassName());

		assertEquals("ui bundle 1.0.2\n", read("assetbundles/ui.bundle"));
		assertEquals("new bundle\n", read("assetbundles/new.bundle"));
		assertEquals("1.0.2", read("version.txt"));
		assertEquals(Arrays.asList("new.bundle", "ui.bundle"), sortedLines(read("filelist.txt")));
		assertFalse(new File(root + "update.zip").exists());
	}

	@Test
	public void finishedPatchIsUnzippedWithoutDownloadAndBrokenOrEscapingZipFails() throws Exception {
		write("version.txt", "1.0.0");
		write("update.zip", "not a zip");
		serverList("1.0.2", "<Patch>" + URL + "missing.zip</Patch>");

		assertTrue(launchForDialog().endsWith("[error:8]"));

		Files.write(new File(root + "update.zip").toPath(), zip("../outside.bundle", "outside\n"));
		assertTrue(launchForDialog().endsWith("[error:8]"));
		assertFalse(new File(root + "../outside.bundle").exists());
	}

	@Test
	public void apkUpdateInstallsDownloadedApk() throws Exception {
		write("version.txt", "1.0.0");
		Files.write(new File(server.root, "game.apk").toPath(), "apk bytes".getBytes(StandardCharsets.UTF_8));
		serverList("2.0.0", "<Apk>" + URL + "game.apk</Apk>");

		assertInstalls(launchForActivity());
		assertEquals("bundle shipped in the APK\n", read("assetbundles/apk_base.bundle"));
		assertTrue(read("filelist.txt").contains("apk_base.bundle"));
		assertEquals("apk bytes", read("update.apk"));

		serverList("2.0.0", "<Apk>" + URL + "missing.apk</Apk>");
		assertInstalls(launchForActivity());
	}

	@Test
	public void downloadPathIsChosenByCpid() throws Exception {
		write("version.txt", "1.0.0");
		Files.write(new File(server.root, "game.apk").toPath(), "apk bytes".getBytes(StandardCharsets.UTF_8));
		serverList("2.0.0", "<DownloadConfig>" + URL + "downloadpath.xml</DownloadConfig>");

		downloadPaths("<DownloadPath CPID=\"1002\" method=\"1\" platform=\"android\">" + URL + "other</DownloadPath>"
				+ "<DownloadPath CPID=\"1001\" method=\"0\" platform=\"android\">" + URL + "game.apk</DownloadPath>");
		assertInstalls(launchForActivity());

		// Deleted so the method 1 case cannot reuse the APK from the first case.
		new File(root + "update.apk").delete();
		downloadPaths("<DownloadPath CPID=\"1001\" method=\"1\" platform=\"android\">" + URL + "store</DownloadPath>");
		Intent open = launchForActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.parse(URL + "store"), open.getData());

		downloadPaths("<DownloadPath CPID=\"1002\" method=\"0\" platform=\"android\">" + URL + "game.apk</DownloadPath>");
		assertEquals(app.getString(resource("string", "cm_net_error")), launchForDialog());
	}

	@Test
	public void dataNewerThanApkAsksForNewApk() throws Exception {
		write("version.txt", "2.0.0");

		assertEquals(app.getString(resource("string", "cm_update_apk")), launchForDialog());
	}

	@Test
	public void relaunchWhileGameRunsForwardsIntentToGame() throws Exception {
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		assertTrue(UnityPlayer.currentActivity != null);

		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse("wx://callback"));
		UpdateActivity launcher = Robolectric.buildActivity(UpdateActivity.class, callback).setup().get();

		Intent forwarded = shadowOf(app).getNextStartedActivity();
		assertEquals("com.lk.sdk.MainActivity", forwarded.getComponent().getClassName());
		assertEquals(Uri.parse("wx://callback"), forwarded.getData());
		assertTrue((forwarded.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertTrue(launcher.isFinishing());
	}

	/**
	 * Matches the intent VersionUtil.InstallApk builds: a view action on the update.apk file URI
	 * with the package-archive type.
	 */
	private void assertInstalls(Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(new File(root + "update.apk")), intent.getData());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	/**
	 * setup only drives the activity to resumed; the activity to start comes from later background
	 * work, so the test waits for it.
	 */
	private Intent launchForActivity() throws InterruptedException {
		Robolectric.buildActivity(UpdateActivity.class).setup();
		return waitForActivity();
	}

	private Intent waitForActivity() throws InterruptedException {
		Host.waitFor("an activity to start", () -> shadowOf(app).peekNextStartedActivity() != null);
		// Takes the intent off the queue, so the next wait does not see it again.
		return shadowOf(app).getNextStartedActivity();
	}

	private String launchForDialog() throws InterruptedException {
		// Reset first so that a dialog from an earlier launch cannot satisfy the wait; isMounted
		// is cleared so the storage check runs again.
		ShadowAlertDialog.reset();
		StorageList.isMounted = false;
		Robolectric.buildActivity(UpdateActivity.class).setup();
		Host.waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return message();
	}

	private String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private int resource(String type, String name) {
		// Looks a resource up by name; an unknown name gives 0, which makes getString throw.
		return app.getResources().getIdentifier(name, type, app.getPackageName());
	}

	/**
	 * The entries are inserted verbatim after Version, so callers pass ready XML for Patch, Apk or
	 * DownloadConfig.
	 */
	private void serverList(String version, String entries) throws IOException {
		Files.write(new File(server.root, "serverlist.xml").toPath(), ("<ServerList>\n    <Version>" + version
				+ "</Version>\n    " + entries + "\n</ServerList>\n").getBytes(StandardCharsets.UTF_8));
	}

	private void downloadPaths(String entries) throws IOException {
		Files.write(new File(server.root, "downloadpath.xml").toPath(),
				("<DownloadPaths>" + entries + "</DownloadPaths>").getBytes(StandardCharsets.UTF_8));
	}

	private void write(String path, String text) throws IOException {
		Files.write(new File(root + path).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(root + path).toPath()), StandardCharsets.UTF_8);
	}

	private static List<String> sortedLines(String text) {
		// Trimming removes the surrounding whitespace before the text is split into lines.
		String[] lines = text.trim().split("\n");
		Arrays.sort(lines);
		return Arrays.asList(lines);
	}

	/**
	 * Takes name and content pairs: zip("a", "x", "b", "y") makes two entries, and an odd count
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static byte[] zip(String... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry(entries[i]));
			zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		zip.close();
		return bytes.toByteArray();
	}
}
