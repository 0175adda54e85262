/*
 * Robolectric end-to-end runs from the start tab against the stub servers, on a mobile connection
 * set in setUp. A speed test is started with the button, after the mobile-data warning, once for
 * each test method; another is started through Main's begin_test extra against a server that
 * refuses it; and the info buttons must start SystemInfoActivity on the matching tab. Robolectric
 * never runs the activities the app starts, so awaitStartedActivity only collects their intents;
 * the tests build those activities themselves and feed their results back to the start tab.
 */
package app.speedtest.hecarim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import pt.speedtest.ezreals.R;
import stubs.servers.StubServers;

@RunWith(RobolectricTestRunner.class)
public class StartTabTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		// A mobile connection is the reason the start button shows the mobile-data warning before
		// a test.
		MainTabsTest.network(ConnectivityManager.TYPE_MOBILE);
	}

	/**
	 * Runs the main looper until the test started an activity, and returns its intent.
	 */
	static Intent awaitStartedActivity() throws InterruptedException {
		// Tries 600 times, idling and then sleeping 100 ms, so it gives up with an AssertionError
		// after about 60 s.
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// getNextStartedActivity removes the intent from Robolectric's queue, so each started
			// intent is returned only once.
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started != null)
				return started;
			Thread.sleep(100);
		}
		throw new AssertionError("no activity started");
	}

	private int storedTests() {
		// Opens a fresh store for each count and closes it again, so no handle is held between the
		// count taken before a test and the one taken after it.
		ResultStore store = new ResultStore(app).open();
		int count = store.countTests();
		store.close();
		return count;
	}

	@Test
	public void aTestStartedWithTheButtonEndsInAfterTestWithItsValuesStored() throws Exception {
		// the stub answers each ping after stub.latency.ms (20)
		testFromTheStartTab("0"); // TCP: socket mode
		testFromTheStartTab("1"); // HTTP
	}

	private void testFromTheStartTab(String method) throws Exception {
		// commit writes synchronously, so the method is stored before Main is launched.
		app.getSharedPreferences("myPrefs", 0).edit().putString("test_method", method).commit();
		// Counted before the launch, so the check at the end sees exactly one more stored test.
		int before = storedTests();
		MainActivity start = (MainActivity) MainTabsTest.tab(MainTabsTest.launch("1"), 0);
		start.findViewById(R.id.start_test_btn).performClick();
		// on mobile data the warning asks first
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the warning starts the test, after which MainActivity.active must be true.
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(MainActivity.active);

		Intent afterTest = awaitStartedActivity();
		assertEquals(AfterTestActivity.class.getName(), afterTest.getComponent().getClassName());
		assertTrue(afterTest.getIntExtra("result_download", -1) > 0);
		assertTrue(afterTest.getIntExtra("result_upload", -1) > 0);
		int latency = afterTest.getIntExtra("result_latency", -1);
		// The stub answers each ping after 20 ms, so 20 is the lower bound; the upper bound of 60
		// leaves room for the time the run itself takes.
		assertTrue(method + ": " + latency, latency >= 20 && latency <= 60);
		assertEquals(3, afterTest.getIntExtra("test_type", -1));
		assertTrue(IdChecker.isValid(afterTest.getStringExtra("test_id")));
		// avg_download and country_name come back from the stub API's answer to the posted result.
		assertTrue(afterTest.getIntExtra("avg_download", -1) > 0);
		assertEquals("Poland", afterTest.getStringExtra("country_name"));
		assertEquals(before + 1, storedTests());

		// Built here from the same intent, because Robolectric doesn't start it.
		AfterTestActivity after = Robolectric.buildActivity(AfterTestActivity.class, afterTest).setup().get();
		// Continue finishes with RESULT_OK. Passing that result back to the start tab must
		// re-enable the start button, ready for the next method's run.
		after.findViewById(R.id.after_test_continue_btn_img).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(after).getResultCode());
		shadowOf(start).receiveResult(afterTest, Activity.RESULT_OK, new Intent());
		assertTrue(start.findViewById(R.id.start_test_btn).isEnabled());
	}

	@Test
	public void beginTestStartsATestAndARefusedServerGivesNoValues() throws Exception {
		// Picks server "2" and turns off the Wi-Fi warning so nothing asks before the test; the
		// finally block puts both back to "-1" and true even if an assertion fails.
		app.getSharedPreferences("myPrefs", 0).edit().putString("tests_server", "2").putBoolean("showWifiWarningCbx", false).commit();
		try {
			Context context = RuntimeEnvironment.getApplication();
			// With begin_test set to true, the launcher intent alone makes Main start a test; the
			// start button is never touched.
			Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).putExtra("begin_test", true);
			Robolectric.buildActivity(Main.class, launcher).setup();
			Intent afterTest = awaitStartedActivity();
			// A refused server gives -1 for every value, and AfterTestActivity shows -1 as "-".
			assertEquals(-1, afterTest.getIntExtra("result_download", 0));
			assertEquals(-1, afterTest.getIntExtra("result_upload", 0));
			assertEquals(-1, afterTest.getIntExtra("result_latency", 0));
			AfterTestActivity after = Robolectric.buildActivity(AfterTestActivity.class, afterTest).setup().get();
			assertEquals("-", ((TextView) after.findViewById(R.id.after_test_download_txt)).getText().toString());
		} finally {
			app.getSharedPreferences("myPrefs", 0).edit().putString("tests_server", "-1").putBoolean("showWifiWarningCbx", true).commit();
		}
	}

	@Test
	public void theSystemInfoButtonsOpenTheirTabs() throws Exception {
		MainActivity start = (MainActivity) MainTabsTest.tab(MainTabsTest.launch("1"), 0);
		int[] buttons = {R.id.mobile_info_btn, R.id.wlan_info_btn, R.id.system_info_btn};
		// Button i must open SystemInfoActivity with actTab i: mobile 0, WLAN 1, system 2.
		for (int tab = 0; tab < buttons.length; tab++) {
			start.findViewById(buttons[tab]).performClick();
			Intent started = awaitStartedActivity();
			assertEquals(SystemInfoActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(tab, started.getIntExtra("actTab", -1));
		}
		assertNotNull(start);
	}
}
