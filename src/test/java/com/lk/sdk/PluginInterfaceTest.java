/*
 * Drives PluginInterface under Robolectric against YSDKApi and the StubServer from Host, checking
 * three things: the messages Unity receives, the lines logged under tag YSDK and the requests the
 * server recorded. setUp resets YSDKApi's static switches and clears the PlatformState and
 * PluginInterface singletons before building MainActivity. Each test therefore starts as a new
 * process whose init has already answered as message 0. Tests choose the answers the code sees
 * through loginFlag, loginAnswers, paid or server.signKey.
 */
package com.lk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.cm.update.Host;
import com.tencent.ysdk.api.YSDKApi;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PluginInterfaceTest {

	/**
	 * The asserts expect s1 from this as both the recharge zone and the balance query's zone.
	 */
	private static final String PAY_INFO = "s1:role:user1";

	private StubServer server;
	private String signKey;
	private ActivityController<MainActivity> game;
	private PluginInterface plugin;
	private Thread.UncaughtExceptionHandler previousHandler;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		// Saved so tearDown can restore it after a test swaps in a wrong key.
		signKey = server.signKey;
		Host.device();
		YSDKApi.loginFlag = 0;
		YSDKApi.loginAnswers = true;
		YSDKApi.paid = false;
		// Clears YSDKApi's static sign-in record, so no login left by an earlier test is served as
		// cached.
		YSDKApi.logout();
		newProcess();
		// Taken before MainActivity is built, so tearDown can undo any default handler the
		// activity installs.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		game = Robolectric.buildActivity(MainActivity.class).setup();
		plugin = PluginInterface.getInstance();
		plugin.init("{\"gameId\":\"g1\"}");
		// The init answer is message 0, so each test's own messages start at 1.
		assertEquals("PlatformCallback.OnInitFinish()", unity(0));
	}

	@After
	public void tearDown() throws Exception {
		server.signKey = signKey;
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		newProcess();
	}

	@Test
	public void initSetsUpYsdk() {
		assertTrue(ysdk().contains("onCreate"));
		assertEquals(1, count(ysdk(), "handleIntent"));
	}

	@Test
	public void loginByQqIsCachedUntilLogoutThenWxAddsAuthType() throws Exception {
		plugin.doLogin("");
		String qq = unity(1);
		// The pf is the one YSDKApi gives a QQ sign-in, joined to the other tokens by tags.
		assertTrue(qq, qq.matches("PlatformCallback.OnLoginFinish\\(\\{\"uid\":\"\\w+\",\"token\":\"\\w+<paytoken>\\w+<pf>desktop_m_qq-2001-android<pfkey>\\w+\"\\}\\)"));

		plugin.doLogin("{\"loginType\":\"QQ\"}");
		// The uid and token are the same and YSDK was asked only once, so the second call used the
		// cached record.
		assertEquals(qq, unity(2));
		assertEquals(1, count(ysdk(), "login QQ"));

		// Counted first, since setUp's YSDKApi.logout() already logged one.
		long logouts = count(ysdk(), "logout");
		plugin.logout("");
		assertEquals("PlatformCallback.OnLogoutFinish()", unity(3));
		assertEquals(logouts + 1, count(ysdk(), "logout"));

		plugin.doLogin("{\"loginType\":\"WX\"}");
		assertTrue(unity(4).endsWith("<authtype>wx\"})"));
		assertEquals(1, count(ysdk(), "login WX"));
	}

	@Test
	public void loginCancelFailureAndWxProblemsReachUnity() throws Exception {
		// In YSDKApi's flags, 1001 is a cancel and 3101 falls among the other failures.
		YSDKApi.loginFlag = 1001;
		plugin.doLogin("");
		assertEquals("PlatformCallback.OnLoginCancel()", unity(1));

		YSDKApi.loginFlag = 3101;
		plugin.doLogin("");
		assertEquals("PlatformCallback.OnLoginFailed()", unity(2));

		YSDKApi.loginAnswers = false;
		plugin.doLogin("{\"loginType\":\"WX\"}");
		// Time runs on the main looper. With no answer, the second call at 20 s restarts the wait,
		// so nothing arrives by 49 s, and OnLoginCancel comes at 50 s, 30 s after that call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		plugin.doLogin("{\"loginType\":\"WX\"}");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertEquals(3, Host.unityMessages().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("PlatformCallback.OnLoginCancel()", unity(3));

		YSDKApi.loginAnswers = true;
		// 2000 is YSDKApi's flag for a missing WX app, which also brings this toast.
		YSDKApi.loginFlag = 2000;
		plugin.doLogin("{\"loginType\":\"WX\"}");
		assertEquals("PlatformCallback.OnLoginFailed()", unity(4));
		assertEquals("您尚未安装手机 微信 !", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unpaidRechargePostsNoOrder() throws Exception {
		pay("o1");
		// The unpaid answer is posted to the main looper, so the looper is idled once the recharge
		// is logged.
		Host.waitFor("the recharge", () -> count(ysdk(), "recharge") == 1);
		shadowOf(Looper.getMainLooper()).idle();

		// Only the init message remains: an unpaid answer sends Unity nothing and posts no order.
		assertEquals(1, Host.unityMessages().size());
		assertTrue(server.orders.isEmpty());
		assertTrue(TextUtils.isEmpty(LocalRecorder.getOrderInfo(game.get())));
	}

	@Test
	public void paidOrderIsPostedThenBalancePolled() throws Exception {
		plugin.doLogin("");
		unity(1);
		YSDKApi.paid = true;
		pay("o1");
		pay("o2");

		assertEquals("PlatformCallback.OnPayFinish(SUCCESS)", unity(2));
		// There are two pay calls but exactly one recharge, because o2 arrives before o1 is
		// answered.
		assertEquals(1, count(ysdk(), "recharge zoneId=s1 saveValue=60 icon="));
		Host.waitFor("the balance query", () -> server.selects.size() == 1);
		assertEquals(1, server.orders.size());
		String order = server.orders.get(0);
		assertTrue(order, order.contains("\"orderidClient\":\"o1\"") && order.contains("\"chargeAmount\":\"60\""));
		assertTrue(server.selects.get(0).contains("\"zoneid\":\"s1\""));
		assertTrue(TextUtils.isEmpty(LocalRecorder.getOrderInfo(game.get())));
	}

	@Test
	public void refusedOrderIsRetriedOnceKeptAndResentOnEnterGame() throws Exception {
		// With a wrong key the server answers code 0 and refuses every order post.
		server.signKey = "not the key";
		YSDKApi.paid = true;
		pay("o1");
		Host.waitFor("the retry", () -> server.orders.size() == 2);
		// This leaves time for a third post to appear; only the single retry is expected.
		Thread.sleep(300);
		assertEquals(2, server.orders.size());
		assertTrue(LocalRecorder.getOrderInfo(game.get()).length() > 0);

		server.signKey = signKey;
		// The kept order is resent, and the balance query carries s7 from this call rather than
		// PAY_INFO's s1.
		plugin.enterGame("role1", "s7");
		Host.waitFor("the balance query", () -> server.selects.size() == 1);
		assertEquals(3, server.orders.size());
		assertTrue(server.selects.get(0).contains("\"zoneid\":\"s7\""));
		assertTrue(TextUtils.isEmpty(LocalRecorder.getOrderInfo(game.get())));
	}

	@Test
	public void laterPurchaseStillPollsAfterTenTicks() throws Exception {
		YSDKApi.paid = true;
		pay("o1");
		Host.waitFor("the first tick", () -> server.selects.size() == 1);
		for (int i = 0; i < 10; i++) {
			// Each empty message to PlatformState's handler makes one balance query, so selects go
			// from 1 to 11.
			PlatformState.getInstance().handler.sendEmptyMessage(0);
		}
		Host.waitFor("ten ticks", () -> server.selects.size() == 11);

		Thread.sleep(2000);
		pay("o2");
		Host.waitFor("the second order", () -> server.orders.size() == 2);
		Host.waitFor("polling after it", () -> server.selects.size() == 12);
	}

	@Test
	public void deinitAndExitTellUnityWhileUserCenterAndBbsAreNone() throws Exception {
		plugin.userCenter("");
		plugin.enterBBS("");
		plugin.deinit();
		assertEquals("PlatformCallback.OnLeavePlatform()", unity(1));
		PlatformState.getInstance().exit();
		assertEquals("PlatformCallback.OnLeavePlatform()", unity(2));
		// The three are init plus the two leaves, so userCenter and enterBBS send Unity nothing.
		assertEquals(3, Host.unityMessages().size());
	}

	@Test
	public void gameLifecycleReachesYsdk() {
		game.pause().stop().restart().start().resume().newIntent(new Intent("wake"));
		game.get().onActivityResult(7, 1, null);
		game.pause().stop().destroy();

		assertTrue(ysdk().containsAll(List.of("onPause", "onStop", "onRestart", "onResume",
				"handleIntent Intent { act=wake }", "onActivityResult 7 1", "onDestroy")));
	}

	private void pay(String orderId) {
		plugin.pay(orderId, "6", PAY_INFO, "gems", "60 gems", "p1", "10", "", "");
	}

	/** The index-th message the game received, waiting for it. */
	private static String unity(int index) throws InterruptedException {
		Host.waitFor("Unity message " + index, () -> Host.unityMessages().size() > index);
		return Host.unityMessages().get(index);
	}

	private static List<String> ysdk() {
		return ShadowLog.getLogsForTag("YSDK").stream().map(item -> item.msg).toList();
	}

	private static long count(List<String> messages, String prefix) {
		return messages.stream().filter(m -> m.startsWith(prefix)).count();
	}

	/** Singletons as in a new process; the old one's balance polling stopped. */
	private static void newProcess() throws Exception {
		Field instance = PlatformState.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		if (instance.get(null) != null) {
			// The timer is cancelled before the reference is dropped; otherwise the old Timer's
			// balance queries would land in the next test's server counts.
			Field timer = PlatformState.class.getDeclaredField("timer");
			timer.setAccessible(true);
			((Timer) timer.get(instance.get(null))).cancel();
		}
		instance.set(null, null);
		Field plugin = PluginInterface.class.getDeclaredField("mInterface");
		plugin.setAccessible(true);
		plugin.set(null, null);
	}
}
