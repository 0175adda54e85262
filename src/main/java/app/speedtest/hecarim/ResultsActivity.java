/*
 * Lists saved tests from ResultStore and deletes one when its detail screen asks. The store is
 * opened in onCreate and closed in onDestroy. onResume rebuilds the list every time, so new tests
 * and changed order or unit settings show. The tapped item is kept in opened until the detail
 * screen answers.
 */
package app.speedtest.hecarim;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import pt.speedtest.ezreals.R;

/**
 * The results tab: the saved tests in the order and unit the settings ask for. A tap opens the
 * test in ScoreInfoActivity, whose remove button (result code 3) deletes it here.
 */
public class ResultsActivity extends Activity {
	private final ArrayList<SpeedTestResult> results = new ArrayList<SpeedTestResult>();
	private ResultStore store;
	private ListView list;
	private SpeedTestResult opened;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and the layout, so the classic look applies
		// to the inflated views.
		if (!Main.modernSkin)
			setTheme(R.style.SpeedTestTabThemeClassic);
		super.onCreate(savedInstanceState);
		setContentView(Main.modernSkin ? R.layout.results_tab : R.layout.results_tab_classic);
		list = (ListView) findViewById(R.id.results_list);
		list.setEmptyView(findViewById(R.id.results_empty_txt));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				opened = results.get(position);
				startActivityForResult(new Intent(ResultsActivity.this, ScoreInfoActivity.class).putExtra("result_item", opened), 1);
			}
		});
		store = new ResultStore(this).open();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Main.markTab(this, 1);
		reload();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 3 deletes. The request code is not checked, and opened is the last item
		// tapped.
		if (resultCode == 3 && opened != null) {
			store.deleteTest(opened.getId());
			reload();
		}
	}

	@Override
	public void onBackPressed() {
		Main.backTab(this);
	}

	@Override
	protected void onDestroy() {
		store.close();
		super.onDestroy();
	}

	private void reload() {
		results.clear();
		Cursor cursor = store.queryTests(Main.order, Main.sortOrder);
		// Each row is read by position. The cursor is closed before a new adapter replaces the old
		// one.
		for (int i = 0; i < cursor.getCount(); i++)
			results.add(store.readResult(cursor, i));
		cursor.close();
		list.setAdapter(new ResultsAdapter(this, R.layout.results_list_item, results, Main.unit));
	}
}
