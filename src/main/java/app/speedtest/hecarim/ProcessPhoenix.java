package app.speedtest.hecarim;

import android.content.Context;
import android.content.Intent;

/**
 * Restarts the app: Main starts again in a new task, in place of every open screen, and reads the
 * settings anew.
 */
public class ProcessPhoenix {
	public static void a(Context context) {
		Main.tabHistory.clear();
		Intent intent = new Intent(context, Main.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}
}
