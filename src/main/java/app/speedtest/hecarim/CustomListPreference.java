/*
 * Replaces the framework's list dialog with a translucent dialog that has no title bar and holds a
 * single-choice radio list. showDialog lets the parent build its own dialog, dismisses it at once
 * and shows the custom one instead. A tap in the list goes through onItemClick to onDialogClosed,
 * which commits the tapped entry's value if the change listener accepts it. The layouts come in
 * two variants, picked by whether the positive-button text is "classic".
 */
package app.speedtest.hecarim;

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

public class CustomListPreference extends ListPreference implements android.widget.AdapterView.OnItemClickListener {

	/**
	 * Index into the entry values, set to the row last tapped or, in onPrepareDialogBuilder, to
	 * the current value's index. findIndexOfValue gives -1 when the value is absent, and
	 * onDialogClosed then commits nothing.
	 */
	private int selectedIndex;
	private CharSequence title;
	private Dialog dialog;

	public CustomListPreference(Context context) {
		super(context);
	}

	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult){
		// The parent commits its own clicked index, which the custom dialog never sets, so only
		// selectedIndex below is committed.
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
		// The position is stored before onDialogClosed runs, since that method reads
		// selectedIndex; tapping row 2, for example, commits getEntryValues()[2].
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

		// super is skipped here, so the builder gets no list items; only the current index is
		// recorded.
		selectedIndex = findIndexOfValue(getValue());
	}

	@Override
	protected void showDialog(Bundle state){
		super.showDialog(state);
		// getDialog returns the parent's dialog built just above, and dismissing it leaves the
		// custom dialog as the only one on screen.
		getDialog().dismiss();
		if (dialog == null || !dialog.isShowing()) {
			Context context = getContext();
			dialog = new Dialog(getContext(), R.style.Theme_Dialog_Translucent);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			CharSequence skin = getPositiveButtonText();
			int customListDialog = R.layout.custom_list_dialog;
			// The positive-button text serves only as a skin switch here; any other text, or none,
			// keeps the modern layouts.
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
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}
	}
}
