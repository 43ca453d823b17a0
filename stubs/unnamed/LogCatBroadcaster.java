// Stand-in for the IDE's LogCatBroadcaster, which forwards an app's log to the IDE that built it.
// It is not part of the app: here it does nothing.
package unnamed;

import android.content.Context;

public class LogCatBroadcaster {
	public static void start(Context context) {
	}
}
