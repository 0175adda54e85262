// Robolectric stand-in: lets the real ActivityGroup (TabActivity's base) run.
package stubs.robolectric;

import android.app.ActivityGroup;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(ActivityGroup.class)
public class ShadowActivityGroup extends ShadowActivity {
}
