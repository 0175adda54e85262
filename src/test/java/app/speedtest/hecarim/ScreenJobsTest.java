/*
 * Robolectric tests of the result screens and the system info screen, with stub servers up, the
 * modern skin on and animations off. AfterTestActivity is built from result extras and checked for
 * units, comparison bar widths, share visibility and layout overlap in both skins.
 * ScoreInfoActivity is checked for its map marker, clipboard text, share link and remove result,
 * and SystemInfoActivity, opened through the start tab's buttons, for its dial, value and detail
 * rows. Main.modernSkin and Main.unit are static, so each test sets what it needs before building
 * a screen.
 */
package app.speedtest.hecarim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import pt.speedtest.ezreals.R;
import stubs.servers.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		Main.modernSkin = true;
		Main.animationEnabled = false;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text of the chooser's intent that the activity started. */
	private String sharedText() {
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The shared text sits in the chooser's wrapped target intent, not in the chooser itself.
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	private AfterTestActivity afterTest(String testId) {
		// Download 12340 against an average of 6170, exactly half, and upload equal to its
		// average.
		Intent intent = new Intent().putExtra("result_download", 12340).putExtra("result_upload", 3000).putExtra("result_latency", 25)
				.putExtra("avg_download", 6170).putExtra("avg_upload", 3000).putExtra("test_type", 1).putExtra("test_id", testId);
		return Robolectric.buildActivity(AfterTestActivity.class, intent).setup().get();
	}

	static Rect rect(Activity activity, int id) {
		View view = activity.findViewById(id);
		int[] xy = new int[2];
		view.getLocationOnScreen(xy);
		// Screen coordinates, so views in different parents can be compared for overlap.
		return new Rect(xy[0], xy[1], xy[0] + view.getWidth(), xy[1] + view.getHeight());
	}

	/** The share row, when it shows, lies apart from the signal and CPU texts in both skins. */
	private void assertShareApartFromSystemData(AfterTestActivity after) {
		Rect share = rect(after, R.id.after_test_share_btn);
		for (int id : new int[] {R.id.after_test_signal_data_txt, R.id.after_test_cpu_data_txt})
			assertFalse(Rect.intersects(share, rect(after, id)));
	}

	@Test
	public void afterTestShowsBothUnitsComparesWithTheAveragesAndSharesOnlyAValidId() {
		Main.unit = 1;
		AfterTestActivity after = afterTest("5");
		assertEquals("12.34 Mbps", text(after, R.id.after_test_download_txt));
		assertEquals("25 ms", text(after, R.id.after_test_ping_txt));
		int user = after.findViewById(R.id.download_bar_up).getLayoutParams().width;
		int average = after.findViewById(R.id.download_bar_down).getLayoutParams().width;
		// 12340 is twice 6170, so the user bar must be twice the average bar, within one pixel of
		// rounding.
		assertTrue(user > 0 && Math.abs(user - 2 * average) <= 1);
		assertEquals(View.VISIBLE, after.findViewById(R.id.after_test_share_btn).getVisibility());
		after.findViewById(R.id.after_test_share_btn_img).performClick();
		// Test id 5 gives a share link ending in /result/5.
		assertTrue(sharedText().endsWith("/result/5"));
		assertShareApartFromSystemData(after);

		// The same layout check in the old skin.
		Main.modernSkin = false;
		assertShareApartFromSystemData(afterTest("5"));
		Main.unit = 0;
		// An empty test id hides the share row, and the system data panel then starts exactly
		// where the results panel ends.
		after = afterTest("");
		assertEquals("12340 kbps", text(after, R.id.after_test_download_txt));
		assertEquals(View.GONE, after.findViewById(R.id.after_test_share_btn).getVisibility());
		assertEquals(rect(after, R.id.after_test_results_panel).bottom, rect(after, R.id.after_test_system_data_panel).top);
	}

	@Test
	public void scoreInfoMapsTheResultCopiesSharesAndRemoves() {
		Main.unit = 0;
		// The result goes in as the result_item extra, the same key ResultsActivity uses when a
		// row is tapped.
		ScoreInfoActivity info = Robolectric.buildActivity(ScoreInfoActivity.class,
				new Intent().putExtra("result_item", ScreensTest.result(52.2, 21.0))).setup().get();
		// googleMap is private, so it is read by reflection to check the marker and the camera.
		GoogleMap map = ReflectionHelpers.getField(info, "googleMap");
		assertEquals(52.2, map.getMarkers().get(0).getPosition().latitude, 0.0);
		assertEquals(21.0, map.getCameraPosition().target.longitude, 0.0);

		info.findViewById(R.id.result_info_copy_btn).performClick();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// Unit 0 gives kbps with two decimals for download and upload, and whole milliseconds for
		// ping.
		assertEquals("Download: 12000.00 kbps | Upload: 3000.00 kbps | Ping: 25 ms", clipboard.getText().toString());
		info.findViewById(R.id.result_info_share_btn).performClick();
		assertTrue(sharedText().endsWith("/result/42"));
		info.findViewById(R.id.result_info_remove_btn).performClick();
		// Remove ends with result code 3, which ResultsActivity takes as a delete.
		assertEquals(3, shadowOf(info).getResultCode());

		info = Robolectric.buildActivity(ScoreInfoActivity.class,
				new Intent().putExtra("result_item", ScreensTest.result(91.0, 181.0))).setup().get();
		assertEquals(View.VISIBLE, info.findViewById(R.id.result_info_signal_panel).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.result_info_map_panel).getVisibility());
	}

	/** Opens the system info tab through the start tab's button, and lets its first tick run. */
	private SystemInfoActivity systemInfo(int tab) throws Exception {
		MainActivity start = (MainActivity) MainTabsTest.tab(MainTabsTest.launch("1"), 0);
		// tab picks the mobile, WLAN or system info button, in that order.
		start.findViewById(new int[] {R.id.mobile_info_btn, R.id.wlan_info_btn, R.id.system_info_btn}[tab]).performClick();
		SystemInfoActivity info = Robolectric.buildActivity(SystemInfoActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// Polls up to 50 times at 100 ms, about 5 s, idling the main looper each time until the
		// data text is filled.
		for (int i = 0; i < 50 && text(info, R.id.system_info_data_txt).isEmpty(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return info;
	}

	@Test
	public void systemInfoTabsShowTheirDialAndValue() throws Exception {
		// Mobile for the mobile tab, WiFi for both the WLAN and the system tabs.
		int[] networks = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIFI};
		for (int tab = 0; tab < 3; tab++) {
			MainTabsTest.network(networks[tab]);
			SystemInfoActivity info = systemInfo(tab);
			assertNotNull(((ImageView) info.findViewById(R.id.system_info_clock_img)).getDrawable());
			assertTrue(text(info, R.id.system_info_data_txt).length() > 0);
			info.finish();
		}
	}

	/** The rows of the list that the more button shows. */
	private static ListView moreRows(SystemInfoActivity info) {
		info.findViewById(R.id.system_info_more_btn).performClick();
		// Runs the work the click posted to the main looper before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) info.findViewById(R.id.system_info_list_view);
	}

	/** The position of the row with the title, or -1. */
	private static int row(ListView rows, String title) {
		// Keeps the last match if a title repeats.
		int position = -1;
		for (int i = 0; i < rows.getCount(); i++)
			if (((SystemInfoItem) rows.getItemAtPosition(i)).getTitle().equals(title))
				position = i;
		return position;
	}

	@Test
	public void systemInfoListsTheWlanGatewayAndDnsServers() throws Exception {
		MainTabsTest.network(ConnectivityManager.TYPE_WIFI);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		DhcpInfo dhcp = new DhcpInfo();
		// packed with the first octet lowest, so last octets from 128 up make negative ints
		dhcp.gateway = 192 | 168 << 8 | 1 << 16 | 254 << 24;
		// Only the first and last octets are set, 10 lowest and 200 highest, giving 10.0.0.200.
		dhcp.dns1 = 10 | 200 << 24;
		dhcp.dns2 = 10 | 129 << 24;
		shadowOf(wifi).setDhcpInfo(dhcp);
		SystemInfoActivity info = systemInfo(1);
		ListView rows = moreRows(info);
		int[] titles = {R.string.systemInfoWlanName12, R.string.systemInfoWlanName13, R.string.systemInfoWlanName14};
		String[] addresses = {"192.168.1.254", "10.0.0.200", "10.0.0.129"};
		for (int i = 0; i < 3; i++)
			assertEquals(addresses[i], ((SystemInfoItem) rows.getItemAtPosition(row(rows, info.getString(titles[i])))).getValue());
		info.finish();
	}

	@Test
	public void systemInfoListsThePublicIpAndCopiesARow() throws Exception {
		MainTabsTest.network(ConnectivityManager.TYPE_MOBILE);
		SystemInfoActivity info = systemInfo(0);
		// The public IP arrives asynchronously and lands in the private field phoneNumber, so the
		// test waits up to about 5 s for it.
		for (int i = 0; i < 50 && !"127.0.0.1".equals(ReflectionHelpers.getField(info, "phoneNumber")); i++)
			Thread.sleep(100);
		ListView rows = moreRows(info);
		int publicIp = row(rows, info.getString(R.string.systemInfoMobileName11));
		assertEquals("127.0.0.1", ((SystemInfoItem) rows.getItemAtPosition(publicIp)).getValue());

		ContextMenuBuilder menu = new ContextMenuBuilder(info);
		// Calls the menu callbacks directly with the public IP row as the target, as a long press
		// on it would.
		info.onCreateContextMenu(menu, rows, new AdapterView.AdapterContextMenuInfo(rows, publicIp, publicIp));
		info.onContextItemSelected(menu.findItem(R.id.copyMenuBtn));
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text is the row title, a colon and space, then the value.
		assertEquals(info.getString(R.string.systemInfoMobileName11) + ": 127.0.0.1", clipboard.getText().toString());
		info.finish();
	}
}
