/*
 * Helpers shared with other Robolectric tests, plus one test of Main's tabs. launch writes the
 * skin and turns crowd testing off before starting Main, network fakes the active connection, and
 * tab switches the tab host and returns the activity that is then current. The test checks that
 * both skins build three tab activities whose parent is Main.
 */
package app.speedtest.hecarim;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
	static Main launch(String skin) {
		Context context = RuntimeEnvironment.getApplication();
		// crowd_testing is forced off, so a launch meant only for the screens never also starts
		// the background service.
		context.getSharedPreferences("myPrefs", 0).edit().putString("skin", skin).putBoolean("crowd_testing", false).commit();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup() takes the activity through create, start and resume, so its tabs exist when this
		// returns.
		return Robolectric.buildActivity(Main.class, intent).setup().get();
	}

	/** Makes the given kind of connection (ConnectivityManager.TYPE_*) the active one. */
	static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
				TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
	}

	static Activity tab(Main main, int index) {
		main.getTabHost().setCurrentTab(index);
		return main.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void mainBuildsItsThreeTabsInEachSkin() {
		for (String skin : new String[] {"1", "0"}) {
			Main main = launch(skin);
			for (int tab = 0; tab < 3; tab++) {
				Activity activity = tab(main, tab);
				assertNotNull(activity);
				assertSame(main, activity.getParent());
			}
		}
	}
}
