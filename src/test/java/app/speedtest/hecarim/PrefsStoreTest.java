/*
 * Checks that PrefsStore keeps the newest saved SpeedRecord that has a valid position: record 3
 * has latitude 91, outside the -90 to 90 range, so record 2 is what getDetailedResult returns.
 */
package app.speedtest.hecarim;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {
	/**
	 * Longitude is fixed at 21.0, so only the latitude decides whether a record has a valid
	 * position.
	 */
	private static SpeedRecord record(long id, String host, double latitude) {
		SpeedRecord record = new SpeedRecord();
		record.setId(id);
		record.setHost(host);
		record.setLatitude(latitude);
		record.setLongitude(21.0);
		return record;
	}

	@Test
	public void theNewestDetailedResultWithAPositionIsKept() {
		Context context = RuntimeEnvironment.getApplication();
		PrefsStore.saveDetailedResult(context, record(1, "first.example", 52.0));
		PrefsStore.saveDetailedResult(context, record(2, "second.example", 53.0));
		PrefsStore.saveDetailedResult(context, record(3, "unplaced.example", 91.0));
		SpeedRecord newest = PrefsStore.getDetailedResult(context);
		assertEquals(2, newest.getId());
		assertEquals("second.example", newest.getHost());
		assertEquals(53.0, newest.getLatitude(), 0.0);
	}
}
