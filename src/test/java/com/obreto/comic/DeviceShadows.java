package com.obreto.comic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Where Robolectric's own fakes differ from a device, these let the app's real code run.
 */
public class DeviceShadows {
    /** Robolectric's TabHost never starts a tab's activity: with no methods here the real one runs. */
    @Implements(TabHost.class)
    public static class TabHostShadow extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class TabSpecShadow {
    }

    /** LocalActivityManager asks this with a null context; no tab activity is a sandbox activity. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class SdkSandboxShadow {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    /**
     * Robolectric's getParent ignores the parent that LocalActivityManager gives a tab activity,
     * and its finish never hands a child's finish to the parent as Android does.
     */
    @Implements(Activity.class)
    public static class ParentActivityShadow extends ShadowActivity {
        @RealObject
        Activity activity;

        @Implementation
        @Override
        protected Activity getParent() {
            Activity parent = super.getParent();
            return parent != null ? parent : ReflectionHelpers.<Activity>getField(activity, "mParent");
        }

        @Implementation
        @Override
        protected void finish() {
            Activity parent = ReflectionHelpers.getField(activity, "mParent");
            if (parent != null) {
                parent.finishFromChild(activity);
            } else {
                super.finish();
            }
        }
    }
}
