/*
 * Robolectric checks of the app's screens: each activity is built from an intent carrying just the
 * extras it reads, and its views are looked up by id; a native-graphics run measures the
 * after-test comparison texts against their panel; and a list setting is picked through its dialog
 * as a tap would pick it. Main is opened through MainTabsTest, whose tab 2 holds the
 * PreferencesActivity. Static fields of Main (unit, animationEnabled, modernSkin) are set or read
 * directly, so these fields carry state from one test to the next.
 */
package app.speedtest.hecarim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.speedtest.ezreals.R;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Builds one fixed SpeedTestResult in which only latitude and longitude vary. It is passed
	 * whole as the result_item extra to ScoreInfoActivity.
	 */
	static SpeedTestResult result(double latitude, double longitude) {
		return new SpeedTestResult(7, 42, 12000, 3000, 25, 9, 5, 9, 5, 10, "2026-12-01 10:00:00", 31, "WLAN", "127.0.0.1",
				"Loopback Networks", "Stub Organisation", "", latitude, longitude, true, false, "Local test server", 5242880, 1048576, 0);
	}

	/**
	 * When an id has no view in the activity's current layout, the assertion fails with the id's
	 * resource entry name as its message, so the missing view is named instead of being reported
	 * as a bare null.
	 */
	private static void assertViews(Activity activity, int... ids) {
		for (int id : ids)
			assertNotNull(activity.getResources().getResourceEntryName(id), activity.findViewById(id));
	}

	@Test
	public void everyScreenOpensWithItsViewsInBothSkins() {
		// Runs once with skin "1" and once with "0". SettingsTest shows that "0" turns
		// Main.modernSkin off, so both layouts are covered.
		for (String skin : new String[] {"1", "0"}) {
			Main main = MainTabsTest.launch(skin);
			assertViews(main, R.id.startMenuBtn, R.id.wynikiMenuBtn, R.id.ustawieniaMenuBtn, R.id.background, android.R.id.tabcontent);
			// Tab 2 is the settings tab. The casts below also fail, with ClassCastException, if a
			// key now maps to another preference type; a missing key gives null, which
			// assertNotNull reports under the key's name.
			PreferencesActivity settings = (PreferencesActivity) MainTabsTest.tab(main, 2);
			assertNotNull(settings.getListView());
			// The tab's window lets Main's ground for the skin show through.
			assertEquals(PixelFormat.TRANSPARENT, settings.getWindow().getDecorView().getBackground().getOpacity());
			for (String key : new String[] {"tests_server", "unit", "ord", "sort", "test_method", "measurement_method", "skin"})
				assertNotNull(key, (ListPreference) settings.findPreference(key));
			for (String key : new String[] {"sentStatisticsCbx", "shakeCbx", "animationCbx", "showWifiWarningCbx", "optimize_data", "crowd_testing"})
				assertNotNull(key, (CheckBoxPreference) settings.findPreference(key));

			// The activities below are built directly with setup(), which creates, starts and
			// resumes them. Each intent carries only the extras that activity needs to lay itself
			// out.
			Intent afterTest = new Intent().putExtra("result_download", 12000).putExtra("test_type", 1).putExtra("test_id", "5");
			assertViews(Robolectric.buildActivity(AfterTestActivity.class, afterTest).setup().get(), R.id.after_test_results_panel,
					R.id.after_test_share_btn, R.id.after_test_continue_btn, R.id.after_test_comparsion_panel, R.id.download_bar_up,
					R.id.upload_bar_down_txt, R.id.after_test_signal_img, R.id.after_test_cpu_value_txt);

			Intent scoreInfo = new Intent().putExtra("result_item", result(52.2, 21.0));
			assertViews(Robolectric.buildActivity(ScoreInfoActivity.class, scoreInfo).setup().get(), R.id.result_info_root_layout,
					R.id.result_info_map_panel, R.id.result_info_signal_panel, R.id.result_info_data_txt, R.id.result_info_copy_btn);

			// actTab picks the tab SystemInfoActivity opens on; StartTabTest expects the three
			// info buttons to send 0, 1 and 2.
			Activity systemInfo = Robolectric.buildActivity(SystemInfoActivity.class, new Intent().putExtra("actTab", 2)).setup().get();
			assertViews(systemInfo, R.id.system_info_root_layout, R.id.system_info_clock_panel, R.id.system_info_needle_img,
					R.id.system_info_data_txt, R.id.system_info_list_view, R.id.mobileImgAction, R.id.systemSignalImg);
			systemInfo.finish();
		}
	}

	/** Drawn with real fonts on the default 320x470 dp screen: each legend and bar value stays whole, on one line inside the panel. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void afterTestComparisonShowsEveryValueAndTheCountryInBothSkins() {
		// Fixed once, before any activity is built, so both skin passes use the same unit and run
		// without animation.
		Main.unit = 1;
		Main.animationEnabled = false;
		Intent intent = new Intent().putExtra("result_download", 612340).putExtra("result_upload", 634736).putExtra("result_latency", 25)
				.putExtra("avg_download", 401230).putExtra("avg_upload", 589770).putExtra("test_type", 2).putExtra("country_name", "Poland");
		// The same intent is used for both passes; only Main.modernSkin changes between them.
		for (boolean modern : new boolean[] {true, false}) {
			Main.modernSkin = modern;
			AfterTestActivity after = Robolectric.buildActivity(AfterTestActivity.class, intent).setup().get();
			// Every checked text's rectangle from ScreenJobsTest.rect must lie inside this panel's
			// rectangle.
			Rect panel = ScreenJobsTest.rect(after, R.id.after_test_comparsion_panel);
			for (int id : new int[] {R.id.user_legend_txt, R.id.average_legend_txt, R.id.download_bar_up_txt, R.id.download_bar_down_txt,
					R.id.upload_bar_up_txt, R.id.upload_bar_down_txt}) {
				TextView value = (TextView) after.findViewById(id);
				// One line, plus a layout no taller than the view, means the text is neither
				// wrapped nor cut off at the bottom. Containment in the panel rules out overflow
				// at the sides.
				assertEquals(1, value.getLineCount());
				assertTrue(value.getLayout().getHeight() <= value.getHeight() && panel.contains(ScreenJobsTest.rect(after, id)));
			}
		}
	}

	@Test
	public void aListSettingIsPickedFromItsDialog() {
		Main main = MainTabsTest.launch("1");
		PreferencesActivity settings = (PreferencesActivity) MainTabsTest.tab(main, 2);
		ListPreference unit = (ListPreference) settings.findPreference("unit");
		List<Object> offered = new ArrayList<Object>();
		// add returns true, and a change listener that returns true accepts the value, so the
		// preference stores it.
		unit.setOnPreferenceChangeListener((preference, value) -> offered.add(value));
		// showDialog(Bundle) is protected in DialogPreference, so it is called by reflection with
		// a null Bundle; this opens the list dialog without going through a preference click.
		ReflectionHelpers.callInstanceMethod(unit, "showDialog", ReflectionHelpers.ClassParameter.from(Bundle.class, null));
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView rows = (ListView) dialog.findViewById(android.R.id.list);
		// Row 0 is tapped; its entry value is "0".
		shadowOf(rows).performItemClick(0);
		// Draining the main looper runs whatever the tap posted before the value is read back.
		shadowOf(Looper.getMainLooper()).idle();
		// only the tapped row is offered to the listener
		assertEquals(Arrays.asList((Object) "0"), offered);
		assertEquals("0", unit.getValue());
		// The picked value must reach Main.unit and the myPrefs file, not only the preference
		// object.
		assertEquals(0, Main.unit);
		assertEquals("0", main.getSharedPreferences("myPrefs", 0).getString("unit", ""));
	}
}
