/*
 * Shows the same custom single-choice dialog as CustomListPreference, but for entries that may not
 * be ready when it opens. The dialog is built but not shown. A background thread then rebuilds its
 * list on the UI thread until SpeedTestApp.selectedIndex leaves -1, and the refresh that sees this
 * shows the dialog. A tap commits the entry's value through onDialogClosed, as in the plain
 * preference. The thread and the UI refreshes share the dialog field and the preference's entries.
 */
package app.speedtest.hecarim;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import pt.speedtest.ezreals.R;

public class CustomListServerPreference extends ListPreference implements android.widget.AdapterView.OnItemClickListener {

	/**
	 * Row last tapped, or the current value's index; it is -1 when the value is not among the
	 * entry values, and onDialogClosed then commits nothing.
	 */
	private int selectedIndex;
	private CharSequence title;
	private Dialog dialog;

	public CustomListServerPreference(Context context) {
		super(context);
	}

	public CustomListServerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult){
		// As in CustomListPreference, only selectedIndex is committed.
		super.onDialogClosed(false);
		if(positiveResult && selectedIndex >= 0 && getEntryValues() != null){
			String value = getEntryValues()[selectedIndex].toString();
			if(callChangeListener(value)){
				setValue(value);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Set before onDialogClosed, which reads it.
		selectedIndex = position;
		onDialogClosed(true);
		dialog.dismiss();
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder){
		CharSequence [] entries = getEntries();
		CharSequence [] entryValues = getEntryValues();

		if(entries == null || entryValues == null){
			super.onPrepareDialogBuilder(builder);
			return;
		}

		// super is not called, so the builder gets no items; only the current index is recorded.
		selectedIndex = findIndexOfValue(getValue());
	}

	@Override
	protected void showDialog(Bundle state){
		super.showDialog(state);
		// Dismisses the parent's own dialog built just above, leaving only the custom one.
		getDialog().dismiss();
		if (dialog == null || !dialog.isShowing()) {
			Context context = getContext();
			dialog = new Dialog(getContext(), R.style.Theme_Dialog_Translucent);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			CharSequence skin = getPositiveButtonText();
			int customListDialog = R.layout.custom_list_dialog;
			// A positive-button text of "classic" picks the classic layouts; anything else, or
			// null, keeps the modern ones.
			if (skin != null && skin.equals("classic")) {
				customListDialog = R.layout.custom_list_dialog_classic;
			}
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(customListDialog, null);

			title = getDialogTitle();
			if(title == null) title = getTitle();
			
			TextView tv = (TextView) v.findViewById(R.id.customListTitle);
			tv.setText(title);

			int radioBtn = R.layout.radio_btn;
			if (skin != null && skin.equals("classic")) {
				radioBtn = R.layout.radio_btn_classic;
			}

			ListView list = (ListView) v.findViewById(android.R.id.list);
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(), radioBtn, getEntries());
			list.setAdapter(adapter);
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			list.setItemChecked(findIndexOfValue(getValue()), true);


			list.setOnItemClickListener(this);
			dialog.setContentView(v);
			onBindDialogView(v);
			if (state != null) {
				dialog.onRestoreInstanceState(state);
			}
			dialog.setOnDismissListener(this);
			dialog.setCancelable(true);
			// Unlike CustomListPreference, dialog.show() is not called here; showing is left to
			// the refresh below.
			dialog.setCanceledOnTouchOutside(true);
			// Refreshes the list until the server list is ready, then shows the dialog
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// Background thread that queues a list refresh every 100 ms. Once
					// SpeedTestApp.selectedIndex is no longer -1, or the screen is closing, one last
					// refresh is queued and the loop ends. Each look comes after the wait, so the
					// tap's click listener, which runs after this dialog opens, has set -1 first.
					boolean wait = true;
					while (wait) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// getContext() must be an Activity, since both this check and the UI
						// posting below cast it. The pass that clears wait still queues one more
						// refresh.
						if (SpeedTestApp.selectedIndex != -1 || ((Activity)getContext()).isFinishing()) {
							wait = false;
						}
						((Activity)getContext()).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								CharSequence skin = getPositiveButtonText();
								int radioBtn = R.layout.radio_btn;
								if (skin != null && skin.equals("classic")) {
									radioBtn = R.layout.radio_btn_classic;
								}
								// The list is looked up in the dialog's content on each pass and
								// its adapter is rebuilt from getEntries(). Entries filled in
								// after the dialog was built therefore appear on the next pass,
								// and the current value is checked again.
								ListView list = (ListView) dialog.findViewById(android.R.id.list);
								ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getContext(), radioBtn, getEntries());
								list.setAdapter(adapter);
								list.setItemChecked(findIndexOfValue(getValue()), true);
								if (!dialog.isShowing()) {
									// The dialog is shown once the server list is ready, that is
									// once SpeedTestApp.selectedIndex is no longer -1.
									if (SpeedTestApp.selectedIndex != -1)
										dialog.show();
								}
							}
						});
					}
				}
			};
			// No reference to the thread is kept; it ends only when the loop condition above is
			// met.
			Thread thread = new Thread(runnable);
			thread.start();
		}
	}
}
