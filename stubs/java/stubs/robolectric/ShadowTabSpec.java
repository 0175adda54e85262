// Robolectric stand-in: lets the real TabHost.TabSpec run.
package stubs.robolectric;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class ShadowTabSpec {
}
