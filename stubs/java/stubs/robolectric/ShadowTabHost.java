// Robolectric stand-in: lets the real TabHost run, so tabHost.setup() finds its TabWidget.
package stubs.robolectric;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {
}
