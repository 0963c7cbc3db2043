/*
 * Host set-up (not app code): pass-through shadows so that the real TabHost, TabActivity and ActivityGroup code
 * runs under Robolectric (its own shadows of them are fakes), and children started by LocalActivityManager see
 * their parent and are finished through it; who asks for a result is remembered for the host. Registered for every
 * test and the start command in robolectric.properties.
 */
package stubs.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public class HostShadows {

    @Implements(Activity.class)
    public static class ParentActivity extends ShadowActivity {
        @RealObject private Activity realActivity;

        @Implementation
        protected Activity getParent() {
            Activity parent = super.getParent();
            return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
        }

        /** As on Android, a child of an activity group is finished by its parent. */
        @Implementation
        protected void finish() {
            super.finish();
            Activity parent = getParent();
            if (parent != null) {
                parent.finishFromChild(realActivity);
            }
        }

        /** As on Android, the result goes back to the activity that asked for it (a tab child too), so the host is told. */
        @Implementation
        protected void startActivityForResult(Intent intent, int requestCode, Bundle options) {
            if (requestCode >= 0) {
                Host.requested(intent, realActivity, requestCode);
            }
            reflector(DirectActivity.class, realActivity).startActivityForResult(intent, requestCode, options);
        }
    }

    @ForType(Activity.class)
    interface DirectActivity {
        @Direct
        void startActivityForResult(Intent intent, int requestCode, Bundle options);
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends ParentActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // Always false, whatever the intent, so no intent is treated as an SDK sandbox
            // activity.
            return false;
        }
    }
}
