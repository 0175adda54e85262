/*
 * Hosts the app's three tab screens, MainActivity, ResultsActivity and PreferencesActivity, under
 * custom menu buttons. At creation it loads user settings from the "myPrefs" store into public
 * static fields. onCreate also replaces any earlier signal-strength listener, may start
 * BackgroundTestService, reads from the launch intent whether the first tab begins a test,
 * installs an analytics exception reporter, and picks the modern or classic skin before inflating
 * the layout. Tab switches go through selectTab, which records each tab in the static tabHistory
 * that backTab pops. markTab keeps the buttons in step when a tab resumes, and static helpers
 * detach and recycle view backgrounds.
 */
package app.speedtest.hecarim;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pt.speedtest.ezreals.R;

public class Main extends TabActivity {
	/**
	 * Selected server setting; it is "-1" when no value is stored.
	 */
	public static String testsServer;
	public static boolean shakeEnabled;
	public static boolean animationEnabled;
	/**
	 * Parsed from a string setting whose default is "1"; a stored value that is not a whole number
	 * makes Long.valueOf throw in onCreate.
	 */
	public static long unit;
	public static String order;
	public static String sortOrder;
	public static String testMethod;
	public static String measurementMethod;
	public static boolean sentStatistics;
	public static boolean modernSkin;
	public static boolean showListResults;
	public static boolean showWifiWarning;
	public static boolean optimizeData;
	public static boolean crowdTesting;
	/**
	 * Static, so a later onCreate can find and unregister the listener that an earlier instance
	 * registered.
	 */
	public static SignalListener signalListener;
	/**
	 * True from onPause until the next onResume, and readable from any class.
	 */
	public static boolean paused;

	public static ArrayList<ServerLatency> history = new ArrayList<ServerLatency>();

	/**
	 * Stack of tab indices in the order they were shown: onCreate pushes 0, selectTab pushes each
	 * switch and backTab pops. Being static, it outlives a single Main, and each onCreate pushes
	 * another 0.
	 */
	public static List<Integer> tabHistory = new ArrayList<Integer>();
	/**
	 * @param activity referencja do aktywności)
	 * @return szeroskość ekranu
	 */
	public static int screenWidth(Activity activity) {
		// Reads the default display's current metrics, so the result follows the orientation at
		// the moment of the call.
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		return(dm.widthPixels);
	}

	/**
	 * @param activity referencja do aktywności (activity)
	 * @return wysokość ekranu
	 */
	public static int screenHeight(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		return(dm.heightPixels);
	}

	private SharedPreferences preferences;

	public static boolean ready = false;
	
	/**
	 * The first child of the content frame is the layout given to setContentView. A failed lookup
	 * is swallowed and leaves nothing done. Callbacks are cleared before any bitmap is recycled.
	 */
	public static void releaseViews(Activity activity) {
		View contentView = null;
		try {
			ViewGroup viewgroup = (ViewGroup)activity.findViewById(android.R.id.content);
			contentView = viewgroup.getChildAt(0);
		} catch (Exception e) {
		}
		if (contentView != null)
		{
			unloadDrawables(contentView);
			recycleBackgrounds(contentView);
		}
	}
	
	public static void unloadDrawables(View view)
	{	
		// Clearing the callback stops the drawable from holding a reference back to this view.
		if (view.getBackground()!=null)
			view.getBackground().setCallback(null);
	
		if (view instanceof ViewGroup)
		{
			for (int i=0; i<((ViewGroup)view).getChildCount(); i++)
			{
				unloadDrawables(((ViewGroup)view).getChildAt(i));
			}
			
			try {
				// AdapterView throws on removeAllViews, so it keeps its children; any other
				// failure here is ignored.
				if (!(view instanceof AdapterView))
				((ViewGroup)view).removeAllViews();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Every background is cast to BitmapDrawable. Any other drawable type throws, and the catch at
	 * the end stops the whole walk at that point. A bitmap is recycled only if it has not been
	 * recycled already.
	 */
	public static void recycleBackgrounds(View view)
	{	try{
		if (view.getBackground()!=null)
		{
			if (!((BitmapDrawable)view.getBackground()).getBitmap().isRecycled())
			{
				((BitmapDrawable)view.getBackground()).getBitmap().recycle();
				view.getBackground().setCallback(null);
			}
			else
			{
				view.getBackground().setCallback(null);
			}
			view = null;
		}
			
		// view was set to null above whenever it had a background. This branch therefore runs only
		// for ViewGroups without one, whose children are walked and then removed.
		if (view instanceof ViewGroup)
		{
			for (int i=0; i<((ViewGroup)view).getChildCount(); i++)
			{
				recycleBackgrounds(((ViewGroup)view).getChildAt(i));
			}
			((ViewGroup)view).removeAllViews();
		}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Keeps the latest signal readings, converted by DeviceInfo, in public fields that can be read
	 * at any time; the initial values stay until the first callback.
	 */
	public static class SignalListener extends PhoneStateListener {

		public int gsmSignal = 0;
		public int dbm = 99;
		public int signalLevel = 99;

		public SignalListener () {

		}

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			gsmSignal = DeviceInfo.getSignalLevel(signalStrength);
			dbm = DeviceInfo.getSignalDbm(signalStrength);
			signalLevel = DeviceInfo.getSignalAsu(signalStrength);
		}
	};

	/**
	 * Switches the tab, pushes it on tabHistory and sends an analytics event for it; an index
	 * other than 0, 1 or 2 sends no event. It does not change the buttons' look: the button
	 * listeners do that, or markTab when the tab resumes.
	 */
	public void selectTab(int t) {
		getTabHost().setCurrentTab(t);
		tabHistory.add(t);
		if (t == 0) {
			((SpeedTestApp)getApplication()).getTracker(
					SpeedTestApp.TrackerType.APP_TRACKER).send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("i_start_tab").build());
		} else if (t == 1) {
			((SpeedTestApp)getApplication()).getTracker(
					SpeedTestApp.TrackerType.APP_TRACKER).send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("i_results_tab").build());
		} else if (t == 2) {
			((SpeedTestApp)getApplication()).getTracker(
					SpeedTestApp.TrackerType.APP_TRACKER).send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("i_settings_tab").build());
		}
	}

	/**
	 * Marks the tab's menu button as the selected one, as the buttons' own clicks do. Each tab
	 * activity calls it on resume.
	 */
	public static void markTab(Activity tab, int index) {
		// The buttons live in Main's layout, so tab must be an activity hosted by Main. The array
		// order matches tab indices 0, 1 and 2. The classic skin also swaps text colours, while
		// the modern skin changes only the selected state.
		Button[] buttons = {(Button) tab.getParent().findViewById(R.id.startMenuBtn), (Button) tab.getParent().findViewById(R.id.wynikiMenuBtn), (Button) tab.getParent().findViewById(R.id.ustawieniaMenuBtn)};
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setSelected(i == index);
			if (!modernSkin)
				buttons[i].setTextColor(tab.getResources().getColor(i == index ? R.color.white_color : android.R.color.black));
		}
	}

	/**
	 * Back goes to the tab shown before, as in PreferencesActivity.
	 */
	public static void backTab(Activity tab) {
		// The top entry is the tab now shown and is dropped. The entry below it is popped too,
		// because selectTab pushes it again. For example, [0, 1, 2] becomes [0, 1] with tab 1
		// shown. With one entry or none, nothing happens.
		if (tabHistory.size() > 1) {
			tabHistory.remove(tabHistory.size() - 1);
			int activeTab = tabHistory.remove(tabHistory.size() - 1);
			((Main) tab.getParent()).selectTab(activeTab);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// An earlier Main's listener is released, so only the newest one stays registered.
		if (signalListener != null)
			mTelephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
		signalListener = new SignalListener();
		mTelephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

		// The first tab shows at start, so it forms the base of the back stack.
		tabHistory.add(0);
		preferences = getSharedPreferences("myPrefs", MODE_PRIVATE);
		testsServer = preferences.getString("tests_server", "-1");
		shakeEnabled = preferences.getBoolean("shakeCbx", false);
		animationEnabled = preferences.getBoolean("animationCbx", true);
		unit = Long.valueOf(preferences.getString("unit","1"));
		order = preferences.getString("ord","time");
		sortOrder = preferences.getString("sort","DESC");
		sentStatistics = preferences.getBoolean("sentStatisticsCbx", true);
		showListResults = preferences.getBoolean("showListResults", true);
		showWifiWarning = preferences.getBoolean("showWifiWarningCbx", true);
		optimizeData = preferences.getBoolean("optimize_data", true);
		crowdTesting = preferences.getBoolean("crowd_testing", true);
		// The background crowd test runs at most once every bhv_send minutes.
		if (crowdTesting && System.currentTimeMillis() - PrefsStore.getTesterServiceLastRun(this) > PrefsStore.getBhvSend(this) * 60000L) {
			// The run time is saved before the service starts. For example, with bhv_send at 30,
			// the service starts again only once more than 1,800,000 ms have passed.
			PrefsStore.setTesterServiceLastRun(this, System.currentTimeMillis());
			startService(new Intent(this, BackgroundTestService.class));
		}
		testMethod = preferences.getString("test_method","0");
		measurementMethod = preferences.getString("measurement_method","0");
		// Moves the old skin checkbox over to the skin string. A stored false becomes skin "0" and
		// the key is removed, so this runs only once; a stored true is left in place.
		if (!preferences.getBoolean("skorkaCbx", true)) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("skin", "0");
			editor.remove("skorkaCbx");
			editor.commit();
		}
		// Only "1", which is also the default when the setting is unset, means the modern skin;
		// any other value means classic.
		modernSkin = preferences.getString("skin","1").equals("1");

		Bundle extras = getIntent().getExtras();
		// Whether a test starts comes from the begin_test extra, which a VIEW intent's data can
		// override. Data containing "begin_test" sets it; otherwise data containing "just_launch"
		// clears it; other data leaves the extra's choice.
		boolean beginTest = false;
		if(extras!=null)
		{
			if (extras.getBoolean("begin_test")==true) {
				beginTest = true;
			}
		}

		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			Uri action = getIntent().getData();
			if (action != null && !TextUtils.isEmpty(action.toString())) {
				if (action.toString().contains("begin_test"))
					beginTest = true;
				else if (action.toString().contains("just_launch"))
					beginTest = false;
			}
		}

		com.google.android.gms.analytics.Tracker t = ((SpeedTestApp)getApplication()).getTracker(SpeedTestApp.TrackerType.APP_TRACKER);

		// Provide unhandled exceptions reports. Do that first after creating the tracker
		Thread.setDefaultUncaughtExceptionHandler(new com.google.android.gms.analytics.ExceptionReporter(t, Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));

		// Removes two settings keys that are no longer read here; each edit is made only if its
		// key is present.
		if (preferences.contains("showAds")) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove("showAds");
			editor.commit();
		}

		if (preferences.contains("showAdverts")) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove("showAdverts");
			editor.commit();
		}
		// The advertisement flag is written as true only while the hint checkbox key has never
		// been stored; otherwise any stored flag is left as it is.
		boolean showAdvertisement = !preferences.contains("wyswietlajWskazowkiCbx");
		if (showAdvertisement) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("showAdvertisement", showAdvertisement);
			editor.commit();
		}

		// Settings are read before super.onCreate. setTheme has to come before setContentView so
		// that the layout inflates with the chosen theme.
		super.onCreate(savedInstanceState);

		if (modernSkin) {
			setTheme(R.style.SpeedTestTheme);
			setContentView(R.layout.main);
		} else {

			setTheme(R.style.SpeedTestThemeClassic);
			setContentView(R.layout.main_classic);
		}

		// With readAgain false, defaults are written only the first time. They go to the default
		// shared preferences, not to the "myPrefs" store read above.
		PreferenceManager.setDefaultValues(this,R.xml.preferences,false);

		final Button startMenuBtn = (Button) findViewById(R.id.startMenuBtn);
		final Button wynikiMenuBtn = (Button) findViewById(R.id.wynikiMenuBtn);
		final Button ustawieniaMenuBtn = (Button) findViewById(R.id.ustawieniaMenuBtn);

		ImageView v = (ImageView) findViewById(R.id.logoImg);
		// Only some layouts have the logo, hence the null check. If no app can open the link, the
		// tap does nothing.
		if (v!=null)
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://www.vendor.example/android/")));
				}
				catch (ActivityNotFoundException e)
				{

				}

			}
		});

		LinearLayout ll = (LinearLayout) findViewById(R.id.background);
		// The background image is loaded by file name for the chosen skin; on an IOException the
		// background is left unset.
		try {
			if (modernSkin) {
				ll.setBackgroundDrawable(ImageLoader.loadDrawable(getApplicationContext(), "tlo.jpg", false));
			} else {
				ll.setBackgroundDrawable(ImageLoader.loadDrawable(getApplicationContext(), "tlo_classic.png", false));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		FrameLayout tabContent = (FrameLayout) findViewById(android.R.id.tabcontent);
		tabContent.setVerticalScrollBarEnabled(false);
		tabContent.setHorizontalScrollBarEnabled(false);

		final Resources res = getResources(); // Resource object for strings and colors
		final TabHost tabHost = getTabHost();  // The activity TabHost
		tabHost.setup();
		TabHost.TabSpec spec;  // Resusable TabSpec for each tab
		Intent intent;  // Reusable Intent for each tab

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, MainActivity.class);
		// Only the first tab's intent carries the begin_test flag.
		intent.putExtra("begin_test",beginTest);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec(res.getString(R.string.startTabTxt)).setIndicator(res.getString(R.string.startTabTxt)).setContent(intent);
		// Tabs are added in the order 0, 1, 2, which selectTab, markTab and the button listeners
		// rely on.
		tabHost.addTab(spec);

		// Do the same for the other tabs
		intent = new Intent().setClass(this, ResultsActivity.class);
		spec = tabHost.newTabSpec(res.getString(R.string.wynikiTabTxt)).setIndicator(res.getString(R.string.wynikiTabTxt)).setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, PreferencesActivity.class);
		spec = tabHost.newTabSpec(res.getString(R.string.ustawieniaTabTxt)).setIndicator(res.getString(R.string.ustawieniaTabTxt)).setContent(intent);
		tabHost.addTab(spec);

		// Each button switches the tab and marks itself as the selected one; the classic skin also
		// turns the chosen button's text white and the others black.
		startMenuBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectTab(0);
				if (modernSkin) {
					startMenuBtn.setSelected(true);
					wynikiMenuBtn.setSelected(false);
					ustawieniaMenuBtn.setSelected(false);
				} else {
					startMenuBtn.setSelected(true);
					wynikiMenuBtn.setSelected(false);
					ustawieniaMenuBtn.setSelected(false);
					startMenuBtn.setTextColor(res.getColor(R.color.white_color));
					wynikiMenuBtn.setTextColor(res.getColor(android.R.color.black));
					ustawieniaMenuBtn.setTextColor(res.getColor(android.R.color.black));
				}
			}
		});

		wynikiMenuBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectTab(1);
				if (modernSkin) {
					startMenuBtn.setSelected(false);
					wynikiMenuBtn.setSelected(true);
					ustawieniaMenuBtn.setSelected(false);
				} else {
					startMenuBtn.setSelected(false);
					wynikiMenuBtn.setSelected(true);
					ustawieniaMenuBtn.setSelected(false);
					startMenuBtn.setTextColor(res.getColor(android.R.color.black));
					wynikiMenuBtn.setTextColor(res.getColor(R.color.white_color));
					ustawieniaMenuBtn.setTextColor(res.getColor(android.R.color.black));
				}
			}
		});

		ustawieniaMenuBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectTab(2);
				if (modernSkin) {
					startMenuBtn.setSelected(false);
					wynikiMenuBtn.setSelected(false);
					ustawieniaMenuBtn.setSelected(true);
				} else {
					startMenuBtn.setSelected(false);
					wynikiMenuBtn.setSelected(false);
					ustawieniaMenuBtn.setSelected(true);
					startMenuBtn.setTextColor(res.getColor(android.R.color.black));
					wynikiMenuBtn.setTextColor(res.getColor(android.R.color.black));
					ustawieniaMenuBtn.setTextColor(res.getColor(R.color.white_color));
				}
			}
		});

		// One theme event is sent for each onCreate.
		if (modernSkin) {
			((SpeedTestApp)getApplication()).getTracker(
					SpeedTestApp.TrackerType.APP_TRACKER).send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("i_theme_modern").build());
		} else {
			((SpeedTestApp)getApplication()).getTracker(
					SpeedTestApp.TrackerType.APP_TRACKER).send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory("i_theme_classic").build());
		}
	}

	@Override
	protected void onDestroy() {
		// Clears background callbacks and removes views across the tab host before the activity
		// goes, then asks for garbage collection.
		unloadDrawables(findViewById(android.R.id.tabhost));
		System.gc();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		paused = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		paused = false;
		super.onResume();

	}
}
