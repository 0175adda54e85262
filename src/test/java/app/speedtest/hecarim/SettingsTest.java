/*
 * Robolectric tests of the settings tab. Before each test the stub servers start, the stored login
 * is cleared, and Main is launched with skin "1"; its tab 2 is cast to PreferencesActivity, which
 * every test then drives. Preferences are changed with setValue or setChecked, by calling their
 * click listeners, or by reflection where Preference keeps a method non-public. Work done off the
 * main thread is awaited with idleUntil, which sleeps and drains the main looper until a condition
 * holds. The checks read back myPrefs, static fields of Main and SpeedTestApp, started intents,
 * dialogs and toasts.
 */
package app.speedtest.hecarim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jakewharton.processphoenix.ProcessPhoenix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import pt.speedtest.ezreals.R;
import stubs.servers.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Main main;
	private PreferencesActivity settings;

	@Before
	public void openSettings() throws Exception {
		// Started before every test; the server list and login tests send their requests to the
		// API that StubServers brings up.
		StubServers.start();
		// An empty login preference is also what logout leaves behind (see the login test), so
		// every test begins logged out.
		PrefsStore.setLoginPreference(app, "");
		main = MainTabsTest.launch("1");
		settings = (PreferencesActivity) MainTabsTest.tab(main, 2);
	}

	/**
	 * Checks the condition before each sleep, so a condition that is already true returns at once.
	 * Otherwise it waits up to 100 rounds of 100 ms, about 10 s, and then returns without failing;
	 * callers check the outcome themselves.
	 */
	private static void idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Calls the preference's click listener directly, not Preference.performClick. The preference
	 * must already have a listener set.
	 */
	private void click(String key) {
		Preference preference = settings.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	/**
	 * Only the preferences are changed here; the myPrefs entry and Main's static fields must
	 * follow from that alone.
	 */
	@Test
	public void aChangedSettingIsSavedAndReadIntoMain() {
		((CheckBoxPreference) settings.findPreference("shakeCbx")).setChecked(true);
		((ListPreference) settings.findPreference("sort")).setValue("ASC");
		assertTrue(app.getSharedPreferences("myPrefs", 0).getBoolean("shakeCbx", false));
		assertTrue(Main.shakeEnabled);
		assertEquals("ASC", Main.sortOrder);
	}

	/** Taps the server setting as a user does, and waits for its list to show. */
	private Dialog openServerList() throws Exception {
		// performClick(PreferenceScreen) is not public on Preference, hence the reflection; it
		// takes the same path a user tap takes, including the preference's own click handling.
		ReflectionHelpers.callInstanceMethod(settings.findPreference("tests_server"), "performClick",
				ReflectionHelpers.ClassParameter.from(PreferenceScreen.class, settings.getPreferenceScreen()));
		// Waits both for SpeedTestApp.selectedIndex to leave -1 and for the dialog to show, so the
		// server testing that runs before the list appears has finished.
		idleUntil(() -> SpeedTestApp.selectedIndex != -1 && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void theServerListKeepsOnlyTheServersThatAnswerInLatencyOrder() throws Exception {
		// Fetches a session from the stub API and parses its servers into Main.history, which
		// gives the list servers to test.
		SpeedTestApi.parseUserServers(app, SpeedTestApi.initSession(SpeedTestApi.androidApiUrl, "pl", "1"), Main.history);
		ListPreference servers = (ListPreference) settings.findPreference("tests_server");
		Dialog list = openServerList();
		// Index 1 is the first real server after "Auto", and it is the one expected to be
		// selected.
		assertEquals(1, SpeedTestApp.selectedIndex);
		assertArrayEquals(new CharSequence[] {"Auto", "Local test server"}, servers.getEntries());
		List<Object> offered = new ArrayList<Object>();
		servers.setOnPreferenceChangeListener((preference, value) -> offered.add(value));
		// Tapping row 1 offers that row's entry value, as a String, to the change listener.
		shadowOf((ListView) list.findViewById(android.R.id.list)).performItemClick(1);
		assertEquals(Arrays.asList((Object) servers.getEntryValues()[1].toString()), offered);

		// With every server that has a non-negative latency removed from Main.history, the
		// selection falls back to index 0, "Auto".
		Main.history.removeIf(server -> server.getLatency() >= 0);
		openServerList().dismiss();
		assertEquals(0, SpeedTestApp.selectedIndex);
		// while a speed test runs no server test starts, and the list shows as it is
		MainActivity.active = true;
		// MainActivity.active is static, so the finally block clears it even if the open fails;
		// otherwise later tests in the same JVM would see it still set.
		try {
			openServerList();
		} finally {
			MainActivity.active = false;
		}
	}

	@Test
	public void aSkinChangeRestartsMainInTheOtherSkin() {
		((ListPreference) settings.findPreference("skin")).setValue("0");
		// Advances the main looper by one second, so tasks posted up to that far ahead also run
		// before the started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent phoenix = shadowOf(app).getNextStartedActivity();
		assertEquals(ProcessPhoenix.class.getName(), phoenix.getComponent().getClassName());
		// ProcessPhoenix carries the intents to relaunch in the phoenix_restart_intents extra; the
		// first one must name Main.
		Intent restart = phoenix.<Intent>getParcelableArrayListExtra("phoenix_restart_intents").get(0);
		assertEquals(Main.class.getName(), restart.getComponent().getClassName());
		assertFalse(Main.modernSkin);
	}

	@Test
	public void thePrivacyPolicyOpensItsLink() {
		click("privacy_policy");
		Intent link = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		// Only the action and the https scheme are checked, not the address itself.
		assertTrue(link.getData().toString().startsWith("https://"));
	}

	private void login(String email, String password) throws Exception {
		click("login_preference");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.login_dialog_email_edt)).setText(email);
		((EditText) dialog.findViewById(R.id.login_dialog_password_edt)).setText(password);
		// Clearing the toasts first means the wait below can't end on a toast left from an earlier
		// step.
		ShadowToast.reset();
		dialog.findViewById(R.id.login_dialog_login_btn).performClick();
		idleUntil(() -> ShadowToast.getLatestToast() != null);
		// Dismissed so that the next click opens a fresh dialog, which getLatestDialog then
		// returns.
		dialog.dismiss();
	}

	private String toast() {
		// Reads the text from the toast's own view through R.id.toastText, so only toasts built
		// with that layout can be read this way.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString();
	}

	@Test
	@Config(qualifiers = "pl")
	public void inPolishLoginAndLogoutWorkAgainstTheApiServer() throws Exception {
		// The wrong password gives the first error text.
		login("tester@example.com", "wrong");
		assertEquals(settings.getString(R.string.login_error1_txt), toast());
		String api = SpeedTestApi.androidApiUrl;
		// With the API set to loopback port 1, the login request can't reach it, and the second
		// error text is expected. androidApiUrl is static, so it is restored in the finally block
		// for the steps and tests that follow.
		SpeedTestApi.androidApiUrl = "http://127.0.0.1:1";
		try {
			login("tester@example.com", "secret");
		} finally {
			SpeedTestApi.androidApiUrl = api;
		}
		assertEquals(settings.getString(R.string.login_error2_txt), toast());
		// The right password gives the success text and stores the account's id and e-mail, joined
		// by ";", as the login preference.
		login("tester@example.com", "secret");
		assertEquals(settings.getString(R.string.login_success_txt), toast());
		assertEquals("4711;tester@example.com", PrefsStore.getLoginPreference(app));

		// With a login stored, the same preference opens a logout confirmation instead; its yes
		// button clears the login and shows the logout text.
		click("login_preference");
		ShadowDialog.getLatestDialog().findViewById(R.id.logout_confirmation_dialog_yes_btn).performClick();
		assertEquals("", PrefsStore.getLoginPreference(app));
		assertEquals(settings.getString(R.string.logout_success_txt), toast());
	}
}
