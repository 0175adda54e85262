/*
 * Displays mobile signal, WLAN signal or CPU load on a needle dial with three tab buttons, plus a
 * detail list for the active tab whose rows can be copied through a context menu. A Timer-driven
 * SignalUpdater ticks every 2000 ms from onResume until onPause. On its own thread it reads the
 * three values and sends single-key Bundles through postActionMessage, postTextMessage and
 * postAnimation to static Handlers, which apply them to the views on the thread that created them
 * in onCreate. The handlers outlive any one activity instance and are rebound to the newest one in
 * onCreate through weak references, so onCreate must run before any post call. The timer thread,
 * the background DataLoadTask and the handlers all share the fields activeTab, phoneNumber and
 * needleAngle and the static resumed flag.
 */
package app.speedtest.hecarim;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import pt.speedtest.ezreals.R;

/**
 * <b>SystemInfoActivity</b> shows mobile signal strength, WLAN signal strength
 * or CPU load on a dial, one tab each, and a detail list for the active tab.
 * A long press on the header image enables debug logging.
 */
public class SystemInfoActivity extends Activity {

	/**
	 * The four handlers are static, so one instance of each serves every SystemInfoActivity.
	 * onCreate creates each handler on first use and otherwise rebinds it with setActivity. The
	 * post methods dereference these fields directly, so calling them before the first onCreate
	 * throws a NullPointerException.
	 */
	private static AnimationHandler animationHandler;
	/**
	 * Receives the dial title and value strings posted by UpdateTask.
	 */
	private static TextHandler textHandler;

	/**
	 * Receives visibility changes for the clock, data and list panels, posted through
	 * setPanelsVisible.
	 */
	private static PanelHandler panelHandler;
	/**
	 * Receives every other command key: tab switches, image loads, the loading dialog and the
	 * detail-list population.
	 */
	private static ActionHandler actionHandler;

	/**
	 * At most one updater is kept. onResume replaces it with a new one and onPause cancels its
	 * timer and sets it back to null.
	 */
	private static SignalUpdater updater = null;

	/**
	 * Holds the string produced by DataLoadTask. onCreate sets it to "" and each navigate_tab sets
	 * it to "-". Both of those values make the next UpdateTask tick start a new fetch unless the
	 * system tab is active. The WLAN and mobile detail lists show it and compare it with the local
	 * IP.
	 */
	private String phoneNumber;

	/**
	 * A new Dialog is built for every "show" action and dismissed by "hide". onPause dismisses it
	 * and sets it to null, so a later "show" starts from scratch.
	 */
	Dialog progressDialog;

	/**
	 * 0, 1 and 2 select the mobile, WLAN and system tabs, matching the branches in UpdateTask and
	 * the More button. The value is written on the UI thread by ActionHandler and read on the
	 * timer thread.
	 */
	int activeTab = 0;

	/**
	 * The rotation in degrees where the last needle animation ended. Each new RotateAnimation
	 * starts from here, so the needle turns from its previous reading rather than from zero.
	 */
	float needleAngle = -90f;

	/**
	 * Static and shared by all instances. When false, UpdateTask cancels its own timer and
	 * AnimationHandler starts no animation.
	 */
	static boolean resumed;

	/**
	 * Captured in onCreateContextMenu from the pressed list row and read when the copy menu item
	 * is chosen.
	 */
	private String selectedTitle;
	private String selectedValue;

	@Override
	public void onBackPressed() {
		// A GONE clock panel means setPanelsVisible(true) has switched to the detail list. In that
		// case back returns to the dial instead of leaving the activity. If the panel is missing
		// from the layout, back simply finishes.
		RelativeLayout panel = (RelativeLayout) findViewById(R.id.system_info_clock_panel);
		if (panel != null) {
			if (panel.getVisibility() == View.GONE) {
				setPanelsVisible(false);
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	/**
	 * Periodically collects the data to be displayed using a <a
	 * href="http://developer
	 * .android.com/reference/java/util/Timer.html">Timer</a> and updates the UI
	 * accordingly.
	 */
	@SuppressLint("NewApi")
	private static class SignalUpdater {
		/**
		 * Runs UpdateTask at a fixed rate on its own thread. It is cancelled by onPause or by the
		 * task itself once the activity is gone or no longer resumed.
		 */
		Timer timer;
		WifiManager wifiManager;
		/**
		 * A weak reference, so a pending timer does not keep a destroyed activity in memory. run()
		 * stops the timer once get() returns null.
		 */
		private final WeakReference<SystemInfoActivity> activityRef;

		/**
		 * delay and period are in milliseconds and are passed straight to scheduleAtFixedRate.
		 * onResume uses 0 and 2000, so the first tick can start at once.
		 */
		public SignalUpdater(int delay, int period, SystemInfoActivity activity) {
			activityRef = new WeakReference<SystemInfoActivity>(activity);
			timer = new Timer();
			timer.scheduleAtFixedRate(new UpdateTask(), delay, period);
			if (activity != null) {
				wifiManager = (WifiManager) activity
						.getApplicationContext().getSystemService(
								Context.WIFI_SERVICE);
			}
		}

		/**
		 * Each tick reads three values, posts the three tab-icon levels, may force a tab switch to
		 * match the current connection, then posts the dial angle and text for activeTab. It
		 * finishes by hiding the loading dialog, or by cancelling the timer if the activity is no
		 * longer resumed.
		 */
		private class UpdateTask extends TimerTask {
			@Override
			public void run() {
				if (activityRef != null) {
					SystemInfoActivity activity = activityRef.get();
					if (activity != null) {
						// -1 marks a value that could not be read this tick. Each branch below
						// turns it into a hidden needle and a "-" text.
						int mobileRssiPercent = -1;
						int wifiRssiPercent = -1;
						int systemRssiPercent = -1;

						int mobileRssi = -1;
						int mobileAsu = -1;
						int wifiRssi = -1;

						// The mobile tab-icon level, kept within 0 to 5 to match the six
						// mobileSignalImg branches in ActionHandler.
						int mobileIconRssi = 0;

						// A missing or failed value is fetched again on every tick. Several
						// DataLoadTasks can therefore be started in a row while a fetch keeps
						// failing. The system tab skips the fetch because its detail list does not
						// show phoneNumber.
						if (TextUtils.isEmpty(activity.phoneNumber)
								|| activity.phoneNumber.equals("-")) {
							if (activity.activeTab != 2) {
								new DataLoadTask(activity)
										.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}

						// getCpuUsage is scaled to a rounded percentage. For example, 0.374
						// becomes 37.
						systemRssiPercent = Math.round(DeviceInfo
								.getCpuUsage() * 100);

						// Wifi RSSI
						if (wifiManager != null && wifiManager.isWifiEnabled()) {
							WifiInfo wifiInfo = wifiManager.getConnectionInfo();
							if (wifiInfo != null) {
								wifiRssiPercent = DeviceInfo.getWifiRssi(
										activity, wifiInfo, 1, null);
								wifiRssi = DeviceInfo.getWifiRssi(activity,
										wifiInfo, 0, null);
							}
						}

						// GSM RSSI
						if (Main.signalListener != null) {
							mobileRssi = Main.signalListener.dbm;
							mobileAsu = Main.signalListener.signalLevel;
							// The ASU level is converted to the percentage used by the dial and by
							// the level-5 promotion below.
							mobileRssiPercent = DeviceInfo.toSignalPercent(
									mobileAsu,
									SpeedTestApp.getAppContext());

							// gsmSignal is clamped to 0 to 5. For example, -1 gives 0 and 7 gives
							// 5. A level of 4 is promoted to 5 when the percentage is at least 40,
							// so 4 with 45 % shows 5, while 4 with 30 % stays 4.
							if (Main.signalListener.gsmSignal < 0) {
								mobileIconRssi = 0;
							}
							if (Main.signalListener.gsmSignal > 5) {
								mobileIconRssi = 5;
							}
							if (Main.signalListener.gsmSignal >= 0
									&& Main.signalListener.gsmSignal <= 5) {
								mobileIconRssi = Main.signalListener.gsmSignal;

								if (Main.signalListener.gsmSignal == 4
										&& mobileRssiPercent >= 40) {
									mobileIconRssi = 5;
								}
							}
						}

						// Wifi icon
						int wifiRssiStatus = 0;
						// Maps the WLAN percentage to icon levels 0 to 3. For example, 30 gives 1,
						// 65 gives 2 and 85 gives 3, while a missing reading (-1) gives 0.
						if (wifiRssiPercent < 0) {
							wifiRssiStatus = 0;
						} else if (wifiRssiPercent < 50) {
							wifiRssiStatus = 1;
						} else if (wifiRssiPercent < 80) {
							wifiRssiStatus = 2;
						} else {
							wifiRssiStatus = 3;
						}

						// CPU load icon
						int systemRssiStatus = 0;
						// CPU load is inverted, so a lighter load shows a higher icon level. For
						// example, 12 % gives 3, 37 % gives 2 and 75 % gives 1. Only a negative
						// reading gives 0, which ActionHandler uses to disable the system tab
						// button.
						if (systemRssiPercent < 0) {
							systemRssiStatus = 0;
						} else if (systemRssiPercent < 20) {
							systemRssiStatus = 3;
						} else if (systemRssiPercent < 50) {
							systemRssiStatus = 2;
						} else {
							systemRssiStatus = 1;
						}

						if (ConnectivityChecker.isConnected(SpeedTestApp
								.getAppContext())) {
							// Network types 3 and 2 are handled as a mobile connection and any
							// other connected type as WLAN. The inactive connection's icon is
							// posted as 0, which gives its tab button tag 0, so tapping that tab
							// shows a toast instead of switching.
							int connType = ConnectivityChecker
									.getNetworkType(SpeedTestApp
											.getAppContext());

							if (connType == 3 || connType == 2) {
								// Mobile connected
								activity.postActionMessage("mobileSignalImg",
										String.valueOf(mobileIconRssi));
								activity.postActionMessage("wlanSignalImg",
										String.valueOf(0));
								activity.postActionMessage("systemSignalImg",
										String.valueOf(systemRssiStatus));

								// If the WLAN tab is open while the connection is mobile, the view
								// moves to the mobile tab. The switch happens later on the UI
								// thread, so the rest of this tick still renders with activeTab 1.
								if (activity.activeTab == 1) {
									activity.postActionMessage(
											"navigate_tab", "mobile");
								}
							} else {
								// WLAN connected
								activity.postActionMessage("mobileSignalImg",
										String.valueOf(0));
								activity.postActionMessage("wlanSignalImg",
										String.valueOf(wifiRssiStatus));
								activity.postActionMessage("systemSignalImg",
										String.valueOf(systemRssiStatus));

								// The mirror case: the mobile tab is open while WLAN is the
								// connection, so the view moves to the WLAN tab.
								if (activity.activeTab == 0) {
									activity.postActionMessage(
											"navigate_tab", "wlan");
								}
							}
						} else {
							// None connected
							activity.postActionMessage("mobileSignalImg",
									String.valueOf(0));
							activity.postActionMessage("wlanSignalImg",
									String.valueOf(0));
							activity.postActionMessage("systemSignalImg",
									String.valueOf(systemRssiStatus));

							// With no connection only CPU load is meaningful, so any other tab is
							// switched to the system tab.
							if (activity.activeTab != 2) {
								activity.postActionMessage("navigate_tab",
										"system");
							}
						}

						// Each tab branch follows the same pattern. A valid reading reloads the
						// needle image and animates to the angle from the mapping that matches the
						// skin. A missing reading stops the animation and swaps the needle for its
						// "hide" image.
						if (activity.activeTab == 0) {
							// Mobile tab

							if (mobileRssiPercent >= 0) {
								activity.postActionMessage(
										"system_info_needle_img", "load");
								if (Main.modernSkin) {
									activity.postAnimation("animation",
											toNeedleAngle(mobileRssiPercent
													* 1.0d));
								} else {
									activity
											.postAnimation(
													"animation",
													classicNeedleAngle(mobileRssiPercent
															* 1.0d));
								}
							} else {
								// A negative angle is the stop signal that AnimationHandler checks
								// for.
								activity.postAnimation("animation", -1);
								activity.postActionMessage(
										"system_info_needle_img", "hide");
							}

							activity
									.postTextMessage(
											"system_info_data_title",
											activity
													.getResources()
													.getString(
															R.string.silaSygnaluTxt));
							// Both values must be present. For example, -85 dBm at level 14
							// displays "-85 dBm (14 ASU)". Otherwise the text shows "-".
							if (mobileRssi != -1 && mobileAsu != -1) {
								activity.postTextMessage(
										"system_info_data_txt", mobileRssi
												+ " dBm (" + mobileAsu
												+ " ASU)");
							} else {
								activity.postTextMessage(
										"system_info_data_txt", "-");
							}
						} else if (activity.activeTab == 1) {
							// WLAN tab

							if (wifiRssiPercent >= 0) {
								activity.postActionMessage(
										"system_info_needle_img", "load");
								if (Main.modernSkin) {
									activity
											.postAnimation(
													"animation",
													toNeedleAngle(wifiRssiPercent * 1.0d));
								} else {
									activity
											.postAnimation(
													"animation",
													classicNeedleAngle(wifiRssiPercent * 1.0d));
								}
							} else {
								activity.postAnimation("animation", -1);
								activity.postActionMessage(
										"system_info_needle_img", "hide");
							}

							activity
									.postTextMessage(
											"system_info_data_title",
											activity
													.getResources()
													.getString(
															R.string.silaSygnaluTxt));
							// For example, -60 displays "-60 dBm".
							if (wifiRssi != -1) {
								activity.postTextMessage(
										"system_info_data_txt", wifiRssi
												+ " dBm");
							} else {
								activity.postTextMessage(
										"system_info_data_txt", "-");
							}
						} else if (activity.activeTab == 2) {
							// System tab

							if (systemRssiPercent >= 0) {
								activity.postActionMessage(
										"system_info_needle_img", "load");
								if (Main.modernSkin) {
									activity
											.postAnimation(
													"animation",
													toNeedleAngle(systemRssiPercent * 1.0d));
								} else {
									activity
											.postAnimation(
													"animation",
													classicNeedleAngle(systemRssiPercent * 1.0d));
								}
							} else {
								activity.postAnimation("animation", -1);
								activity.postActionMessage(
										"system_info_needle_img", "hide");
							}

							activity
									.postTextMessage(
											"system_info_data_title",
											activity
													.getResources()
													.getString(
															R.string.obciazenieProcesoraTxt));
							// For example, 37 displays "37%".
							if (systemRssiPercent != -1) {
								activity.postTextMessage(
										"system_info_data_txt",
										systemRssiPercent + "%");
							} else {
								activity.postTextMessage(
										"system_info_data_txt", "-");
							}
						}

						// While resumed, every tick hides the loading dialog that a navigate_tab
						// message showed. That dialog therefore stays up for at most about one
						// period. A tick that runs after onPause has set resumed to false cancels
						// the timer instead.
						if (resumed) {
							// hide the loading dialog once data has been posted
							activity.postActionMessage("dataLoadingDialog",
									"hide");
						} else {
							timer.cancel();
							return;
						}
					} else {
						// The activity has been garbage-collected, so nothing is left to update.
						timer.cancel();
						return;
					}
				} else {
					timer.cancel();
					return;
				}
			}
		}
	}

	/**
	 * Background task that loads the value kept in phoneNumber; it is set to
	 * "-" when there is no connection or the request fails.
	 */
	private static class DataLoadTask extends AsyncTask<Void, Void, Void> {
		private final WeakReference<SystemInfoActivity> activityRef;

		/**
		 * Keeps only a weak reference, so a slow request does not hold the activity in memory.
		 */
		private DataLoadTask(SystemInfoActivity activity) {
			this.activityRef = new WeakReference<SystemInfoActivity>(activity);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (activityRef != null) {
				SystemInfoActivity activity = activityRef.get();
				if (activity != null) {
					String phoneNumber = "";
					if (ConnectivityChecker.isConnected(SpeedTestApp
							.getAppContext())) {
						phoneNumber = SpeedTestApi
								.fetchPublicIp(SpeedTestApi.androidApiUrl);
					} else {
						phoneNumber = null;
					}
					if (TextUtils.isEmpty(phoneNumber)
							|| phoneNumber.equals("error")) {
						phoneNumber = "-";
					}
					activity.phoneNumber = phoneNumber;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}
	}

	/**
	 * Posts an animation message to <b>SystemInfoActivity</b> through
	 * AnimationHandler.
	 * <p>
	 * Animation identifier:<br>
	 * <ul>
	 * <li><b>animation</b> - <i>needle angle expected, a negative value stops
	 * the animation</i></li>
	 * </ul>
	 * 
	 * @param valueName
	 *            message key
	 * @param value
	 *            needle angle to be displayed
	 */
	public void postAnimation(String valueName, double value) {
		// Send a message to be handled in another, UI thread
		Message message = animationHandler.obtainMessage();
		// AnimationHandler reads only the "animation" key and defaults to 0. Any other valueName
		// therefore moves the needle to -120°, the angle for a reading of 0.
		Bundle bundle = new Bundle();
		bundle.putDouble(valueName, value);
		message.setData(bundle);
		animationHandler.sendMessage(message);
	}

	/**
	 * Posts a panel message to <b>SystemInfoActivity</b> through PanelHandler.
	 * <p>
	 * Panel identifiers:<br>
	 * <ul>
	 * <li><b>system_info_clock_panel</b></li>
	 * <li><b>system_info_data_panel</b></li>
	 * <li><b>system_info_list_view_layout</b></li>
	 * </ul>
	 * 
	 * @param panelName
	 *            panel identifier
	 * @param panelValue
	 *            visibility constant as a string
	 */
	public void postPanelMessage(String panelName, String panelValue) {
		// Send a message to be handled in another, UI thread
		Message message = panelHandler.obtainMessage();
		// panelValue must be a decimal int string, because PanelHandler parses it with
		// Integer.valueOf. A non-numeric value throws NumberFormatException on the UI thread.
		Bundle b = new Bundle();
		b.putString(panelName, panelValue);
		message.setData(b);
		panelHandler.sendMessage(message);
	}

	/**
	 * true shows the detail list and hides the clock and data panels, and false does the reverse.
	 * The change is applied later, when PanelHandler processes the three queued messages.
	 */
	private void setPanelsVisible(boolean visible) {
		if (visible) {
			postPanelMessage("system_info_clock_panel",
					String.valueOf(View.GONE));
			postPanelMessage("system_info_data_panel",
					String.valueOf(View.GONE));
			postPanelMessage("system_info_list_view_layout",
					String.valueOf(View.VISIBLE));
		} else {
			postPanelMessage("system_info_clock_panel",
					String.valueOf(View.VISIBLE));
			postPanelMessage("system_info_data_panel",
					String.valueOf(View.VISIBLE));
			postPanelMessage("system_info_list_view_layout",
					String.valueOf(View.GONE));
		}
	}

	/**
	 * Posts a text message to <b>SystemInfoActivity</b> through TextHandler.
	 * <p>
	 * TextView identifiers:<br>
	 * <ul>
	 * <li><b>system_info_data_title</b> - the text displayed by the TextView</li>
	 * <li><b>system_info_data_txt</b> - the text displayed by the TextView</li>
	 * </ul>
	 * 
	 * @param key
	 *            TextView identifier
	 * @param value
	 *            text to display
	 */
	public void postTextMessage(String key, String value) {
		// Send a message to be handled in another, UI thread
		Message message = textHandler.obtainMessage();
		// TextHandler acts only on the keys system_info_data_title and system_info_data_txt. An
		// empty or null value is ignored, so the text already on screen stays.
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		message.setData(bundle);
		textHandler.sendMessage(message);
	}

	/**
	 * Posts an action message to <b>SystemInfoActivity</b> through
	 * ActionHandler.
	 * <p>
	 * Action identifiers include:<br>
	 * <ul>
	 * <li><b>systemInfoBg</b> - the background image</li>
	 * <li><b>system_info_clock_img_mobile/wlan/system</b> - clock dial
	 * background</li>
	 * <li><b>system_info_needle_img</b> - the needle image</li>
	 * </ul>
	 * 
	 * @param key
	 *            action identifier
	 * @param value
	 *            action argument
	 */
	public void postActionMessage(String key, String value) {
		// Send a message to be handled in another, UI thread
		Message message = actionHandler.obtainMessage();
		// ActionHandler tests the bundle against every command key it knows. A key it does not
		// know, or a value it has no branch for, does nothing.
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		message.setData(bundle);
		actionHandler.sendMessage(message);
	}

	/**
	 * A <a href="http://developer
	 * .android.com/reference/android/os/Handler.html">Handler</a> designed to
	 * rotate the needle on the clock dial.
	 * <p>
	 * <b>AnimationHandler</b> is triggered by
	 * <b>SystemInfoActivity.postAnimation()</b>
	 */
	private static class AnimationHandler extends Handler {
		/**
		 * The handler is static and reused by later activity instances, so it holds the current
		 * one weakly and setActivity replaces it.
		 */
		private WeakReference<SystemInfoActivity> activityRef;

		public AnimationHandler(SystemInfoActivity activity) {
			this.activityRef = new WeakReference<SystemInfoActivity>(activity);
		}

		/**
		 * The old reference is cleared before being replaced, so later messages only ever reach
		 * the newest activity.
		 */
		public void setActivity(SystemInfoActivity activity) {
			this.activityRef.clear();
			this.activityRef = new WeakReference<SystemInfoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (activityRef != null) {
				SystemInfoActivity activity = activityRef.get();
				if (activity != null) {
					Bundle bundle = msg.getData();
					// A message that carries no "animation" key yields 0 here.
					double position = bundle.getDouble("animation", 0);

					ImageView needle = (ImageView) activity
							.findViewById(R.id.system_info_needle_img);
					if (needle != null) {
						if (position < 0.0d) {
							needle.clearAnimation();
						} else if (Main.animationEnabled) {
							// Spin the needle from the last angle to the new one

							// original values = 0.5f
							RotateAnimation rotateAnimation = new RotateAnimation(
									activity.needleAngle, (float) (position - 120),
									Animation.RELATIVE_TO_SELF, 0.5f,
									Animation.RELATIVE_TO_SELF, 0.5f);

							// The needle rotates from the last target to position - 120. The dial
							// angle range of 0 to 238 therefore becomes -120° to 118°. For
							// example, toNeedleAngle(55) = 124.65 gives a target of 4.65°. Each
							// skin has its own pivot, given as fractions of the needle image's own
							// width and height.
							Animation a;
							if (Main.modernSkin) {
								a = new RotateAnimation(
										activity.needleAngle, (float) (position - 120),
										Animation.RELATIVE_TO_SELF,
										0.49583334f,
										Animation.RELATIVE_TO_SELF, 0.5f);
							} else {
								a = new RotateAnimation(
										activity.needleAngle, (float) (position - 120),
										Animation.RELATIVE_TO_SELF,
										0.50208336f,
										Animation.RELATIVE_TO_SELF,
										0.49166667f);
							}

							// Set last angle to current
							activity.needleAngle = (float) (position - 120);

							// 1000 ms fits inside the 2000 ms tick period, so each swing ends
							// before the next one starts. setFillAfter keeps the needle at the end
							// angle rather than snapping back.
							a.setDuration(1000);
							a.setFillAfter(true);
							a.setFillEnabled(true);

							// Only animate while the activity is resumed
							if (a != null && needle != null && resumed) {
								// needleAngle has already been updated. If the animation is
								// skipped because the activity is paused, the next one still
								// starts from this target.
								needle.startAnimation(a);
							}
						} else {
							// Put the needle straight at the new angle

							// original values = 0.5f
							RotateAnimation rotateAnimation = new RotateAnimation(
									(float) (position - 120), (float) (position - 120),
									Animation.RELATIVE_TO_SELF, 0.5f,
									Animation.RELATIVE_TO_SELF, 0.5f);

							// From and to angles are equal, so the needle is placed at the target
							// with no visible swing when animations are disabled.
							Animation a;
							if (Main.modernSkin) {
								a = new RotateAnimation(
										(float) (position - 120), (float) (position - 120),
										Animation.RELATIVE_TO_SELF,
										0.49583334f,
										Animation.RELATIVE_TO_SELF, 0.5f);
							} else {
								a = new RotateAnimation(
										(float) (position - 120), (float) (position - 120),
										Animation.RELATIVE_TO_SELF,
										0.50208336f,
										Animation.RELATIVE_TO_SELF,
										0.49166667f);
							}

							a.setDuration(1000);
							a.setFillAfter(true);
							a.setFillEnabled(true);

							// Only animate while the activity is resumed
							if (a != null && needle != null && resumed) {
								// The same resumed check as the animated branch applies.
								needle.startAnimation(a);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * This particular <a
	 * href="http://developer.android.com/reference/android
	 * /os/Handler.html">Handler</a> manages the data title and data text
	 * TextViews inside <b>SystemInfoActivity</b>.
	 */
	private static class TextHandler extends Handler {
		/**
		 * Holds the current activity weakly and is rebound by setActivity for the same reasons as
		 * AnimationHandler.
		 */
		private WeakReference<SystemInfoActivity> activityRef;

		public TextHandler(SystemInfoActivity activity) {
			this.activityRef = new WeakReference<SystemInfoActivity>(activity);
		}

		public void setActivity(SystemInfoActivity activity) {
			this.activityRef.clear();
			this.activityRef = new WeakReference<SystemInfoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (activityRef != null) {
				SystemInfoActivity activity = activityRef.get();
				if (activity != null) {
					Bundle bundle = msg.getData();

					// Each post carries only one key, so normally only one of these two blocks
					// runs per message.
					String title = bundle.getString("system_info_data_title");
					if (title != null && title.length() > 0) {
						TextView titleView = (TextView) activity
								.findViewById(R.id.system_info_data_title);
						if (titleView != null) {
							titleView.setText(title);
						}
					}
					String value = bundle.getString("system_info_data_txt");
					if (value != null && value.length() > 0) {
						TextView valueView = (TextView) activity
								.findViewById(R.id.system_info_data_txt);
						if (valueView != null) {
							valueView.setText(value);
						}
					}
				}
			}
		}
	}

	/**
	 * This particular <a
	 * href="http://developer.android.com/reference/android
	 * /os/Handler.html">Handler</a> switches tabs, loads images, shows and
	 * hides the loading dialog and fills the detail list of
	 * <b>SystemInfoActivity</b>.
	 */
	@SuppressLint("NewApi")
	private static class ActionHandler extends Handler {
		/**
		 * Holds the current activity weakly and is rebound by setActivity for the same reasons as
		 * the other handlers.
		 */
		private WeakReference<SystemInfoActivity> activityRef;

		public ActionHandler(SystemInfoActivity activity) {
			this.activityRef = new WeakReference<SystemInfoActivity>(activity);
		}

		public void setActivity(SystemInfoActivity activity) {
			this.activityRef.clear();
			this.activityRef = new WeakReference<SystemInfoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (activityRef != null) {
				SystemInfoActivity activity = activityRef.get();
				if (activity != null) {
					// Every post carries one key, so at most one group of branches below acts on a
					// given message. Any messages posted from inside a branch are queued and run
					// after this one returns.
					Bundle bundle = msg.getData();

					// The background image is set here only for the classic skin. The modern root
					// background comes from onCreate. A failed load leaves the view unchanged.
					String backgroundCommand = bundle.getString("systemInfoBg");
					if (backgroundCommand != null && backgroundCommand.equals("load")) {
						ImageView iv = (ImageView) activity
								.findViewById(R.id.systemInfoBg);
						if (iv != null) {
							try {
								if (!Main.modernSkin) {
									ImageLoader.setImageFromCache(
											activity,
											"system_info_bg_classic.png",
											false, iv);
								}
							} catch (IOException e) {
							}
						}
					}

					// All three tab branches run the same sequence with a different index. They
					// switch back to the dial and reset phoneNumber to "-" so the next tick
					// refetches it. They then set activeTab, mark the tab button selected, and
					// queue the loading dialog, dial image and header. Last, they send an
					// analytics event whose category names the tab.
					String tabCommand = bundle.getString("navigate_tab");
					if (tabCommand != null && tabCommand.equals("mobile")) {
						ImageView mobileButton, wlanButton, systemButton;
						mobileButton = (ImageView) activity
								.findViewById(R.id.mobileImgAction);
						wlanButton = (ImageView) activity
								.findViewById(R.id.wlanImgAction);
						systemButton = (ImageView) activity
								.findViewById(R.id.systemImgAction);

						activity.setPanelsVisible(false);

						// "-" makes the next UpdateTask tick start a DataLoadTask, unless the new
						// tab is the system tab.
						activity.phoneNumber = "-";
						activity.activeTab = 0;

						if (mobileButton != null && wlanButton != null && systemButton != null) {
							mobileButton.setSelected(true);
							wlanButton.setSelected(false);
							systemButton.setSelected(false);
						}

						// The dialog stays up until the next tick posts "hide", which is at most
						// about 2000 ms later.
						activity.postActionMessage("dataLoadingDialog", "show");

						activity.postActionMessage("system_info_clock_img_mobile", "load");
						activity.postActionMessage("system_info_header_txt",
								"mobile");

						((SpeedTestApp) activity.getApplication())
								.getTracker(
										SpeedTestApp.TrackerType.APP_TRACKER)
								.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
										.setCategory("i_mobile").build());
					}
					// Same sequence as the mobile branch, for activeTab 1.
					if (tabCommand != null && tabCommand.equals("wlan")) {
						ImageView mobileButton, wlanButton, systemButton;
						mobileButton = (ImageView) activity
								.findViewById(R.id.mobileImgAction);
						wlanButton = (ImageView) activity
								.findViewById(R.id.wlanImgAction);
						systemButton = (ImageView) activity
								.findViewById(R.id.systemImgAction);

						activity.setPanelsVisible(false);

						activity.phoneNumber = "-";
						activity.activeTab = 1;

						if (mobileButton != null && wlanButton != null && systemButton != null) {
							mobileButton.setSelected(false);
							wlanButton.setSelected(true);
							systemButton.setSelected(false);
						}

						activity.postActionMessage("dataLoadingDialog", "show");

						activity.postActionMessage("system_info_clock_img_wlan", "load");
						activity.postActionMessage("system_info_header_txt",
								"wlan");

						((SpeedTestApp) activity.getApplication())
								.getTracker(
										SpeedTestApp.TrackerType.APP_TRACKER)
								.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
										.setCategory("i_wlan").build());
					}
					// Same sequence as the mobile branch, for activeTab 2. phoneNumber is still
					// reset even though this tab does not fetch it.
					if (tabCommand != null && tabCommand.equals("system")) {
						ImageView mobileButton, wlanButton, systemButton;
						mobileButton = (ImageView) activity
								.findViewById(R.id.mobileImgAction);
						wlanButton = (ImageView) activity
								.findViewById(R.id.wlanImgAction);
						systemButton = (ImageView) activity
								.findViewById(R.id.systemImgAction);

						activity.setPanelsVisible(false);

						activity.phoneNumber = "-";
						activity.activeTab = 2;

						if (mobileButton != null && wlanButton != null && systemButton != null) {
							mobileButton.setSelected(false);
							wlanButton.setSelected(false);
							systemButton.setSelected(true);
						}

						activity.postActionMessage("dataLoadingDialog", "show");

						activity.postActionMessage("system_info_clock_img_system", "load");
						activity.postActionMessage("system_info_header_txt",
								"system");

						((SpeedTestApp) activity.getApplication())
								.getTracker(
										SpeedTestApp.TrackerType.APP_TRACKER)
								.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
										.setCategory("i_system").build());
					}

					String loadingDialogCommand = bundle.getString("dataLoadingDialog");
					if (loadingDialogCommand != null && loadingDialogCommand.equals("show")) {
						// Any dialog still showing is dismissed first, so repeated tab switches
						// never stack dialogs.
						if (activity.progressDialog != null
								&& activity.progressDialog.isShowing()) {
							activity.progressDialog.dismiss();
						}

						activity.progressDialog = new Dialog(activity,
								R.style.Theme_Dialog_Translucent);
						activity.progressDialog
								.requestWindowFeature(Window.FEATURE_NO_TITLE);
						if (Main.modernSkin) {
							activity.progressDialog
									.setContentView(R.layout.progress_dialog);
						} else {
							activity.progressDialog
									.setContentView(R.layout.progress_dialog_classic);
						}
						// Not cancelable, so the user cannot dismiss it. Only a later "hide" or
						// onPause removes it.
						activity.progressDialog.setCancelable(false);

						TextView pt = (TextView) activity.progressDialog
								.findViewById(R.id.progressDialogTxt);
						pt.setText(activity.getResources().getString(
								R.string.ladowanieTxt));

						// Nothing is shown if the activity is already finishing.
						if (!activity.isFinishing()) {
							activity.progressDialog.show();
						}
					}
					if (loadingDialogCommand != null && loadingDialogCommand.equals("hide")) {
						if (activity.progressDialog != null
								&& activity.progressDialog.isShowing()) {
							activity.progressDialog.dismiss();
						}
					}

					// Builds the WLAN detail rows. Most rows are added only when their value is
					// non-empty, so the list length varies by device and state. If the WifiManager
					// is missing, the list is empty but the adapter and listeners are still
					// installed.
					String wifiDataCommand = bundle.getString("wifiData");
					if (wifiDataCommand != null && wifiDataCommand.equals("populate")) {
						final ListView lv = (ListView) activity
								.findViewById(R.id.system_info_list_view);
						if (lv != null) {

							ArrayList<SystemInfoItem> list = new ArrayList<SystemInfoItem>();
							WifiManager wifiManager = (WifiManager) activity
									.getApplicationContext()
									.getSystemService(Context.WIFI_SERVICE);

							if (wifiManager != null) {
								WifiInfo wifiInfo = wifiManager
										.getConnectionInfo();
								DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

								// The first row is always present and reads as connected or
								// disconnected according to DeviceInfo.isWifiEnabled.
								if (DeviceInfo.isWifiEnabled(activity,
										wifiManager)) {
									list.add(new SystemInfoItem(
											activity
													.getResources()
													.getString(
															R.string.systemInfoWlanName1),
											activity.getResources().getString(
													R.string.connectedTxt)));
								} else {
									list.add(new SystemInfoItem(
											activity
													.getResources()
													.getString(
															R.string.systemInfoWlanName1),
											activity.getResources().getString(
													R.string.disconnectedTxt)));
								}

								// Each DeviceInfo getter runs twice, once for the emptiness check
								// and once for the row value.
								if (!TextUtils.isEmpty(DeviceInfo
										.getLinkSpeedText(activity, wifiInfo))) {
									list.add(new SystemInfoItem(
											activity
													.getResources()
													.getString(
															R.string.systemInfoWlanName2),
											DeviceInfo.getLinkSpeedText(
													activity, wifiInfo)));
								}

								if (!TextUtils.isEmpty(DeviceInfo.getSsid(
										activity, wifiInfo))) {
									list.add(new SystemInfoItem(
											activity
													.getResources()
													.getString(
															R.string.systemInfoWlanName3),
											DeviceInfo.getSsid(activity,
													wifiInfo)));
								}

								if (!TextUtils.isEmpty(DeviceInfo.getBssid(
										activity, wifiInfo))) {
									list.add(new SystemInfoItem(
											activity
													.getResources()
													.getString(
															R.string.systemInfoWlanName4),
											DeviceInfo.getBssid(activity,
													wifiInfo)));
								}

								if (wifiManager.isWifiEnabled()) {
									List<ScanResult> scanResults = wifiManager
											.getScanResults();
									if (scanResults != null) {
										Iterator<ScanResult> it = scanResults
												.iterator();
										// Find the scan result of the connected access point
										ScanResult sr = null;
										// Takes the first scan result whose BSSID equals the
										// connected one. If wifiInfo reports no BSSID, nothing
										// matches.
										while (it.hasNext()) {
											ScanResult next = it.next();
											if (next.BSSID.equals((wifiInfo
													.getBSSID()))) {
												sr = next;
												break;
											}

										}
										// Without a matching scan result, the capabilities,
										// frequency and channel rows are left out.
										if (sr != null) {
											if (!TextUtils
													.isEmpty(sr.capabilities)) {
												list.add(new SystemInfoItem(
														activity
																.getResources()
																.getString(
																		R.string.systemInfoWlanName5),
														sr.capabilities));
											}

											// For example, a frequency of 2437 displays "2437
											// MHz", and the next row shows the channel that
											// DeviceInfo.getWifiChannel derives from it.
											list.add(new SystemInfoItem(
													activity
															.getResources()
															.getString(
																	R.string.systemInfoWlanName6),
													sr.frequency + " MHz"));
											list.add(new SystemInfoItem(
													activity
															.getResources()
															.getString(
																	R.string.systemInfoWlanName7),
													String.valueOf(
															DeviceInfo.getWifiChannel(sr.frequency))));
										}
									}
								}

								if (!TextUtils.isEmpty(DeviceInfo
										.getMacAddress(activity, wifiInfo))) {
									list.add(new SystemInfoItem(
											activity
													.getResources()
													.getString(
															R.string.systemInfoWlanName8),
											DeviceInfo.getMacAddress(activity,
													wifiInfo)));
								}

								String localIp = DeviceInfo
										.getLocalIpAddress(null);

								if (!TextUtils.isEmpty(localIp)) {
									list.add(new SystemInfoItem(
											activity
													.getResources()
													.getString(
															R.string.systemInfoWlanName9),
											localIp));
								}

								// This row appears even when the value is "-", as long as it is
								// non-empty.
								if (!TextUtils.isEmpty(activity.phoneNumber)) {
									list.add(new SystemInfoItem(
											activity
													.getResources()
													.getString(
															R.string.systemInfoWlanName10),
											activity.phoneNumber));
								}

								// The comparison row appears only when both addresses are known
								// and phoneNumber is not "-". Equal values show nieTxt and
								// different values show takTxt.
								if (!TextUtils.isEmpty(localIp)
										&& !TextUtils
												.isEmpty(activity.phoneNumber)
										&& !activity.phoneNumber.equals("-")) {
									if (localIp.equals(activity.phoneNumber)) {
										list.add(new SystemInfoItem(
												activity
														.getResources()
														.getString(
																R.string.systemInfoWlanName11),
												activity.getResources()
														.getString(
																R.string.nieTxt)));
									} else {
										list.add(new SystemInfoItem(
												activity
														.getResources()
														.getString(
																R.string.systemInfoWlanName11),
												activity.getResources()
														.getString(
																R.string.takTxt)));
									}
								}

								if (!TextUtils
										.isEmpty(DeviceInfo.getGateway(
												activity, dhcpInfo))) {
									list.add(new SystemInfoItem(
											activity
													.getResources()
													.getString(
															R.string.systemInfoWlanName12),
											DeviceInfo.getGateway(activity,
													dhcpInfo)));
								}

								if (!TextUtils.isEmpty(DeviceInfo.getDns1(
										activity, dhcpInfo))) {
									list.add(new SystemInfoItem(
											activity
													.getResources()
													.getString(
															R.string.systemInfoWlanName13),
											DeviceInfo.getDns1(activity,
													dhcpInfo)));
								}

								if (!TextUtils.isEmpty(DeviceInfo.getDns2(
										activity, dhcpInfo))) {
									list.add(new SystemInfoItem(
											activity
													.getResources()
													.getString(
															R.string.systemInfoWlanName14),
											DeviceInfo.getDns2(activity,
													dhcpInfo)));
								}
							}

							// The adapter uses the application context. Tapping a row opens the
							// same context menu as a long press, because the click listener calls
							// showContextMenuForChild on the registered list.
							lv.setAdapter(new SystemInfoListAdapter(
									SpeedTestApp.getAppContext(),
									R.layout.system_info_list_item, list));
							activity.registerForContextMenu(lv);

							lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									lv.showContextMenuForChild(view);
								}
							});

							((SpeedTestApp) activity.getApplication())
									.getTracker(
											SpeedTestApp.TrackerType.APP_TRACKER)
									.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
											.setCategory("i_wlan_more")
											.build());
						}
					}

					// Builds the mobile detail rows the same way: rows are added only when
					// non-empty, except the roaming row.
					String mobileDataCommand = bundle.getString("mobileData");
					if (mobileDataCommand != null && mobileDataCommand.equals("populate")) {
						final ListView lv = (ListView) activity
								.findViewById(R.id.system_info_list_view);
						if (lv != null) {

							ArrayList<SystemInfoItem> list = new ArrayList<SystemInfoItem>();

							if (!TextUtils.isEmpty(DeviceInfo
									.getDataStateText(activity))) {
								list.add(new SystemInfoItem(
										activity
												.getResources()
												.getString(
														R.string.systemInfoMobileName1),
										DeviceInfo.getDataStateText(activity)));
							}

							if (!TextUtils.isEmpty(DeviceInfo
									.getNetworkOperatorName(activity,
											null))) {
								list.add(new SystemInfoItem(
										activity
												.getResources()
												.getString(
														R.string.systemInfoMobileName2),
										DeviceInfo
												.getNetworkOperatorName(
														activity,
														null)));
							}

							if (!TextUtils.isEmpty(DeviceInfo
									.getSimOperatorName(activity,
											null))) {
								list.add(new SystemInfoItem(
										activity
												.getResources()
												.getString(
														R.string.systemInfoMobileName3),
										DeviceInfo
												.getSimOperatorName(
														activity,
														null)));
							}

							if (!TextUtils.isEmpty(ConnectivityChecker
									.getNetworkTypeName(activity))) {
								list.add(new SystemInfoItem(
										activity
												.getResources()
												.getString(
														R.string.systemInfoMobileName4),
										ConnectivityChecker
												.getNetworkTypeName(activity)));
							}

							// The roaming row is always added, showing takTxt when roaming and
							// nieTxt otherwise.
							if (DeviceInfo.isNetworkRoaming(activity)) {
								list.add(new SystemInfoItem(
										activity
												.getResources()
												.getString(
														R.string.systemInfoMobileName5),
										activity.getResources().getString(
												R.string.takTxt)));
							} else {
								list.add(new SystemInfoItem(
										activity
												.getResources()
												.getString(
														R.string.systemInfoMobileName5),
										activity.getResources().getString(
												R.string.nieTxt)));
							}

							if (!TextUtils.isEmpty(DeviceInfo
									.getCellLocationDetails(activity,
											null, -1, -1))) {

								list.add(new SystemInfoItem(
										activity
												.getResources()
												.getString(
														R.string.systemInfoMobileName6),
										DeviceInfo
												.getCellLocationDetails(
														activity,
														null,
														-1, -1)));
							}

							if (!TextUtils.isEmpty(DeviceInfo
									.getNetworkOperator(activity,
											null))) {
								list.add(new SystemInfoItem(
										activity
												.getResources()
												.getString(
														R.string.systemInfoMobileName7),
										DeviceInfo
												.getNetworkOperator(
														activity,
														null)));
							}

							if (!TextUtils.isEmpty(DeviceInfo
									.getSimOperatorCode(activity,
											null))) {
								list.add(new SystemInfoItem(
										activity
												.getResources()
												.getString(
														R.string.systemInfoMobileName8),
										DeviceInfo
												.getSimOperatorCode(activity,
														null)));
							}

							if (!TextUtils.isEmpty(DeviceInfo
									.getNetworkCountryIso(activity,
											null))) {
								list.add(new SystemInfoItem(
										activity
												.getResources()
												.getString(
														R.string.systemInfoMobileName9),
										DeviceInfo
												.getNetworkCountryIso(
														activity,
														null)));
							}

							// The local IP, phoneNumber and comparison rows follow the same rules
							// as in the WLAN list.
							String localIp = DeviceInfo
									.getLocalIpAddress(null);

							if (!TextUtils.isEmpty(localIp)) {
								list.add(new SystemInfoItem(
										activity
												.getResources()
												.getString(
														R.string.systemInfoMobileName10),
										localIp));
							}

							if (!TextUtils.isEmpty(activity.phoneNumber)) {
								list.add(new SystemInfoItem(
										activity
												.getResources()
												.getString(
														R.string.systemInfoMobileName11),
										activity.phoneNumber));
							}

							// Equal addresses show nieTxt and different ones show takTxt, checked
							// only when phoneNumber holds a fetched value.
							if (!TextUtils.isEmpty(localIp)
									&& !TextUtils
											.isEmpty(activity.phoneNumber)
									&& !activity.phoneNumber.equals("-")) {
								if (localIp.equals(activity.phoneNumber)) {
									list.add(new SystemInfoItem(
											activity
													.getResources()
													.getString(
															R.string.systemInfoMobileName12),
											activity.getResources()
													.getString(R.string.nieTxt)));
								} else {
									list.add(new SystemInfoItem(
											activity
													.getResources()
													.getString(
															R.string.systemInfoMobileName12),
											activity.getResources()
													.getString(R.string.takTxt)));
								}
							}

							lv.setAdapter(new SystemInfoListAdapter(
									SpeedTestApp.getAppContext(),
									R.layout.system_info_list_item, list));
							activity.registerForContextMenu(lv);

							lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {

									lv.showContextMenuForChild(view);
								}
							});

							((SpeedTestApp) activity.getApplication())
									.getTracker(
											SpeedTestApp.TrackerType.APP_TRACKER)
									.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
											.setCategory("i_mobile_more")
											.build());
						}
					}

					// Builds the system detail rows. The memory row needs API level 16 or higher.
					// The core count, screen width and screen height rows are always added, and
					// the rest only when non-empty.
					String systemDataCommand = bundle.getString("systemData");
					if (systemDataCommand != null && systemDataCommand.equals("populate")) {
						final ListView lv = (ListView) activity
								.findViewById(R.id.system_info_list_view);
						if (lv != null) {

							ArrayList<SystemInfoItem> list = new ArrayList<SystemInfoItem>();

							// ActivityManager.MemoryInfo.totalMem exists only from API level 16,
							// so older devices get no memory row.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								// memory info
								ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
								ActivityManager activityManager = (ActivityManager) activity
										.getSystemService(Context.ACTIVITY_SERVICE);
								activityManager.getMemoryInfo(mi);

								// Memory is reported in MiB. For example, totalMem = 3 GiB and
								// availMem = 1 GiB give 3072 and 1024, so occupied = 2048. ram =
								// round(2048 × 100 / 3072) = 67, which displays "2048 MB / 3072 MB
								// (67%)".
								long availableMegs = mi.availMem / 1048576L;
								long totalMemory = mi.totalMem / 1048576L;
								long occupiedMemory = totalMemory
										- availableMegs;
								long ram = Math.round(occupiedMemory * 100.0
										/ totalMemory);

								list.add(new SystemInfoItem(
										activity
												.getResources()
												.getString(
														R.string.systemInfoSystemName1),
										occupiedMemory + " MB / "
												+ totalMemory + " MB (" + ram
												+ "%)"));
							}

							// The string returned by putNonEmptyString is used as the row value,
							// and the row is skipped when that string is empty.
							if (!TextUtils.isEmpty(DeviceInfo
									.putNonEmptyString(Build.MANUFACTURER,
											null, null))) {
								list.add(new SystemInfoItem(
										activity
												.getResources()
												.getString(
														R.string.systemInfoSystemName2),
										DeviceInfo.putNonEmptyString(
												Build.MANUFACTURER, null, null)));
							}

							if (!TextUtils.isEmpty(DeviceInfo
									.getPhoneNumber(activity))) {
								list.add(new SystemInfoItem(
										activity
												.getResources()
												.getString(
														R.string.systemInfoSystemName3),
										DeviceInfo.getPhoneNumber(activity)));
							}

							if (!TextUtils.isEmpty(DeviceInfo
									.putNonEmptyString(Build.MODEL, null, null))) {
								list.add(new SystemInfoItem(
										activity
												.getResources()
												.getString(
														R.string.systemInfoSystemName4),
										DeviceInfo.putNonEmptyString(
												Build.MODEL, null, null)));
							}

							if (!TextUtils.isEmpty(DeviceInfo.getDeviceId(
									activity, null))) {
								list.add(new SystemInfoItem(
										activity
												.getResources()
												.getString(
														R.string.systemInfoSystemName5),
										DeviceInfo.getDeviceId(activity,
												null)));
							}

							if (!TextUtils.isEmpty(DeviceInfo
									.getSubscriberId(activity,
											null))) {
								list.add(new SystemInfoItem(
										activity
												.getResources()
												.getString(
														R.string.systemInfoSystemName6),
										DeviceInfo
												.getSubscriberId(activity,
														null)));
							}

							if (!TextUtils.isEmpty(DeviceInfo
									.putNonEmptyString(Build.VERSION.RELEASE,
											null, null))) {
								list.add(new SystemInfoItem(
										activity
												.getResources()
												.getString(
														R.string.systemInfoSystemName7),
										DeviceInfo.putNonEmptyString(
												Build.VERSION.RELEASE, null,
												null)));
							}

							if (!TextUtils.isEmpty(DeviceInfo
									.putNonEmptyString(Build.CPU_ABI, null,
											null))) {
								list.add(new SystemInfoItem(
										activity
												.getResources()
												.getString(
														R.string.systemInfoSystemName8),
										DeviceInfo.putNonEmptyString(
												Build.CPU_ABI, null, null)));
							}

							// The core count row is added unconditionally, whatever getCpuCount
							// returns.
							int numCores = DeviceInfo.getCpuCount();

							list.add(new SystemInfoItem(
									activity.getResources().getString(
											R.string.systemInfoSystemName9),
									String.valueOf(numCores)));

							// Each frequency string is parsed and divided by 1000. For example,
							// "1800000" shows as "1800 MHz". A single unparsable value throws
							// NumberFormatException and drops the whole row. The "<br>" tags
							// become line breaks when the adapter renders the row with
							// Html.fromHtml.
							try {

								list.add(new SystemInfoItem(
										activity
												.getResources()
												.getString(
														R.string.systemInfoSystemName10),
										"<br> Max: "
												+ Integer.parseInt(DeviceInfo
														.readMaxCpuFreq())
												/ 1000
												+ " MHz<br>"
												+ "Act: "
												+ Integer
														.parseInt(DeviceInfo
																.readCurrentCpuFreq())
												/ 1000
												+ " MHz<br>"
												+ "Min: "
												+ Integer.parseInt(DeviceInfo
														.readMinCpuFreq()) / 1000
												+ " MHz"));
							} catch (NumberFormatException e) {
							}

							// Width and height come from Main and are always shown in pixels.
							list.add(new SystemInfoItem(
									activity
											.getResources()
											.getString(
													R.string.systemInfoSystemName11),
									Main.screenWidth(activity) + " px"));

							list.add(new SystemInfoItem(
									activity
											.getResources()
											.getString(
													R.string.systemInfoSystemName12),
									Main.screenHeight(activity) + " px"));

							lv.setAdapter(new SystemInfoListAdapter(
									SpeedTestApp.getAppContext(),
									R.layout.system_info_list_item, list));
							activity.registerForContextMenu(lv);

							lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {

									lv.showContextMenuForChild(view);
								}
							});

							((SpeedTestApp) activity.getApplication())
									.getTracker(
											SpeedTestApp.TrackerType.APP_TRACKER)
									.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
											.setCategory("i_system_more")
											.build());
						}
					}

					// Each header is two HTML-styled parts separated by three spaces. The first
					// part is in the skin accent colour, #0088D2 for modern and #FE0000 for
					// classic. The second part is bold white.
					String headerCommand = bundle.getString("system_info_header_txt");
					if (headerCommand != null && headerCommand.equals("system")) {
						TextView tv = (TextView) activity
								.findViewById(R.id.system_info_header_txt);
						if (tv != null) {
							String color = "#FE0000";
							if (Main.modernSkin) {
								color = "#0088D2";
							}
							tv.setText(Html
									.fromHtml("<font color='"
											+ color
											+ "'>"
											+ activity
													.getResources()
													.getString(
															R.string.informacjeSystemoweTxt1)
											+ "   "
											+ "</font>"
											+ "<b><font color='#FFFFFF'>"
											+ activity
													.getResources()
													.getString(
															R.string.informacjeSystemoweTxt2)
											+ "</font></b>"));
						}
					}
					if (headerCommand != null && headerCommand.equals("mobile")) {
						TextView tv = (TextView) activity
								.findViewById(R.id.system_info_header_txt);
						if (tv != null) {
							String color = "#FE0000";
							if (Main.modernSkin) {
								color = "#0088D2";
							}
							tv.setText(Html
									.fromHtml("<font color='"
											+ color
											+ "'>"
											+ activity.getResources()
													.getString(
															R.string.sygnalMobilnyTxt1)
											+ "   "
											+ "</font>"
											+ "<b><font color='#FFFFFF'>"
											+ activity.getResources()
													.getString(
															R.string.sygnalMobilnyTxt2)
											+ "</font></b>"));
						}
					}
					if (headerCommand != null && headerCommand.equals("wlan")) {
						TextView tv = (TextView) activity
								.findViewById(R.id.system_info_header_txt);
						if (tv != null) {
							String color = "#FE0000";
							if (Main.modernSkin) {
								color = "#0088D2";
							}
							tv.setText(Html
									.fromHtml("<font color='"
											+ color
											+ "'>"
											+ activity.getResources()
													.getString(
															R.string.sygnalWlanTxt1)
											+ "   "
											+ "</font>"
											+ "<b><font color='#FFFFFF'>"
											+ activity.getResources()
													.getString(
															R.string.sygnalWlanTxt2)
											+ "</font></b>"));
						}
					}

					// All three dial keys load into the same system_info_clock_img view, so the
					// last dial message processed decides which dial is visible. A failed load
					// prints the stack trace and leaves the previous image.
					String wlanClockCommand = bundle
							.getString("system_info_clock_img_wlan");
					if (wlanClockCommand != null && wlanClockCommand.equals("load")) {
						ImageView iv = (ImageView) activity
								.findViewById(R.id.system_info_clock_img);
						try {
							if (Main.modernSkin) {
								ImageLoader.loadImageInto(activity,
										"system_info_tarcza_wlan.png", false,
										iv);
							} else {
								ImageLoader
										.loadImageInto(
												activity,
												"system_info_tarcza_wlan_classic.png",
												false, iv);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					String mobileClockCommand = bundle
							.getString("system_info_clock_img_mobile");
					if (mobileClockCommand != null && mobileClockCommand.equals("load")) {
						ImageView iv = (ImageView) activity
								.findViewById(R.id.system_info_clock_img);
						try {
							if (Main.modernSkin) {
								ImageLoader.loadImageInto(activity,
										"system_info_tarcza_mobile.png", false,
										iv);
							} else {
								ImageLoader
										.loadImageInto(
												activity,
												"system_info_tarcza_mobile_classic.png",
												false, iv);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					String systemClockCommand = bundle
							.getString("system_info_clock_img_system");
					if (systemClockCommand != null && systemClockCommand.equals("load")) {
						ImageView iv = (ImageView) activity
								.findViewById(R.id.system_info_clock_img);
						try {
							if (Main.modernSkin) {
								ImageLoader.loadImageInto(activity,
										"system_info_tarcza_system.png", false,
										iv);
							} else {
								ImageLoader
										.loadImageInto(
												activity,
												"system_info_tarcza_system_classic.png",
												false, iv);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// "load" restores the needle image and "hide" replaces it with a not-available
					// image. UpdateTask posts one of the two on every tick, depending on whether
					// the active tab has a reading.
					String needleCommand = bundle.getString("system_info_needle_img");
					if (needleCommand != null && needleCommand.equals("load")) {
						ImageView needle = (ImageView) activity
								.findViewById(R.id.system_info_needle_img);
						try {
							if (Main.modernSkin) {
								ImageLoader.loadImageInto(activity,
										"system_info_wskazowka.png", false,
										needle);
							} else {
								ImageLoader
										.loadImageInto(
												activity,
												"system_info_wskazowka_classic.png",
												false, needle);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (needleCommand != null && needleCommand.equals("hide")) {
						ImageView needle = (ImageView) activity
								.findViewById(R.id.system_info_needle_img);
						try {
							if (Main.modernSkin) {
								ImageLoader.loadImageInto(activity,
										"system_info_na.png", false, needle);
							} else {
								ImageLoader.loadImageInto(activity,
										"system_info_na_classic.png", false,
										needle);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// Levels 0 to 5 set the icon and store the level as the mobile tab button's
					// tag. That tag decides whether tapping the tab switches to it or shows a
					// toast. Values outside 0 to 5 change nothing.
					String mobileSignalCommand = bundle.getString("mobileSignalImg");
					if (mobileSignalCommand != null && mobileSignalCommand.equals("0")) {
						ImageView iv = (ImageView) activity
								.findViewById(R.id.mobileSignalImg);
						if (iv != null) {
							try {
								ImageView tabButton = (ImageView) activity
										.findViewById(R.id.mobileImgAction);
								if (tabButton != null) {
									tabButton.setTag(0);
								}
								if (Main.modernSkin) {
									ImageLoader.setImageFromCache(activity,
											"mobile0.png", false, iv);
								} else {
									ImageLoader.setImageFromCache(activity,
											"mobile_classic0.png", false, iv);
								}
							} catch (IOException e) {
							}
						}
					}
					if (mobileSignalCommand != null && mobileSignalCommand.equals("1")) {
						ImageView iv = (ImageView) activity
								.findViewById(R.id.mobileSignalImg);
						if (iv != null) {
							try {
								ImageView tabButton = (ImageView) activity
										.findViewById(R.id.mobileImgAction);
								if (tabButton != null) {
									tabButton.setTag(1);
								}
								if (Main.modernSkin) {
									ImageLoader.setImageFromCache(activity,
											"mobile1.png", false, iv);
								} else {
									ImageLoader.setImageFromCache(activity,
											"mobile_classic1.png", false, iv);
								}
							} catch (IOException e) {
							}
						}
					}
					if (mobileSignalCommand != null && mobileSignalCommand.equals("2")) {
						ImageView iv = (ImageView) activity
								.findViewById(R.id.mobileSignalImg);
						if (iv != null) {
							try {
								ImageView tabButton = (ImageView) activity
										.findViewById(R.id.mobileImgAction);
								if (tabButton != null) {
									tabButton.setTag(2);
								}
								if (Main.modernSkin) {
									ImageLoader.setImageFromCache(activity,
											"mobile2.png", false, iv);
								} else {
									ImageLoader.setImageFromCache(activity,
											"mobile_classic2.png", false, iv);
								}
							} catch (IOException e) {
							}
						}
					}
					if (mobileSignalCommand != null && mobileSignalCommand.equals("3")) {
						ImageView iv = (ImageView) activity
								.findViewById(R.id.mobileSignalImg);
						if (iv != null) {
							try {
								ImageView tabButton = (ImageView) activity
										.findViewById(R.id.mobileImgAction);
								if (tabButton != null) {
									tabButton.setTag(3);
								}
								if (Main.modernSkin) {
									ImageLoader.setImageFromCache(activity,
											"mobile3.png", false, iv);
								} else {
									ImageLoader.setImageFromCache(activity,
											"mobile_classic3.png", false, iv);
								}
							} catch (IOException e) {
							}
						}
					}
					if (mobileSignalCommand != null && mobileSignalCommand.equals("4")) {
						ImageView iv = (ImageView) activity
								.findViewById(R.id.mobileSignalImg);
						if (iv != null) {
							try {
								ImageView tabButton = (ImageView) activity
										.findViewById(R.id.mobileImgAction);
								if (tabButton != null) {
									tabButton.setTag(4);
								}
								if (Main.modernSkin) {
									ImageLoader.setImageFromCache(activity,
											"mobile4.png", false, iv);
								} else {
									ImageLoader.setImageFromCache(activity,
											"mobile_classic4.png", false, iv);
								}
							} catch (IOException e) {
							}
						}
					}
					if (mobileSignalCommand != null && mobileSignalCommand.equals("5")) {
						ImageView iv = (ImageView) activity
								.findViewById(R.id.mobileSignalImg);
						if (iv != null) {
							try {
								ImageView tabButton = (ImageView) activity
										.findViewById(R.id.mobileImgAction);
								if (tabButton != null) {
									tabButton.setTag(5);
								}
								if (Main.modernSkin) {
									ImageLoader.setImageFromCache(activity,
											"mobile5.png", false, iv);
								} else {
									ImageLoader.setImageFromCache(activity,
											"mobile_classic5.png", false, iv);
								}
							} catch (IOException e) {
							}
						}
					}

					// Only levels 0 to 3 exist, matching the range of wifiRssiStatus in
					// UpdateTask.
					String wlanSignalCommand = bundle.getString("wlanSignalImg");
					if (wlanSignalCommand != null && wlanSignalCommand.equals("0")) {
						ImageView iv = (ImageView) activity
								.findViewById(R.id.wlanSignalImg);
						if (iv != null) {
							try {
								ImageView tabButton = (ImageView) activity
										.findViewById(R.id.wlanImgAction);
								if (tabButton != null) {
									tabButton.setTag(0);
								}
								if (Main.modernSkin) {
									ImageLoader.setImageFromCache(activity,
											"wlan0.png", false, iv);
								} else {
									ImageLoader.setImageFromCache(activity,
											"wlan_classic0.png", false, iv);
								}
							} catch (IOException e) {
							}
						}
					}
					if (wlanSignalCommand != null && wlanSignalCommand.equals("1")) {
						ImageView iv = (ImageView) activity
								.findViewById(R.id.wlanSignalImg);
						if (iv != null) {
							try {
								ImageView tabButton = (ImageView) activity
										.findViewById(R.id.wlanImgAction);
								if (tabButton != null) {
									tabButton.setTag(1);
								}
								if (Main.modernSkin) {
									ImageLoader.setImageFromCache(activity,
											"wlan1.png", false, iv);
								} else {
									ImageLoader.setImageFromCache(activity,
											"wlan_classic1.png", false, iv);
								}
							} catch (IOException e) {
							}
						}
					}
					if (wlanSignalCommand != null && wlanSignalCommand.equals("2")) {
						ImageView iv = (ImageView) activity
								.findViewById(R.id.wlanSignalImg);
						if (iv != null) {
							try {
								ImageView tabButton = (ImageView) activity
										.findViewById(R.id.wlanImgAction);
								if (tabButton != null) {
									tabButton.setTag(2);
								}
								if (Main.modernSkin) {
									ImageLoader.setImageFromCache(activity,
											"wlan2.png", false, iv);
								} else {
									ImageLoader.setImageFromCache(activity,
											"wlan_classic2.png", false, iv);
								}
							} catch (IOException e) {
							}
						}
					}
					if (wlanSignalCommand != null && wlanSignalCommand.equals("3")) {
						ImageView iv = (ImageView) activity
								.findViewById(R.id.wlanSignalImg);
						if (iv != null) {
							try {
								ImageView tabButton = (ImageView) activity
										.findViewById(R.id.wlanImgAction);
								if (tabButton != null) {
									tabButton.setTag(3);
								}
								if (Main.modernSkin) {
									ImageLoader.setImageFromCache(activity,
											"wlan3.png", false, iv);
								} else {
									ImageLoader.setImageFromCache(activity,
											"wlan_classic3.png", false, iv);
								}
							} catch (IOException e) {
							}
						}
					}

					// Level 0 disables the system tab button and levels 1 to 3 re-enable it.
					// UpdateTask posts 0 only when the CPU reading is negative.
					String systemSignalCommand = bundle.getString("systemSignalImg");
					if (systemSignalCommand != null && systemSignalCommand.equals("0")) {
						ImageView iv = (ImageView) activity
								.findViewById(R.id.systemSignalImg);
						if (iv != null) {
							try {
								ImageView tabButton = (ImageView) activity
										.findViewById(R.id.systemImgAction);
								if (tabButton != null) {
									tabButton.setEnabled(false);
								}
								if (Main.modernSkin) {
									ImageLoader.setImageFromCache(activity,
											"system0.png", false, iv);
								} else {
									ImageLoader.setImageFromCache(activity,
											"system_classic0.png", false, iv);
								}
							} catch (IOException e) {
							}
						}
					}
					if (systemSignalCommand != null && systemSignalCommand.equals("1")) {
						ImageView iv = (ImageView) activity
								.findViewById(R.id.systemSignalImg);
						if (iv != null) {
							try {
								ImageView tabButton = (ImageView) activity
										.findViewById(R.id.systemImgAction);
								if (tabButton != null) {
									tabButton.setEnabled(true);
								}
								if (Main.modernSkin) {
									ImageLoader.setImageFromCache(activity,
											"system1.png", false, iv);
								} else {
									ImageLoader
											.setImageFromCache(activity,
													"system_classic1.png",
													false, iv);
								}
							} catch (IOException e) {
							}
						}
					}
					if (systemSignalCommand != null && systemSignalCommand.equals("2")) {
						ImageView iv = (ImageView) activity
								.findViewById(R.id.systemSignalImg);
						if (iv != null) {
							try {
								ImageView tabButton = (ImageView) activity
										.findViewById(R.id.systemImgAction);
								if (tabButton != null) {
									tabButton.setEnabled(true);
								}
								if (Main.modernSkin) {
									ImageLoader.setImageFromCache(activity,
											"system2.png", false, iv);
								} else {
									ImageLoader
											.setImageFromCache(activity,
													"system_classic2.png",
													false, iv);
								}
							} catch (IOException e) {
							}
						}
					}
					if (systemSignalCommand != null && systemSignalCommand.equals("3")) {
						ImageView iv = (ImageView) activity
								.findViewById(R.id.systemSignalImg);
						if (iv != null) {
							try {
								ImageView tabButton = (ImageView) activity
										.findViewById(R.id.systemImgAction);
								if (tabButton != null) {
									tabButton.setEnabled(true);
								}
								if (Main.modernSkin) {
									ImageLoader.setImageFromCache(activity,
											"system3.png", false, iv);
								} else {
									ImageLoader
											.setImageFromCache(activity,
													"system_classic3.png",
													false, iv);
								}
							} catch (IOException e) {
							}
						}
					}

				}
			}
		}
	}

	/**
	 *  <b>PanelHandler</b> is a <a
	 * href="http://developer
	 * .android.com/reference/android/os/Handler.html">Handler</a>
	 * responsible for displaying or hiding panels.
	 */
	private static class PanelHandler extends Handler {
		/**
		 * Holds the current activity weakly and is rebound by setActivity for the same reasons as
		 * the other handlers.
		 */
		private WeakReference<SystemInfoActivity> activityRef;

		public PanelHandler(SystemInfoActivity activity) {
			this.activityRef = new WeakReference<SystemInfoActivity>(activity);
		}

		public void setActivity(SystemInfoActivity activity) {
			this.activityRef.clear();
			this.activityRef = new WeakReference<SystemInfoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (activityRef != null) {
				SystemInfoActivity activity = activityRef.get();
				if (activity != null) {
					Bundle bundle = msg.getData();
					// Values are visibility constants sent as strings by setPanelsVisible and
					// converted back to ints here. Empty or missing keys are skipped, so a message
					// touches only the panel it names.
					String dataPanelVisibility = bundle.getString("system_info_data_panel");
					if (dataPanelVisibility != null && dataPanelVisibility.length() > 0) {
						LinearLayout panel = (LinearLayout) activity
								.findViewById(R.id.system_info_data_panel);
						if (panel != null) {
							panel.setVisibility(Integer.valueOf(dataPanelVisibility));
						}
					}

					String clockPanelVisibility = bundle
							.getString("system_info_clock_panel");
					if (clockPanelVisibility != null && clockPanelVisibility.length() > 0) {
						RelativeLayout panel = (RelativeLayout) activity
								.findViewById(R.id.system_info_clock_panel);
						if (panel != null) {
							panel.setVisibility(Integer.valueOf(clockPanelVisibility));
						}
					}

					String listPanelVisibility = bundle
							.getString("system_info_list_view_layout");
					if (listPanelVisibility != null && listPanelVisibility.length() > 0) {
						RelativeLayout panel = (RelativeLayout) activity
								.findViewById(R.id.system_info_list_view_layout);
						if (panel != null) {
							panel.setVisibility(Integer.valueOf(listPanelVisibility));
						}
					}
				}
			}
		}
	}

	/**
	 * Renders SystemInfoItem rows as one HTML-formatted TextView each, with alternating row
	 * backgrounds chosen by position parity and skin.
	 */
	private static class SystemInfoListAdapter extends
			ArrayAdapter<SystemInfoItem> {

		/**
		 * The same list instance given to the superclass. getView reads rows from it directly.
		 */
		private ArrayList<SystemInfoItem> items;

		public SystemInfoListAdapter(Context context, int textViewResourceId,
				ArrayList<SystemInfoItem> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused, and the item layout is inflated only when none is
			// supplied.
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.system_info_list_item, null);
			}

			// A position outside the list returns the view unchanged.
			if (items.size() > position) {
				SystemInfoItem si = items.get(position);
				if (si != null) {
					TextView tv = (TextView) v.findViewById(R.id.main_text);

					if (Main.modernSkin) {
						if (position % 2 == 0) {
							v.setBackgroundResource(R.drawable.system_info_row);
						} else {
							v.setBackgroundResource(R.drawable.system_info_row_alternate);
						}
					} else {
						if (position % 2 == 0) {
							v.setBackgroundResource(R.drawable.system_info_row_classic);
						} else {
							v.setBackgroundResource(R.drawable.system_info_row_alternate_classic);
						}
					}

					// In the modern skin both row parities get the same colours. In the classic
					// skin odd rows are dimmed to grey.
					String titleColor = "#FFFFFF";
					String valueColor = "#FFFFFF";
					if (Main.modernSkin) {
						if (position % 2 == 0) {
							titleColor = "#626CB6";
							valueColor = "#FFFFFF";
						} else {
							titleColor = "#626CB6";
							valueColor = "#FFFFFF";
						}
					} else {
						if (position % 2 == 0) {
							titleColor = "#B35959";
							valueColor = "#FFFFFF";
						} else {
							titleColor = "#A6A6A6";
							valueColor = "#A6A6A6";
						}
					}

					// Titles and values pass through Html.fromHtml, so markup inside a value such
					// as the CPU frequency row's <br> is rendered rather than shown literally.
					if (tv != null) {
						tv.setText(Html.fromHtml("<font titleColor='" + titleColor + "'>"
								+ si.getTitle() + ":   " + "</font><b><font titleColor='"
								+ valueColor + "'>" + si.getValue() + "</font></b>"));
					}

				}
			}

			return v;
		}
	}

	/**
	 * Shows text in a custom toast, using the layout for the current skin, at the bottom of the
	 * screen for the short duration. It is called when a tab button is tapped while its connection
	 * is inactive.
	 */
	private void showToast(CharSequence text) {
		LayoutInflater inflater = getLayoutInflater();
		if (Main.modernSkin) {
			inflater.inflate(R.layout.custom_toast_layout,
					(ViewGroup) findViewById(R.id.toast_layout_root));
		} else {
			inflater.inflate(R.layout.custom_toast_layout,
					(ViewGroup) findViewById(R.id.toast_layout_root));
		}
		View layout;

		if (Main.modernSkin) {
			layout = inflater.inflate(R.layout.custom_toast_layout,
					(ViewGroup) findViewById(R.id.toast_layout_root));
		} else {
			layout = inflater.inflate(R.layout.custom_toast_layout_classic,
					(ViewGroup) findViewById(R.id.toast_layout_root));
		}

		TextView toastText = (TextView) layout.findViewById(R.id.toastText);
		toastText.setText(text);
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Converts dp to px with the display density. For example, density 3.0 turns 5 dp into 15 px,
	 * and callers truncate the result with an int cast.
	 */
	public static float dpToPx(Context context, float valueInDp) {
		return context.getResources().getDisplayMetrics().density * valueInDp;
	}

	/**
	 * Sets up the layout, the handlers, the tab buttons and the dial for the
	 * tab passed in the "actTab" extra.
	 * 
	 * @param savedInstanceState
	 *            <a
	 *            href="http://developer.android.com/reference/android
	 *            /os/Bundle.html">Bundle</a>
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initialize handler
		if (actionHandler == null) {
			// The handlers must be bound to this instance before any post call below. A fresh
			// handler is created on the current thread, which is where its messages will run.
			actionHandler = new ActionHandler(this);
		} else {
			actionHandler.setActivity(this);
		}

		if (animationHandler == null) {
			animationHandler = new AnimationHandler(this);
		} else {
			animationHandler.setActivity(this);
		}

		if (textHandler == null) {
			textHandler = new TextHandler(this);
		} else {
			textHandler.setActivity(this);
		}

		if (panelHandler == null) {
			panelHandler = new PanelHandler(this);
		} else {
			panelHandler.setActivity(this);
		}

		// "" makes the first UpdateTask tick fetch phoneNumber, unless the system tab is active.
		phoneNumber = "";

		selectedTitle = "";
		selectedValue = "";

		// The skin chooses between two layouts. Both must contain every id that the handlers and
		// onDestroy look up.
		if (Main.modernSkin) {
			setContentView(R.layout.activity_system_info);
		} else {
			setContentView(R.layout.activity_system_info_classic);
		}

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.system_info_root_layout);

		try {
			if (!Main.modernSkin) {
				Drawable d = ImageLoader.loadBackground(
						SpeedTestApp.getAppContext(),
						"tlo_classic_system_info.png", false);
				layout.setBackgroundDrawable(d);
			} else {
				Drawable d = ImageLoader.loadDrawable(
						SpeedTestApp.getAppContext(), "tlo.jpg", false);
				layout.setBackgroundDrawable(d);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Only the modern skin wires the header image. A long press sets
		// SpeedTestApp.debugLogging. A tap opens a web page through ACTION_VIEW and does nothing
		// if no app can handle it.
		if (Main.modernSkin) {
			ImageView headerImg = (ImageView) findViewById(R.id.system_info_header);
			if (headerImg != null) {
				headerImg.setOnLongClickListener(new View.OnLongClickListener() {
					// enable debug logging
					@Override
					public boolean onLongClick(View v) {
						SpeedTestApp.debugLogging = true;
						return true;
					}
				});
				headerImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri
									.parse("https://www.app-vendor.example/android/")));
						} catch (ActivityNotFoundException e) {
						}
					}
				});
			}
		}

		// Load background image
		postActionMessage("systemInfoBg", "load");

		// Load the clock dial background
		postActionMessage("system_info_clock_img_system", "load");

		// Load the needle's image
		postActionMessage("system_info_needle_img", "load");

		RelativeLayout panel = (RelativeLayout) findViewById(R.id.system_info_data_content);

		try {
			if (!Main.modernSkin) {
				Drawable d = ImageLoader.loadBackground(
						SpeedTestApp.getAppContext(),
						"system_info_box_bg_classic.png", false);
				panel.setBackgroundDrawable(d);
			} else {
				Drawable d = ImageLoader.loadBackground(
						SpeedTestApp.getAppContext(), "system_info_box_bg.png",
						false);
				panel.setBackgroundDrawable(d);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// dynamically size the layouts

		RelativeLayout rlClock = (RelativeLayout) findViewById(R.id.system_info_clock_panel);
		// The clock panel fills the space between the header text and the data panel. Its margins
		// are a fraction of the screen: 2/40 for modern and 1/40 for classic. For example, a 1080
		// × 1920 screen gets 54 px and 96 px margins in the modern skin.
		final RelativeLayout.LayoutParams paramsRlClock = new RelativeLayout.LayoutParams(
				rlClock.getLayoutParams());
		paramsRlClock.height = (int) Math
				.round(RelativeLayout.LayoutParams.MATCH_PARENT);
		paramsRlClock.width = (int) Math.round(RelativeLayout.LayoutParams.MATCH_PARENT);
		if (Main.modernSkin) {

			paramsRlClock.setMargins(Main.screenWidth(SystemInfoActivity.this)
					* 2 / 40, Main.screenHeight(SystemInfoActivity.this) * 2
					/ 40, Main.screenWidth(SystemInfoActivity.this) * 2 / 40,
					Main.screenHeight(SystemInfoActivity.this) * 2 / 40);
		} else {
			paramsRlClock.setMargins(Main.screenWidth(SystemInfoActivity.this)
					* 1 / 40, Main.screenHeight(SystemInfoActivity.this) * 1
					/ 40, Main.screenWidth(SystemInfoActivity.this) * 1 / 40,
					Main.screenHeight(SystemInfoActivity.this) * 1 / 40);
		}
		paramsRlClock.addRule(RelativeLayout.ABOVE,
				R.id.system_info_data_panel);
		paramsRlClock.addRule(RelativeLayout.BELOW,
				R.id.system_info_header_txt);
		rlClock.setLayoutParams(paramsRlClock);

		RelativeLayout rlLvLayout = (RelativeLayout) findViewById(R.id.system_info_list_view_layout);
		final RelativeLayout.LayoutParams paramsRlLvLayout = new RelativeLayout.LayoutParams(
				rlLvLayout.getLayoutParams());
		// The list area is 600/1920 of the screen height. For example, a 1280 px high screen gives
		// 400 px. Its margins are 5 dp on the left, right and bottom.
		paramsRlLvLayout.height = Main.screenHeight(SystemInfoActivity.this) * 600 / 1920;
		paramsRlLvLayout.width = (int) Math.round(RelativeLayout.LayoutParams.MATCH_PARENT);
		paramsRlLvLayout.setMargins(
				(int) dpToPx(getApplicationContext(), 5),
				0,
				(int) dpToPx(getApplicationContext(), 5),
				(int) dpToPx(getApplicationContext(), 5));
		paramsRlLvLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		paramsRlLvLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		paramsRlLvLayout.addRule(RelativeLayout.BELOW,
				R.id.system_info_header_txt);
		rlLvLayout.setLayoutParams(paramsRlLvLayout);

		LinearLayout llDataPanel = (LinearLayout) findViewById(R.id.system_info_data_panel);
		final RelativeLayout.LayoutParams paramsllDataPanel = new RelativeLayout.LayoutParams(
				llDataPanel.getLayoutParams());
		// The data panel is pinned to the bottom centre, which is what the clock panel's ABOVE
		// rule measures against.
		paramsllDataPanel.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		paramsllDataPanel.addRule(RelativeLayout.CENTER_HORIZONTAL);
		llDataPanel.setLayoutParams(paramsllDataPanel);

		// Fetch tab information
		activeTab = 0;
		// A missing extra or key leaves activeTab at 0, the mobile tab.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			activeTab = bundle.getInt("actTab");
		}

		// More button
		Button moreBtn = (Button) findViewById(R.id.system_info_more_btn);

		// Switches to the detail list and asks ActionHandler to fill it for the current tab. An
		// activeTab outside 0 to 2 shows an empty list area.
		moreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPanelsVisible(true);

				if (activeTab == 0) {
					postActionMessage("mobileData", "populate");
				} else if (activeTab == 1) {
					postActionMessage("wifiData", "populate");
				} else if (activeTab == 2) {
					postActionMessage("systemData", "populate");
				}
			}
		});

		// Back button
		Button backBtn = (Button) findViewById(R.id.system_info_back_btn);
		// Unlike system back, this button leaves the activity even while the detail list is
		// showing.
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final ImageView mobileImg = (ImageView) findViewById(R.id.mobileImgAction);
		final ImageView wlanImg = (ImageView) findViewById(R.id.wlanImgAction);
		final ImageView systemImg = (ImageView) findViewById(R.id.systemImgAction);

		// The tag holds the last mobile icon level set by ActionHandler. A null tag, which is the
		// state before the first tick, or a tag of 0 shows a toast instead of switching.
		mobileImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ((mobileImg.getTag() != null && mobileImg.getTag()
						.equals(0)) || mobileImg.getTag() == null) {
					showToast(getResources().getString(
							R.string.polaczenieMobilneNieaktywneTxt));
				} else {
					postActionMessage("navigate_tab", "mobile");
				}
			}
		});
		// The same rule applies to the WLAN tab, using the tag set by the wlanSignalImg branches.
		wlanImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ((wlanImg.getTag() != null && wlanImg.getTag()
						.equals(0)) || wlanImg.getTag() == null) {
					showToast(getResources().getString(
							R.string.polaczenieWlanNieaktywneTxt));
				} else {
					postActionMessage("navigate_tab", "wlan");
				}
			}
		});
		// The system tab always switches. Its button is disabled instead when the CPU level is 0.
		systemImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				postActionMessage("navigate_tab", "system");
			}
		});

		// Sets the initial tab's selection, dial and header. Unlike navigate_tab, it does not show
		// the loading dialog or reset phoneNumber.
		switch (activeTab) {
		case 0:
			// Mobile active
			if (mobileImg != null && wlanImg != null && systemImg != null) {
				mobileImg.setSelected(true);
				wlanImg.setSelected(false);
				systemImg.setSelected(false);
			}

			postActionMessage("system_info_clock_img_mobile", "load");
			postActionMessage("system_info_header_txt", "mobile");
			break;
		case 1:
			// WLAN active
			if (mobileImg != null && wlanImg != null && systemImg != null) {
				mobileImg.setSelected(false);
				wlanImg.setSelected(true);
				systemImg.setSelected(false);
			}

			postActionMessage("system_info_clock_img_wlan", "load");
			postActionMessage("system_info_header_txt", "wlan");
			break;
		case 2:
			// System active
			if (mobileImg != null && wlanImg != null && systemImg != null) {
				mobileImg.setSelected(false);
				wlanImg.setSelected(false);
				systemImg.setSelected(true);
			}

			postActionMessage("system_info_clock_img_system", "load");
			postActionMessage("system_info_header_txt", "system");
			break;
		// Any other actTab value selects the mobile button but loads the system dial and header.
		// activeTab keeps the out-of-range value, which none of the per-tab branches in UpdateTask
		// or the More button handle.
		default:
			// Unknown tab: system dial and header
			if (mobileImg != null && wlanImg != null && systemImg != null) {
				mobileImg.setSelected(true);
				wlanImg.setSelected(false);
				systemImg.setSelected(false);
			}

			postActionMessage("system_info_clock_img_system", "load");
			postActionMessage("system_info_header_txt", "system");
			break;
		}
	}

	/**
	 * Converts a 0 to 100 reading into a dial angle for the modern skin, using ten 10-point bands
	 * of 27.7° each.
	 */
	public static double toNeedleAngle(double progress) {

		// Maps 0-100 onto the dial's 0-238 degree range
		double[] arr = { 10, 20, 30, 40, 50, 60, 70, 80, 90, 100 };
		// count is the number of thresholds strictly below progress. For example, 55 exceeds 10 to
		// 50, so count = 5.
		int count = 0;
		double angle = 0;

		for (int i = 0; i < arr.length; i++) {
			if (progress > arr[i]) {
				count++;
			}
		}

		if (count == 0) {
			angle = 0d;
		} else if (count == 10) {
			angle = 238d;
		} else {
			// Interpolates within the band. For 55 this gives (4 + (55 - 50) / 10) × 27.7 =
			// 124.65°. For 15 it gives 13.85°, and any value of 10 or less gives 0.
			angle = ((count - 1) + ((progress - arr[count - 1]) / (arr[count] - arr[count - 1]))) * 27.7d;
		}

		// The result is clamped to 0 to 238. For example, 100 computes 9 × 27.7 = 249.3, which
		// becomes 238.
		return angle < 0 ? 0 : angle > 238 ? 238 : angle;
	}

	/**
	 * The classic-skin mapping uses nine thresholds of 10 to 90 and 30° bands. Anything above 90
	 * is pinned to 238.
	 */
	public static double classicNeedleAngle(double progress) {

		// Maps 0-90 onto the classic dial's 0-238 degree range
		double[] arr = { 10, 20, 30, 40, 50, 60, 70, 80, 90 };
		int count = 0;
		double angle = 0;

		for (int i = 0; i < arr.length; i++) {
			if (progress > arr[i]) {
				count++;
			}
		}

		if (count == 0) {
			angle = 0d;
		} else if (count == 9) {
			angle = 238d;
		} else {
			// For example, 55 gives count 5 and (4 + 0.5) × 30 = 135°. For 90, count is 8, giving
			// 8 × 30 = 240, which is clamped to 238.
			angle = ((count - 1) + ((progress - arr[count - 1]) / (arr[count] - arr[count - 1]))) * 30d;
		}

		return angle < 0 ? 0 : angle > 238 ? 238 : angle;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only the detail list gets a menu. The pressed row's title and value are stored for the
		// copy action.
		if (v.getId() == R.id.system_info_list_view) {
			ListView lv = (ListView) v;
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			SystemInfoItem item = (SystemInfoItem) lv
					.getItemAtPosition(info.position);

			// If no item is found at the position, the previous selection is kept and used as the
			// header title.
			if (item != null) {
				selectedTitle = item.getTitle();
				selectedValue = item.getValue();
			}

			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.system_info_item_menu, menu);

			menu.setHeaderTitle(selectedTitle);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		// Copy is the only handled item. The method returns true for every item, marking the
		// selection as consumed.
		switch (item.getItemId()) {
		case R.id.copyMenuBtn:
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
			if (!TextUtils.isEmpty(selectedTitle)
					&& !TextUtils.isEmpty(selectedValue)) {
				clipboard.setText(selectedTitle + ": " + selectedValue);
			}
			break;
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		// Detaches backgrounds, images, the adapter and the click listener from the views. Every
		// lookup except the list view is dereferenced without a null check, so these ids must
		// exist in both layouts.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.system_info_root_layout);
		layout.setBackgroundDrawable(null);

		RelativeLayout panel = (RelativeLayout) findViewById(R.id.system_info_data_content);
		panel.setBackgroundDrawable(null);

		ImageView clockImg = (ImageView) findViewById(R.id.system_info_clock_img);
		clockImg.setImageDrawable(null);

		ImageView needle = (ImageView) findViewById(R.id.system_info_needle_img);
		needle.setImageDrawable(null);

		ImageView mobileImg = (ImageView) findViewById(R.id.mobileImgAction);
		mobileImg.setImageDrawable(null);

		ImageView mobileSignalImg = (ImageView) findViewById(R.id.mobileSignalImg);
		mobileSignalImg.setImageDrawable(null);

		ImageView wlanImg = (ImageView) findViewById(R.id.wlanImgAction);
		wlanImg.setImageDrawable(null);

		ImageView wlanSignalImg = (ImageView) findViewById(R.id.wlanSignalImg);
		wlanSignalImg.setImageDrawable(null);

		ImageView systemImg = (ImageView) findViewById(R.id.systemImgAction);
		systemImg.setImageDrawable(null);

		ImageView systemSignalImg = (ImageView) findViewById(R.id.systemSignalImg);
		systemSignalImg.setImageDrawable(null);

		ListView lv = (ListView) findViewById(R.id.system_info_list_view);
		if (lv != null) {
			lv.setAdapter(null);
			lv.setOnItemClickListener(null);
		}

		// Release the references
		Main.releaseViews(SystemInfoActivity.this);

		actionHandler.removeCallbacks(null);

		animationHandler.removeCallbacks(null);

		textHandler.removeCallbacks(null);

		panelHandler.removeCallbacks(null);

		System.gc();
		System.gc();

		super.onDestroy();
	}

	@Override
	protected void onPause() {

		// resumed is cleared first, so a tick already running cancels its own timer and stops
		// posting dialog and animation updates. Main.ready is set to true here.
		resumed = false;
		Main.ready = true;

		if (updater != null) {
			// A cancelled Timer cannot be scheduled again, so the updater is dropped and onResume
			// builds a new one.
			updater.timer.cancel();
			updater = null;
		}

		// The dialog is dismissed and dropped, so it cannot outlive the paused window. The next
		// "show" builds a fresh one.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;

		super.onPause();
		// Passing 0 for both animations turns off the window transition for this pause.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onResume() {

		// This must be set before the updater starts. With a delay of 0, the first tick can run at
		// once on the timer thread, and it would cancel itself if resumed were still false.
		resumed = true;

		// A fresh updater is created on every resume: it ticks immediately and then every 2000 ms
		// until onPause cancels it.
		updater = new SignalUpdater(0, 2000, this);

		super.onResume();
	}
}
