/*
 * Tests call it in a fixed rhythm: act on the module, call deliver, then query windows and rows.
 * Window queries filter the shadow window manager down to overlay-type views, picking the list by
 * its main_container id and the circle by its circleView child, so both return null once the
 * service removes them. Row helpers read the RecyclerView's laid-out children, so a row index is
 * an on-screen position.
 */
package reacthost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

import com.lorbero.externaloverlay.OverlayService;
import com.lorbero.externaloverlay.R;
import com.lorbero.externaloverlay.RNExternalOverlayModule;
import com.lorbero.externaloverlay.RNExternalOverlayPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Plays the Android side that Robolectric leaves to the test: it runs the intents the module
 * passes to startService and stopService on OverlayService, sets the app's foreground state and
 * launcher activity, and finds the overlay's windows. The module comes from
 * RNExternalOverlayPackage, as an app registers it.
 */
public class OverlayHost {

    public final Application application = RuntimeEnvironment.getApplication();
    public final ReactHost react = new ReactHost();
    public final RNExternalOverlayModule module = react.module(new RNExternalOverlayPackage(), RNExternalOverlayModule.class);
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Null until the first intent arrives and again after a stop; deliver creates it on demand.
     */
    private ServiceController<OverlayService> service;
    /**
     * Increases with each delivered intent, so every startCommand gets a new start id.
     */
    private int startId = 0;

    /** Starts the app with the overlay permission granted, the module's service running. */
    public static OverlayHost started() {
        // The permission must be granted before the resume, because the resume is when the module
        // checks it.
        ShadowSettings.setCanDrawOverlays(true);
        OverlayHost host = new OverlayHost();
        host.react.context.onHostResume(host.activity);
        host.deliver();
        return host;
    }

    /** Hands every intent sent to startService or stopService on to OverlayService. */
    public void deliver() {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            // The first intent both creates the service and is delivered to it, so creation
            // happens once per running service.
            if (service == null) {
                service = Robolectric.buildService(OverlayService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // A stop is handled after all queued starts, and only when a service exists, so a start
        // and a stop queued together are both applied, start first.
        if (shadowOf(application).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        // Idling runs work already due on the main looper without advancing the clock, so delayed
        // closes still need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void setForeground(boolean foreground) {
        // Replaces the process list with a single process for this package at the chosen
        // importance, so any check of running processes sees only that.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = application.getPackageName();
        process.importance = foreground
                ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** Makes Activity the app's launcher activity and returns its name. */
    public String setLauncher() {
        // Registering a MAIN/LAUNCHER filter lets a launch intent for the package resolve to
        // Activity.
        ComponentName launcher = new ComponentName(application.getPackageName(), Activity.class.getName());
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        return launcher.getClassName();
    }

    /** The overlay windows shown over other apps. */
    public List<View> windows() {
        List<View> overlays = new ArrayList<>();
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(application.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // Only TYPE_APPLICATION_OVERLAY views count; other windows the shadow knows of, such
            // as the activity's, are skipped.
            if (((WindowManager.LayoutParams) window.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(window);
            }
        }
        return overlays;
    }

    /** The popup list's window, or null when it is not shown. */
    public View popupWindow() {
        for (View window : windows()) {
            if (window.getId() == R.id.main_container) {
                return window;
            }
        }
        return null;
    }

    public View circleWindow() {
        for (View window : windows()) {
            if (window.findViewById(R.id.circleView) != null) {
                return window;
            }
        }
        return null;
    }

    public RecyclerView list() {
        return popupWindow().findViewById(R.id.popup_rv);
    }

    public View row(int index) {
        // The index is a child of the RecyclerView, so it names the row at that on-screen
        // position.
        return list().getChildAt(index);
    }

    public int rowCount() {
        // Returns 0 when the list window is gone, so callers need no null check.
        return popupWindow() == null ? 0 : list().getChildCount();
    }

    public void click(int row, int viewId) {
        // deliver follows so intents the click sends reach the service before the caller asserts.
        row(row).findViewById(viewId).performClick();
        deliver();
    }

    public boolean shown(int row, int viewId) {
        // Throws if the row or the view does not exist, rather than answering false.
        return row(row).findViewById(viewId).getVisibility() == View.VISIBLE;
    }
}
