/*
 * Runs the whole game flow once against the stub server and prints what happened instead of
 * asserting. The launcher checks a server list at version 1.0.0 and starts MainActivity. The
 * plugin then goes through init, login, a payment, entering the game and logout. Each step waits
 * for its effect before the next runs: two Unity messages after login, one balance query on the
 * server, and a third message after logout.
 */
package com.cm.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.lk.sdk.MainActivity;
import com.lk.sdk.PluginInterface;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The README's start: mvn -B test -Dtest=Start (not part of the plain test run). */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		StubServer server = Host.server();
		Files.writeString(new File(server.root, "serverlist.xml").toPath(),
				"<ServerList><Version>1.0.0</Version></ServerList>");
		Host.device();
		Application app = RuntimeEnvironment.getApplication();

		// setup drives the launcher through create, start and resume; the intent it starts is then
		// used to build MainActivity as the system would.
		Robolectric.buildActivity(UpdateActivity.class).setup();
		Host.waitFor("the launcher to start the game", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent game = shadowOf(app).getNextStartedActivity();
		System.out.println("launcher started " + game.getComponent().getClassName() + " apkpath=" + game.getStringExtra("apkpath"));
		Robolectric.buildActivity(MainActivity.class, game).setup();

		PluginInterface plugin = PluginInterface.getInstance();
		plugin.init("{\"gameId\":\"demo\"}");
		plugin.doLogin("{\"loginType\":\"QQ\"}");
		Host.waitFor("login", () -> Host.unityMessages().size() == 2);
		plugin.pay("order-1", "6", "s1:hero:player1", "gems", "60 gems", "p1", "10", "", "");
		plugin.enterGame("hero", "s1");
		Host.waitFor("the balance query", () -> server.selects.size() == 1);
		plugin.logout("");
		Host.waitFor("logout", () -> Host.unityMessages().size() == 3);

		// Nothing here fails the run: the messages and counts are only printed for reading.
		for (String message : Host.unityMessages()) {
			System.out.println("game received " + message);
		}
		System.out.println("orders posted: " + server.orders.size() + " (billing answered unpaid)");
		System.out.println("balance query: " + server.selects.get(0));
	}
}
