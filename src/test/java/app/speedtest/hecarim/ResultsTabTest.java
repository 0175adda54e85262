/*
 * Robolectric tests of the results tab, run on a database reset to two stored tests before each
 * case. One checks that the list follows the stored order, direction and unit, and that changing
 * Main's static fields and resuming reloads it. The other checks that a tap opens
 * ScoreInfoActivity with that row and that a removal answer deletes just that row.
 */
package app.speedtest.hecarim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.speedtest.ezreals.R;

@RunWith(RobolectricTestRunner.class)
public class ResultsTabTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void storeTwoResults() {
		// Every existing row is deleted by id before the two inserts, so the tests see exactly two
		// rows.
		ResultStore store = new ResultStore(app).open();
		{
			Cursor rows = store.queryTests("id", "ASC");
			for (int i = 0; i < rows.getCount(); i++)
				store.deleteTest(store.readResult(rows, i).getId());
			rows.close();
		}
		// The two rows differ in date and in download (12000 and 8000), so both the sort order and
		// the unit show in the first row.
		store.insertTest("11", "12000", "3000", "20", "9", "5", "9", "5", "10", "2026-12-01 10:00:00", "1", "WLAN", "127.0.0.1", "isp", "org", 91.0, 181.0, true, false, "", 100, 100, "0");
		store.insertTest("12", "8000", "1000", "40", "9", "5", "9", "5", "10", "2026-12-02 10:00:00", "3", "LTE", "127.0.0.1", "isp", "org", 91.0, 181.0, true, false, "", 100, 100, "0");
		store.close();
	}

	private ListView list(ResultsActivity results) {
		return (ListView) results.findViewById(R.id.results_list);
	}

	private String row(ListView list, int position, int view) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(view)).getText().toString();
	}

	@Test
	public void resultsShowInTheOrderAndUnitTheSettingsAsk() {
		// Unit 1 divides the stored download by 1000, so the 8000 row shows "8.00"; unit 0 later
		// shows 12000 as "12000.00".
		app.getSharedPreferences("myPrefs", 0).edit().putString("ord", "time").putString("sort", "DESC").putString("unit", "1").commit();
		ResultsActivity results = (ResultsActivity) MainTabsTest.tab(MainTabsTest.launch("1"), 1);
		ListView list = list(results);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("2026-12-02 10:00:00", row(list, 0, R.id.results_item_date_txt));
		assertEquals("8.00", row(list, 0, R.id.results_item_download_txt));

		// The statics are changed directly, then onResume is called, to show the list reloads from
		// them on resume and not only on launch.
		Main.sortOrder = "ASC";
		Main.unit = 0;
		results.onResume();
		assertEquals("2026-12-01 10:00:00", row(list(results), 0, R.id.results_item_date_txt));
		assertEquals("12000.00", row(list(results), 0, R.id.results_item_download_txt));
	}

	@Test
	public void aTapOpensTheResultAndRemoveDeletesOnlyThatRow() {
		ResultsActivity results = (ResultsActivity) MainTabsTest.tab(MainTabsTest.launch("1"), 1);
		ListView list = list(results);
		SpeedTestResult tapped = (SpeedTestResult) list.getAdapter().getItem(0);
		shadowOf(list).performItemClick(0);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(ScoreInfoActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(tapped.getId(), ((SpeedTestResult) opened.getSerializableExtra("result_item")).getId());

		// Result code 3 is what ScoreInfoActivity's remove button sets in ScreenJobsTest;
		// receiving it deletes the tapped row and leaves the other.
		shadowOf(results).receiveResult(opened, 3, new Intent());
		assertEquals(1, list(results).getAdapter().getCount());
		ResultStore store = new ResultStore(app).open();
		assertEquals(1, store.countTests());
		store.close();
	}
}
