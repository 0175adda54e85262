// Robolectric stand-in: Robolectric's own TabActivity shadow fakes getTabHost(). This one has no
// methods, so the real TabActivity runs and finds the TabHost of Main's layout.
package stubs.robolectric;

import android.app.TabActivity;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(TabActivity.class)
public class ShadowTabActivity extends ShadowActivity {
}
