// Robolectric stand-in for the part of the system that starts a tab's activity: Robolectric never
// starts them. Each tab's activity is built once, with the tab host's activity as its parent, and
// brought to resumed; its window is what TabHost shows.
package stubs.robolectric;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
    @RealObject
    private LocalActivityManager realManager;
    private final Map<String, Activity> activities = new HashMap<String, Activity>();
    private Activity current;

    @Implementation
    protected Window startActivity(String id, Intent intent) {
        // An id that was already started returns its existing activity and ignores the new intent,
        // and the activity being left isn't paused. Android's LocalActivityManager pauses it and
        // relaunches for a changed intent.
        Activity activity = activities.get(id);
        if (activity == null) {
            Class<? extends Activity> activityClass;
            try {
                activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
            activity = controller.get();
            shadowOf(activity).setParent((Activity) ReflectionHelpers.getField(realManager, "mParent"));
            activities.put(id, activity);
            controller.create().start().postCreate(null).resume();
        }
        current = activity;
        return activity.getWindow();
    }

    @Implementation
    protected Activity getCurrentActivity() {
        return current;
    }

    @Implementation
    protected Activity getActivity(String id) {
        return activities.get(id);
    }
}
