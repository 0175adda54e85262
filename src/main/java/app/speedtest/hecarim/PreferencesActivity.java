/*
 * Runs the app's settings screen inside a tabbed parent. It keeps a SharedPreferences file named
 * "myPrefs" and the static fields on Main in step with the preference widgets. onCreate and
 * onResume fill the widgets from stored values through loadPreferences. Each change fires
 * onSharedPreferenceChanged, which writes every widget back, copies the values into Main and, half
 * a second later, restarts the process if the skin changed. Clicking the server list pings every
 * server in Main.history on background threads, then sorts the list by latency and keeps only
 * servers that answered. A login entry, shown only when the language resource is "pl", runs a
 * background login and stores "session;email" through PrefsStore.
 */
package app.speedtest.hecarim;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.jakewharton.processphoenix.ProcessPhoenix;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pt.speedtest.ezreals.R;

public class PreferencesActivity extends PreferenceActivity 
	implements SharedPreferences.OnSharedPreferenceChangeListener{


	/**
	 * Static so SkinReloader can read it without holding the activity. It is set in onCreate, so
	 * every method that reads it assumes onCreate has already run.
	 */
	private static SharedPreferences prefs;
	ListPreference testsServerPref;
	ListPreference unitPref;
	ListPreference ordPref;
	ListPreference sortPref;
	ListPreference testMethodPref;
	ListPreference measurementMethodPref;
	CheckBoxPreference sentStatisticsPref;
	CheckBoxPreference shakePref;
	CheckBoxPreference animationPref;
	CheckBoxPreference wifiWarningPref;
	CheckBoxPreference optimizeDataPref;
	CheckBoxPreference crowdTestingPref;
	ListPreference skinPref;
	Preference privacyPolicyPref;
	Preference loginPref;
	
	PreferenceCategory generalCategory;
	
	/**
	 * Also created by ServerListTestTask. While it is showing, a click on the server list starts
	 * no new test, and onPause dismisses it together with the two login dialogs.
	 */
	Dialog progressDialog;
	Dialog loginDialog;
	Dialog logoutDialog;
	
	/**
	 * Used only to post SkinReloader with a delay. Being a static class with a weak reference, it
	 * keeps no strong link to the activity while a post is pending.
	 */
	private final WeakHandler handler = new WeakHandler(this);
	
	/**
	 * Carries ServerListTestTask's Integer result back to the server-list click listener. The
	 * result is delivered from onPostExecute, so it arrives on the UI thread.
	 */
	public interface ResultCallback
	{
		public void onResult(Object result);
	}
	
	/**
	 * Static and holding only a weak reference, so a login still in flight does not keep a closed
	 * activity alive. All UI work it does from the background goes through runOnUiThread.
	 */
	private static class LoginTask extends AsyncTask<Void, Void, Void>
	{
		private final WeakReference<PreferencesActivity> activityRef;
		
		private final String email;
		private final String password;
		
		LoginTask(PreferencesActivity preferencesActivity, String email, String password) {
			 
	         activityRef = new WeakReference<PreferencesActivity>(preferencesActivity);
	         this.email = email;
	         this.password = password;
	     }

		 @Override 
		 protected void onPreExecute() {
		 }

		 @Override 
		 protected Void doInBackground(Void... params) {
			 return doLogin(params);
		 }
		 
		 @Override
	     protected void onPostExecute (final Void v)
		 {
			 onLoginFinished(v);
		 } 
		 
		 /**
		  * The outcome depends on the server reply. A numeric string means success:
		  * "session;email" is stored and the dialog closes with a success toast. "-1" shows the
		  * bad-credentials toast, and any other non-empty reply shows error2. For example, reply
		  * "1234" stores "1234;" followed by the typed email.
		  */
		 protected Void doLogin(Void... params)
	     {
			 if (activityRef != null)
			 {
				 final PreferencesActivity activity = activityRef.get();
				 if (activity != null)
				 {
					 String session = null;
					 // With no network, session stays null and the flow falls through to the
					 // error2 toast at the end.
					 if (ConnectivityChecker.isNetworkAvailable(SpeedTestApp.getAppContext()))
					 {
						 session = SpeedTestApi.loginMobile(email, password);
					 }
					 
					 if (!TextUtils.isEmpty(session))
					 {
						 if (SpeedTestApi.isNumeric(session))
						 {
							 // poprawnie zalogowani
							 PrefsStore.setLoginPreference(activity, session + ";" + email);
							 activity.runOnUiThread(new Runnable() {						
									@Override
									public void run()
									{
										// The login is stored even if the user already closed the
										// dialog. The success toast appears only while the dialog
										// is still showing.
										if (activity.loginDialog != null && activity.loginDialog.isShowing() )
										{								
											activity.loginDialog.dismiss();
											activity.showToast(activity.getResources().getString(R.string.login_success_txt));
										}
									}
								});
						 }
						 else if (session.equals("-1"))
						 {
							 // niepoprawny login lub haslo
							 activity.runOnUiThread(new Runnable() {						
									@Override
									public void run()
									{
										activity.showToast(activity.getResources().getString(R.string.login_error1_txt));
									}
								});
						 }
						 else
						 {
							 // niepoprawna odpowiedz (blad?)
							 activity.runOnUiThread(new Runnable() {						
									@Override
									public void run()
									{
										activity.showToast(activity.getResources().getString(R.string.login_error2_txt));
									}
								});
						 }
					 }
					 else
					 {
						 activity.runOnUiThread(new Runnable() {						
								@Override
								public void run()
								{
									activity.showToast(activity.getResources().getString(R.string.login_error2_txt));
								}
							});
					 }
				 }
			 }
			 
			 return null;
		 }
		 		 
		 /**
		  * Runs for every outcome, so the login entry's title and summary always reflect whatever
		  * PrefsStore now holds.
		  */
		 protected void onLoginFinished(Void v)
		 {
			 if (activityRef != null)
			 {
				 final PreferencesActivity activity = activityRef.get();
				 if (activity != null)
				 {
					 activity.runOnUiThread(new Runnable() {						
							@Override
							public void run()
							{			
								activity.updateLoginState();
							}
						});		 
				 }
			 }	 
		 }		 
	}	
	
	/**
	 * Shows a non-cancelable progress dialog and pings all servers in parallel. It returns 1 when
	 * at least one server has a latency of zero or more, and 0 otherwise or when there is no
	 * network.
	 */
	private static class ServerListTestTask extends AsyncTask<Void, Void, Integer>
	{ 
		ResultCallback callback = null;
		
		private final WeakReference<PreferencesActivity> activityRef;

		 public ServerListTestTask (ResultCallback callback, PreferencesActivity preferencesActivity) {
			
	         this.callback = callback;
	         activityRef = new WeakReference<PreferencesActivity>(preferencesActivity);
	     }

		 @Override 
		 protected void onPreExecute() {
			 if (activityRef != null)
			 {
				 final PreferencesActivity activity = activityRef.get();
				 if (activity != null)
				 {
					 // Stored on the activity so the click listener can see that a test is running
					 // and onPause can dismiss the dialog.
					 activity.progressDialog = new Dialog(activity, R.style.Theme_Dialog_Translucent);
					 activity.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								
					 if (Main.modernSkin)
						 activity.progressDialog.setContentView(R.layout.progress_dialog);
					 else
						 activity.progressDialog.setContentView(R.layout.progress_dialog_classic);					 						 
					 activity.progressDialog.setCancelable(false);
					 					 
					 TextView progressTxt = (TextView)activity.progressDialog.findViewById(R.id.progressDialogTxt);
					 progressTxt.setText(activity.getResources().getString(R.string.testowanieSerwerowTxt));
					 
					 // Skips showing a window for an activity that is already finishing.
					 if (!activity.isFinishing())
						 activity.progressDialog.show();	
				 }
			 }
			 
		 }

		 @Override 
		 protected Integer doInBackground(Void... params) {
			 return runServerTests(params);			
		 }
				
		 @Override
	     protected void onPostExecute (final Integer i)
		 {
			 onServerTestsFinished(i);
		 } 
		 		 		 
		 /**
		  * The callback runs first and runs even if the activity is gone. The dialog is dismissed
		  * only if the activity is still reachable and onPause has not already nulled the dialog.
		  */
		 protected void onServerTestsFinished(Integer i)
		 {
			 callback.onResult(i);
			 
			 if (activityRef != null)
			 {
				 final PreferencesActivity activity = activityRef.get();
				 if (activity != null)
				 {
					 if (activity.progressDialog != null)
						 activity.progressDialog.dismiss();
				 }
			 }
		 }

		 protected Integer runServerTests(Void... params)
	     {
			 Integer result = 0;
			 
			 if (activityRef != null)
			 {
				 final PreferencesActivity activity = activityRef.get();
				 if (activity != null)
				 {					 
					 // sprawdzenie polaczenia
					 if (ConnectivityChecker.isNetworkAvailable(SpeedTestApp.getAppContext()))
					 {							 					 
						 // Test method "0" makes ServerPinger use sockets. Any other stored value
						 // passes false.
						 boolean socketMethod = Main.testMethod.equals("0") ? true : false;												 						 
						 // One worker and one thread per history entry, in matching order. The
						 // wait loop reads the workers and the count reads Main.history directly.
						 List<ServerPinger> workers = new ArrayList<ServerPinger>();
						 List<Thread> threads = new ArrayList<Thread>();							 
						 
						 for (int i = 0; i < Main.history.size(); ++i) 
						 {
							 workers.add(new ServerPinger(socketMethod, Main.history.get(i), activity));								    
							 threads.add(new Thread(workers.get(workers.size() - 1))); 
						 }
						 							 
						 for (int i = 0; i < threads.size(); ++i) 
						 {
							if (threads.get(i) != null)
							    threads.get(i).start();
						 }
						 							

						 // Polls every 100 ms until no worker reports running, or until 3000 ms
						 // have passed. Threads still running at the timeout are not waited for;
						 // the count below uses whatever latencies are set at that moment.
						 final long startTime = System.currentTimeMillis();
						 
						 while (!activity.allWorkersFinished(workers))
						 {
								if (System.currentTimeMillis() - startTime < 3000)
								{
									try {
										Thread.sleep(100);							 										
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}									
								}
								else
									break;
						 }
						 						 
						 // Only entries with a latency of zero or more count as working, so one
						 // responding server is enough to return 1.
						 int working = 0;
						 for (int i=0; i < Main.history.size(); ++i)
						 {								
							 if (Main.history.get(i).getLatency() >= 0)
								 working ++;
						 }
						 
						 if (SpeedTestApp.debugLogging)
							 Log.e("user server SUMMARY","user servers working: " + working);

				    	 result = working > 0 ? 1 : 0;
					 }
					 else
					 {
						 activity.runOnUiThread(new Runnable() {						
								@Override
								public void run()
								{
									activity.showToast(activity.getResources().getString(R.string.brakPolaczeniaTxt));
								}
							});
					 }	
				 }
			 }
			 
			 return result;
	     } 		 
	}

	/**
	 * Returns false as soon as it finds a worker whose running flag is still set. An empty list
	 * gives true, so with no servers the wait loop ends at once.
	 */
	private boolean allWorkersFinished(List<ServerPinger> workers)
	{
		boolean result = true;
		for (int i=0; i < workers.size(); ++i)
		{			
			if (workers.get(i).running)
				return false;
		}
			
		return result;
	}	
		
	
	/**
	 * Picks the custom layout that matches the active skin and shows it for a short time at the
	 * bottom of the screen. The Toast is built on the application context.
	 */
	private void showToast(CharSequence text)
	{
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.custom_toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
		 
		if (Main.modernSkin)
			layout = inflater.inflate(R.layout.custom_toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
		else
			layout = inflater.inflate(R.layout.custom_toast_layout_classic, (ViewGroup) findViewById(R.id.toast_layout_root));
		 
		TextView toastTxt = (TextView) layout.findViewById(R.id.toastText);
		toastTxt.setText(text);
		 
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();		 
	}	
	
    /**
     * Relaunches the app process through ProcessPhoenix, so the new skin is applied again from
     * every activity's onCreate.
     */
    private static void restartApp()
    {
    	ProcessPhoenix.triggerRebirth(SpeedTestApp.getAppContext());
    }		
	
	/**
	 * Called from onCreate and onResume. It rebuilds the server list from Main.history with "Auto"
	 * (value "-1") first, then pushes the stored values into each widget. For example, with two
	 * servers the entries become Auto, A, B and the values become -1 and the two ids.
	 */
	private void loadPreferences()
	{
		// configure up the server list
        testsServerPref = (ListPreference)findPreference("tests_server");
        
    	if( null != testsServerPref && null != Main.history)
    	{
    		// One slot longer than the history so that index 0 can hold the Auto entry.
    		String[] temp = new String[Main.history.size()+1];
    		String[] values = new String[Main.history.size()+1];
    		temp[0] = "Auto";
    		values[0] = "-1";
    		for(int i=0; i < Main.history.size(); ++i)
    		{
    			temp[i+1] = Main.history.get(i).getName();
    			values[i+1] = new Integer(Main.history.get(i).getId()).toString();
    		}
    		
        	testsServerPref.setEntries(temp);
        	testsServerPref.setEntryValues(values);

        	String serverId = prefs.getString("tests_server", testsServerPref.getEntryValues()[0].toString());
        	
        	// Each entry that does not match sets "-1", and a match sets the stored id and stops.
        	// With values [-1, 3, 7], stored "7" ends as 7, while stored "9", which is no longer
        	// listed, ends as Auto.
        	for(int i=0; i < testsServerPref.getEntryValues().length; ++i)
        	{
        		if(testsServerPref.getEntryValues()[i].equals(serverId))
        		{
        			testsServerPref.setValue(serverId);
        			break;
        		}
        		else
        			testsServerPref.setValue("-1");
        	}
        	// Returning false at the end lets the list's own selection dialog open as usual,
        	// whether or not a test was started.
        	testsServerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) 
                {
                	// A click while a server test is still showing its dialog starts no new test
                	// and sets selectedIndex to 0. Otherwise selectedIndex is -1 until the test
                	// result sets it to 1 or 0; with no test started it keeps its last value.
                	if ((progressDialog != null) && progressDialog.isShowing())	
                	{
						SpeedTestApp.selectedIndex = 0;
					}
					else
					{
						// No server test is started while MainActivity.active is set.
						if (!MainActivity.active)
	                	{
							SpeedTestApp.selectedIndex = -1;
							
							ServerListTestTask serverTest = new ServerListTestTask(
									new ResultCallback() {

										@SuppressWarnings("unchecked")
										@Override
										public void onResult(Object result) {
											// The Integer result boxed from 1 equals 1 through
											// autoboxing. A result of 0 or null leaves the list
											// untouched and sets selectedIndex to 0.
											if (result != null && result.equals(1))
											{										
												// uporzadkowanie listy serwerow wg czasow polaczen
												Collections.sort(Main.history, new Comparator() {
												    // Sorts by ascending latency, so servers that failed
												    // with a negative latency come first but are
												    // filtered out below.
												    public int compareLatency(ServerLatency s1, ServerLatency s2) {
												    	return Long.valueOf(s1.getLatency()).compareTo(s2.getLatency());
												    }

													@Override
													public int compare(Object o1, Object o2) {
														return compareLatency((ServerLatency) o1, (ServerLatency) o2);
													}
												});
										    																			
												// Only servers that answered are listed after Auto.
												// A server that stops answering disappears from the
												// choices until the list is rebuilt again, for
												// example by loadPreferences.
												List<CharSequence> testsServerEntries = new ArrayList<CharSequence>(); 
												List<CharSequence> testsServerEntryValues = new ArrayList<CharSequence>();
												testsServerEntries.add("Auto");
												testsServerEntryValues.add("-1");
												
												for(int i=0; i < Main.history.size(); ++i)
												{
													if (Main.history.get(i).getLatency() >= 0)
													{
														testsServerEntries.add(Main.history.get(i).getName());
														testsServerEntryValues.add(new Integer(Main.history.get(i).getId()).toString());
													}
												}	
												
												testsServerPref.setEntries(testsServerEntries.toArray(new CharSequence[0]));
												testsServerPref.setEntryValues(testsServerEntryValues.toArray(new CharSequence[0]));
												
												// Uses the same reselection as loadPreferences. If
												// the selected server no longer answers, the
												// selection falls back to Auto.
												String serverId = prefs.getString("tests_server", testsServerPref.getEntryValues()[0].toString());
												
	    							        	for(int i = 0; i < testsServerPref.getEntryValues().length; ++i)
	    							        	{
	    							        		if(testsServerPref.getEntryValues()[i].equals(serverId))
	    							        		{
	    							        			testsServerPref.setValue(serverId);
	    							        			break;
	    							        		}
	    							        		else
	    							        			testsServerPref.setValue("-1");
	    							        	}
	    							        	
	    							        	SpeedTestApp.selectedIndex = 1;
											}
											else
											{
												SpeedTestApp.selectedIndex = 0;
											}
										}
								
									}, PreferencesActivity.this);
							
							// The thread pool executor lets this test run alongside other
							// AsyncTasks instead of waiting in the default serial queue.
							serverTest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	                	}
					}
                	
                	return false;
				}
			});
        }
        
        // When nothing is stored, each list falls back to a fixed index into its entry values from
        // the XML: the second for unit, sort and skin, the third for ord, and the first for test
        // and measurement method. Every checkbox defaults to on except shake.
        unitPref.setValue(prefs.getString("unit", unitPref.getEntryValues()[1].toString()));
        ordPref.setValue(prefs.getString("ord", ordPref.getEntryValues()[2].toString()));
        sortPref.setValue(prefs.getString("sort", sortPref.getEntryValues()[1].toString()));
        testMethodPref.setValue(prefs.getString("test_method", testMethodPref.getEntryValues()[0].toString()));
        measurementMethodPref.setValue(prefs.getString("measurement_method", measurementMethodPref.getEntryValues()[0].toString()));
        sentStatisticsPref.setChecked(prefs.getBoolean("sentStatisticsCbx", true));
		shakePref.setChecked(prefs.getBoolean("shakeCbx", false));
		animationPref.setChecked(prefs.getBoolean("animationCbx", true));
		wifiWarningPref.setChecked(prefs.getBoolean("showWifiWarningCbx", true));
		optimizeDataPref.setChecked(prefs.getBoolean("optimize_data", true));
		crowdTestingPref.setChecked(prefs.getBoolean("crowd_testing", true));		
		skinPref.setValue(prefs.getString("skin", skinPref.getEntryValues()[1].toString()));
		
		String language = getResources().getString(R.string.language);
		if (language.equals("pl"))
		{
			// wersja polska
			updateLoginState();
		}
		else
		{
			// inne wersje jezykowe nie maja logowania
			generalCategory.removePreference(loginPref);
		}		
	}
	
	/**
	 * Writes every widget value, not only the one that changed, with a synchronous commit to
	 * "myPrefs".
	 */
	private void savePreferences()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("tests_server", testsServerPref.getValue());
		editor.putString("unit", unitPref.getValue());
		editor.putString("ord", ordPref.getValue());
		editor.putString("sort", sortPref.getValue());
		editor.putString("test_method", testMethodPref.getValue());
		editor.putString("measurement_method", measurementMethodPref.getValue());
		editor.putBoolean("shakeCbx", shakePref.isChecked());
		editor.putBoolean("sentStatisticsCbx", sentStatisticsPref.isChecked());
		editor.putBoolean("animationCbx", animationPref.isChecked());
		editor.putBoolean("showWifiWarningCbx", wifiWarningPref.isChecked());
		editor.putBoolean("optimize_data", optimizeDataPref.isChecked());
		editor.putBoolean("crowd_testing", crowdTestingPref.isChecked());
		editor.putString("skin", skinPref.getValue());
		editor.commit();
	}	
	
	/**
	 * Compares Main.modernSkin with the stored skin, where "1" means modern and is the default. It
	 * restarts only when they differ; for example, stored "0" while the modern skin is active
	 * flips the flag and restarts.
	 */
	private static class SkinReloader implements Runnable
	{
		private final WeakReference<PreferencesActivity> activityRef;
		
		protected SkinReloader(PreferencesActivity preferencesActivity)
		{
			activityRef = new WeakReference<PreferencesActivity>(preferencesActivity);
		}		

		@Override
		public void run()
		{
			if (activityRef != null)
			{
				final PreferencesActivity preferencesActivity = activityRef.get();
				if (preferencesActivity != null)
				{
					boolean old = Main.modernSkin;
					if (prefs != null)
						Main.modernSkin = prefs.getString("skin", "1").equals("1");
					if (old != Main.modernSkin)
					{
						restartApp();															
					}
				}
			}
		}
	}
	
	private static class WeakHandler extends Handler
	{	
		private final WeakReference<PreferencesActivity> activityRef;

		public WeakHandler(PreferencesActivity preferencesActivity) 
		{
			activityRef = new WeakReference<PreferencesActivity>(preferencesActivity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			if (activityRef != null)
			{
				final PreferencesActivity preferencesActivity = activityRef.get();
				if (preferencesActivity != null)
				{
				}
			}
		}		
	}
	
	/**
	 * Works only when the activity is hosted by a Main tab parent, because getParent is cast to
	 * Main.
	 */
	public void switchTab(int tab)
	{
	        Main parent = (Main)getParent();
	        parent.selectTab(tab);
	}
	
	/**
	 * Applies each style with force set to true, so its attributes override values the theme
	 * already has.
	 */
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first)
	{
	        theme.applyStyle(resid, true);
    }

	
	/**
	 * Treats Main.tabHistory as a stack: it drops the current tab, reads the one below it and
	 * removes that too before switching to it. For example, [0,2,1] becomes [0] and switchTab(2)
	 * is called. With one entry or none, back does nothing.
	 */
	@Override
	public void onBackPressed()
	{		
		if (Main.tabHistory != null && Main.tabHistory.size() > 1)
		{		  	    			
	    	Main.tabHistory.remove(Main.tabHistory.size()-1);
	    		
	    	int activeTab = Main.tabHistory.get(Main.tabHistory.size()-1);
	    	Main.tabHistory.remove(Main.tabHistory.size()-1);
				
	    	switchTab(activeTab);
		}
	}	
		
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The theme and preference XML are chosen by skin before the content view is set. Every
        // findPreference call below depends on the XML loaded here.
        if (Main.modernSkin)
        {
        	setTheme(R.style.SpeedTestSettingsTheme);        
            addPreferencesFromResource(R.xml.preferences);
            setContentView(R.layout.preferences_layout);
        }
        else
        {
        	setTheme(R.style.SpeedTestThemeClassic);        
            addPreferencesFromResource(R.xml.preferences_classic);
            setContentView(R.layout.preferences_layout_classic);         
        }
                
        // A cache colour hint of 0 keeps the list from drawing a solid colour behind its rows
        // while scrolling.
        getListView().setCacheColorHint(0);    
        
        if (Main.modernSkin)
        {
        	getListView().setBackgroundColor(Color.parseColor("#E6011D04"));
        	getListView().setDivider(null);
        }
        
        getListView().setSelector(R.drawable.list_selector);
        
        // Must run before loadPreferences, which reads prefs. findPreference returns null for any
        // key that the loaded XML lacks.
        prefs = getSharedPreferences("myPrefs", Activity.MODE_PRIVATE); 
        unitPref = (ListPreference)findPreference("unit");
        ordPref = (ListPreference)findPreference("ord");
        sortPref = (ListPreference)findPreference("sort");
        testMethodPref = (ListPreference)findPreference("test_method");
        measurementMethodPref = (ListPreference)findPreference("measurement_method");
    	sentStatisticsPref = (CheckBoxPreference)findPreference("sentStatisticsCbx");
    	shakePref = (CheckBoxPreference)findPreference("shakeCbx");
    	animationPref = (CheckBoxPreference)findPreference("animationCbx");
    	wifiWarningPref = (CheckBoxPreference)findPreference("showWifiWarningCbx");
		optimizeDataPref = (CheckBoxPreference)findPreference("optimize_data");
		crowdTestingPref = (CheckBoxPreference)findPreference("crowd_testing");
		skinPref = (ListPreference)findPreference("skin");
		privacyPolicyPref = (Preference)findPreference("privacy_policy");
		loginPref = (Preference)findPreference("login_preference");
		generalCategory = (PreferenceCategory)findPreference("preferences_general_category");
        
		// If no app can open the link, ActivityNotFoundException is ignored. Returning false
		// leaves the default click handling in place.
		privacyPolicyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference pref) {
            	try
            	{
            		if (privacyPolicyPref.getKey().equals("privacy_policy"))
            		{
                		startActivity(new Intent(Intent.ACTION_VIEW, 
                				Uri.parse("https://privacy-policy.example/")));
            		}
            	}
            	catch(android.content.ActivityNotFoundException anfe)
        		{
        		}            	
                return false;
            }
        });
		
		// An empty stored login string means logged out, so the login dialog opens; any other
		// value opens the logout dialog.
		loginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			@Override
			public boolean onPreferenceClick(Preference pref)
			{
				String loginData = PrefsStore.getLoginPreference(PreferencesActivity.this);
				if (!TextUtils.isEmpty(loginData))
				{
					// uzytkownik jest zalogowany
					showLogoutDialog();					
				}
				else
				{
					// uzytkownik nie jest zalogowany
					showLoginDialog();
				}
				return false;
			}			
		});
        
        // Called before the listener is registered, so values written while filling the widgets do
        // not trigger onSharedPreferenceChanged. onResume keeps the same order after onPause has
        // unregistered the listener.
        loadPreferences();       
    	
    	getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    	
    	// Sends a screen view named "preferences", then clears the screen name so later hits from
    	// this tracker are not tagged with it.
    	SpeedTestApp application = (SpeedTestApp) getApplication();
    	Tracker tracker = application.getTracker(SpeedTestApp.TrackerType.APP_TRACKER);  
        tracker.setScreenName("preferences");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        tracker.setScreenName(null);
    }
    

	@Override
	protected void onDestroy()
	{		
		Main.releaseViews(this);
		super.onDestroy();
	}

	
	@Override
	protected void onPause()
	{
		Main.ready = true;
		
		// Each dialog is dismissed and nulled. A server test still running then skips its own
		// dismissal, and the next click on the server list no longer sees a test in progress.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();	
		progressDialog = null;
		
		if (loginDialog != null && loginDialog.isShowing())
			loginDialog.dismiss();	
		loginDialog = null;
		
		if (logoutDialog != null && logoutDialog.isShowing())
			logoutDialog.dismiss();	
		logoutDialog = null;
		
		super.onPause();
    	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume()
	{
        // The tab buttons live in the parent's layout, and any of them may be missing. Only when
        // all three are found is the settings button marked selected; the classic skin also sets
        // the text colours.
        Button startMenuBtn = (Button)getParent().findViewById(R.id.startMenuBtn);        
        Button wynikiMenuBtn = (Button)getParent().findViewById(R.id.wynikiMenuBtn);
        Button ustawieniaMenuBtn = (Button)getParent().findViewById(R.id.ustawieniaMenuBtn);                         
                                
        if (Main.modernSkin)
        {
        	if (startMenuBtn != null && wynikiMenuBtn != null && ustawieniaMenuBtn != null)
        	{
        		startMenuBtn.setSelected(false);
        		wynikiMenuBtn.setSelected(false);
        		ustawieniaMenuBtn.setSelected(true);
        	}
        }
        else
        {       	
			if (startMenuBtn != null && wynikiMenuBtn != null && ustawieniaMenuBtn != null)
			{
				startMenuBtn.setSelected(false);
				wynikiMenuBtn.setSelected(false);
				ustawieniaMenuBtn.setSelected(true);
				
				startMenuBtn.setTextColor(getResources().getColor(android.R.color.black));
				wynikiMenuBtn.setTextColor(getResources().getColor(android.R.color.black));
				ustawieniaMenuBtn.setTextColor(getResources().getColor(R.color.white_color));
			} 
        }        
				
		super.onResume();
		
		// Reloading on every resume picks up a Main.history that changed while the activity was
		// paused.
		loadPreferences();
		
    	getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}	
	
	
	
	/**
	 * Ignores which key changed: it saves all widgets, then refreshes every Main field from prefs.
	 * unit is parsed with Long.valueOf, so a non-numeric stored value throws
	 * NumberFormatException. Each change posts a new SkinReloader that runs 500 ms later.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		savePreferences();

		Main.testsServer = prefs.getString("tests_server", "-1");
		Main.shakeEnabled = prefs.getBoolean("shakeCbx", false);
		Main.unit = Long.valueOf(prefs.getString("unit", "1"));
		Main.order = prefs.getString("ord", "time");
		Main.sortOrder = prefs.getString("sort", "DESC");
		Main.testMethod = prefs.getString("test_method", "0");
		Main.measurementMethod = prefs.getString("measurement_method", "0");
		Main.sentStatistics = prefs.getBoolean("sentStatisticsCbx", true);
		Main.animationEnabled = prefs.getBoolean("animationCbx", true);
		Main.showWifiWarning = prefs.getBoolean("showWifiWarningCbx", true);
		Main.optimizeData = prefs.getBoolean("optimize_data", true);
		Main.crowdTesting = prefs.getBoolean("crowd_testing", true);
		
		SkinReloader skinReloader = new SkinReloader(this);
		handler.postDelayed(skinReloader, 500);
	}
		
	/**
	 * Expects "id;email". The title and summary change only when the part after ";" is non-empty,
	 * so "1234;E" gives a summary ending in ": E", while a value without ";" leaves the entry as
	 * it was.
	 */
	private void updateLoginState()
	{	
		String login = PrefsStore.getLoginPreference(this);
		if (!TextUtils.isEmpty(login))
		{
			// user zalogowany 
			String userId = "";
			String userEmail = "";
								
			String[] split = login.split(";");
			if (split.length > 0)
				userId = split[0];
			if (split.length > 1)
				userEmail = split[1];
				
			if (!TextUtils.isEmpty(userEmail))
			{
				// zmiana labelki i opisu jesli user jest zalogowany				
				if (loginPref != null)
				{
					if (Main.modernSkin)
						loginPref.setTitle(getResources().getString(R.string.after_login_txt));
					else
						loginPref.setTitle(getResources().getString(R.string.after_login_txt_lower_case));
													
					loginPref.setSummary(getResources().getString(R.string.after_login_description_txt) + ": " + userEmail);
				}
			}								
		}
		else
		{		
			// user niezalogowany
			if (loginPref != null)
			{
				if (Main.modernSkin)
					loginPref.setTitle(getResources().getString(R.string.login_txt));					 
				else
					loginPref.setTitle(getResources().getString(R.string.login_txt_lower_case));
				
				loginPref.setSummary(getResources().getString(R.string.login_description_txt));
			}		
		}			
	}
	
	/**
	 * Returns early if the dialog is already showing. Yes stores an empty string, which every
	 * later check reads as logged out, then refreshes the entry and confirms with a toast.
	 */
	private void showLogoutDialog()
	{
		// sprawdzenie czy dialog jest otwarty
		if (logoutDialog != null)
		{
			if (logoutDialog.isShowing())
				return;
		}		
			
		logoutDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
		logoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
		if (Main.modernSkin)
			logoutDialog.setContentView(R.layout.logout_confirmation_dialog);
		else
			logoutDialog.setContentView(R.layout.logout_confirmation_dialog_classic);				 						 
		logoutDialog.setCancelable(false);		
			
		Button yesBtn = (Button)logoutDialog.findViewById(R.id.logout_confirmation_dialog_yes_btn);
		Button noBtn = (Button)logoutDialog.findViewById(R.id.logout_confirmation_dialog_no_btn);
			
		noBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logoutDialog.dismiss();
			}
		});
		
		yesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrefsStore.setLoginPreference(PreferencesActivity.this, "");			
				updateLoginState();			
				showToast(getResources().getString(R.string.logout_success_txt));				 
				logoutDialog.dismiss();				 
			}
		});
				
		if (!isFinishing())
			logoutDialog.show();
	}
	
	/**
	 * Unlike the logout dialog, this one can be cancelled. Each tap on the login button starts its
	 * own LoginTask with the text as typed, and only a successful login closes the dialog.
	 */
	private void showLoginDialog()
	{
		// sprawdzenie czy dialog jest otwarty
		if (loginDialog != null)
		{
			if (loginDialog.isShowing())
				return;
		}		
			
		loginDialog = new Dialog(this, R.style.Theme_Dialog_Translucent);
		loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
		if (Main.modernSkin)
			loginDialog.setContentView(R.layout.login_dialog);
		else
			loginDialog.setContentView(R.layout.login_dialog_classic);				 						 
		loginDialog.setCancelable(true);		
			
		Button loginBtn = (Button)loginDialog.findViewById(R.id.login_dialog_login_btn);
		Button cancelBtn = (Button)loginDialog.findViewById(R.id.login_dialog_cancel_btn);
		final EditText email = (EditText)loginDialog.findViewById(R.id.login_dialog_email_edt);
		final EditText password = (EditText)loginDialog.findViewById(R.id.login_dialog_password_edt);
		TextView new_account_txt = (TextView)loginDialog.findViewById(R.id.login_dialog_new_account_txt);
			
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginTask loginTask = new LoginTask(PreferencesActivity.this, email.getText().toString(), password.getText().toString());
				loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);		
			}
		});
			
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginDialog.dismiss();
			}
		});		
		
		// The new-account label is underlined through HTML so that it looks like a link. A missing
		// browser is ignored, as with the privacy entry.
		new_account_txt.setText(Html.fromHtml("<u>"+getResources().getString(R.string.window_login_new_user_txt)+"</u>"));		
		new_account_txt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try
        		{
	        		startActivity(new Intent(Intent.ACTION_VIEW, 
	        				Uri.parse("http://www.netmeter.example/account")));						        					
        		}
        		catch(android.content.ActivityNotFoundException anfe)
        		{
        		}					
			}
		});			
			
		if (!isFinishing())
			loginDialog.show();
	}

}
