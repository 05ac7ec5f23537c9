/*
 * Bridges a React Native JavaScript layer to OverlayService. Each JS call to show, update, close
 * or close all popups is packed into an explicit Intent carrying a "type" command plus optional
 * "key", "data" and "config" extras, and is delivered with startService; every such intent also
 * carries the host app's popup image resource id. On the first resume the module checks the
 * draw-overlay permission and either starts the service or opens the system settings screen, and
 * onActivityResult starts the service once the permission is granted. Host pause and resume show
 * or hide the circle and close popups left over from the background. DriverAction events from
 * EventBus are forwarded to JS as "popup-response" events.
 */
package com.lorbero.externaloverlay;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lorbero.externaloverlay.events.DriverAction;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RNExternalOverlayModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private final ReactApplicationContext reactContext;
    /**
     * Request code passed to startActivityForResult for the overlay settings screen;
     * onActivityResult matches on it to recognise the return from that screen.
     */
    private static final int DRAW_PERMISSION_REQUEST_CODE = 1;
    /**
     * Set on every pause and cleared on the next resume, so CLOSEALL is sent only on a resume that
     * follows a pause and not on the initial resume.
     */
    private boolean firstPause = false;
    /**
     * Makes the permission check, and so the settings redirect, run only on the first resume of
     * this module instance.
     */
    private boolean settingsChecked = false;
    /**
     * Written from JS through activatePopup; while true, pausing the host sends SHOW_CIRCLE.
     */
    private boolean activePopup = false;

    /**
     * Both listeners are registered at construction so that the settings result and the host
     * lifecycle callbacks reach this instance from the start.
     */
    RNExternalOverlayModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        attachActivityEventListener();
        reactContext.addLifecycleEventListener(this);
    }
    private void attachActivityEventListener() {
        this.reactContext.addActivityEventListener(new BaseActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                Log.d("RNExternalOverlay", "onActivityResult");
                // Runtime overlay permission exists only above API 22; below that,
                // checkDrawOverlayPermission starts the service directly and no settings result is
                // expected.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (requestCode == DRAW_PERMISSION_REQUEST_CODE) {
                        // resultCode is not consulted; whether the user granted the permission is
                        // read again from canDrawOverlays.
                        if (Settings.canDrawOverlays(activity)) {
                            Log.d("RNExternalOverlay", "starting service");
                            startOverlayService();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onHostResume() {
        Log.d("RNExternalOverlay", "onHostResume");
        //if user has not allow him/her to draw overlay with correct permission flow it now.
        if (!this.settingsChecked) {
            this.checkDrawOverlayPermission();
            // The flag is set even when the settings screen was opened, so a user who denies the
            // permission is not sent back to settings on later resumes.
            this.settingsChecked = true;
        }
        //register eventbus, if it's not registered yet.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if(firstPause) {
            Bundle bundle = new Bundle();
            // The empty bundle only fills the "data" extra that this overload always attaches.
            sendCommandToService(Defs.OverlayCommandType.CLOSEALL, bundle);
            firstPause = false;
        }
        //hide circle
        sendCommandToService(Defs.OverlayCommandType.CLOSE_CIRCLE);
    }

    @Override
    public void onHostPause() {
        Log.d("RNExternalOverlay", "onHostPause");
        firstPause = true;
        Log.d("RNExternalOverlay", "active POPUP" + activePopup);
        if(activePopup) {
            //show circle
            sendCommandToService(Defs.OverlayCommandType.SHOW_CIRCLE);
        }



    }

    @Override
    public void onHostDestroy() {
        Log.d("RNExternalOverlay", "onHostDestroy");
        // The service is stopped before unregistering, and unregistering is unconditional because
        // destroy is expected only after a resume has registered this instance.
        stopOverlayService();
        //unregister from eventbus in any case.
        EventBus.getDefault().unregister(this);
    }

    private void checkDrawOverlayPermission() {
        Log.d("RNExternalOverlay", "checkPermission");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
          if(!Settings.canDrawOverlays(reactContext)) {
                Log.d("RNExternalOverlay", "starting settings");
                // The settings screen is opened 100 ms later through a Handler on the current
                // thread's looper rather than inline.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        launchSettings();
                    }
                }, 100);
            } else {
                Log.d("RNExternalOverlay", "starting service");
                startOverlayService();
            }
        } else {
            Log.d("RNExternalOverlay", "starting service");
            startOverlayService();
        }
    }

    private void launchSettings() {
        // The same API guard is repeated here because ACTION_MANAGE_OVERLAY_PERMISSION exists only
        // from API 23.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return;
        }
        // The "package:" URI makes the settings screen open on this app's own overlay toggle.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + reactContext.getPackageName()));
        reactContext.startActivityForResult(intent, DRAW_PERMISSION_REQUEST_CODE, new Bundle());
    }

    private void startOverlayService() {
        Intent svc = new Intent(reactContext, OverlayService.class);
        startOverlayService(svc);
    }

    /**
     * Every command path ends here; startService creates the service on the first call and
     * delivers each later intent to the running instance.
     */
    private void startOverlayService(Intent svc) {
        Log.d("RNExternalOverlay", "starting overlay service");
        svc = attachCommonExtrasToServiceIntent(svc);
        reactContext.startService(svc);
    }

    private Intent attachCommonExtrasToServiceIntent(Intent svc) {
        //potential image
        int imageResId = reactContext.getResources().getIdentifier("popup_image", "drawable", reactContext.getPackageName());
        Log.d("RNExternalOverlay", "detected image " + imageResId);
        svc.putExtra("popupImageResource", imageResId);
        return svc;
    }

    private void stopOverlayService() {
        Intent serviceIntent = new Intent(reactContext, OverlayService.class);
        reactContext.stopService(serviceIntent);
    }

    /**
     * The four overloads build the same explicit intent and differ only in which of the key, data
     * and config extras they attach.
     */
    private void sendCommandToService(Defs.OverlayCommandType type) {
        Intent svc = new Intent(reactContext, OverlayService.class);
        svc.putExtra("type", type);
        startOverlayService(svc);
    }

    private void sendCommandToService(Defs.OverlayCommandType type, String key) {
        Intent svc = new Intent(reactContext, OverlayService.class);
        svc.putExtra("type", type);
        svc.putExtra("key", key);
        startOverlayService(svc);
    }

    private void sendCommandToService(Defs.OverlayCommandType type, Bundle bundle) {
        Intent svc = new Intent(reactContext, OverlayService.class);
        svc.putExtra("type", type);
        svc.putExtra("data", bundle);
        startOverlayService(svc);
    }

    private void sendCommandToService(Defs.OverlayCommandType type, String key, Bundle bundle, Bundle config) {
        Intent svc = new Intent(reactContext, OverlayService.class);
        svc.putExtra("type", type);
        svc.putExtra("key", key);
        svc.putExtra("data", bundle);
        svc.putExtra("config", config);
        startOverlayService(svc);
    }

    //main popup data
    private Bundle orderMapToBundle(ReadableMap map) {
        Bundle bundle = new Bundle();
        bundle.putString("message", map.getString("message") );
        if(map.hasKey("message_bold")) {
            bundle.putString("message_bold", map.getString("message_bold") );
        }
        if(map.hasKey("message_long")) {
            bundle.putString("message_long", map.getString("message_long") );
        }
        if(map.hasKey("info_text")) {
            bundle.putString("info_text", map.getString("info_text") );
        }
        return bundle;
    }

    //extra popup configuration (position)
    private Bundle configMapToBundle(ReadableMap map) {
        Bundle bundle = new Bundle();
        if(map.hasKey("x")) {
            bundle.putInt("x", map.getInt("x")  );
        }
        if(map.hasKey("y")) {
            bundle.putInt("y", map.getInt("y")  );
        }
        return bundle;
    }

    /**
     * Only the flags JS actually passes are copied, so the bundle can carry confirmed, rejected,
     * both or neither.
     */
    private Bundle updateMapToBundle(ReadableMap map) {
        Bundle bundle = new Bundle();
        if (map.hasKey("confirmed")) {
            bundle.putBoolean("confirmed", map.getBoolean("confirmed"));
        }
        if (map.hasKey("rejected")) {
            bundle.putBoolean("rejected", map.getBoolean("rejected"));
        }
        return bundle;
    }


    /**
     * ThreadMode.MAIN makes EventBus call this on the Android main thread, whatever thread posted
     * the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDriverAction(DriverAction driverAction) {
        Log.d("RNExternalOverlay", "received event from service within bus");
        WritableMap map = computeUpstreamData(driverAction);
        if (isAppOnForeground(reactContext)) {
            Log.d("RNExternalOverlay", "foreground");
            sendDriverEvent(map);
        } else {
            Log.d("RNExternalOverlay", "not foreground");
            sendDriverEvent(map);
        }
    }

    /**
     * The JS payload has exactly two fields: the popup key and the minutes chosen in the popup.
     */
    private WritableMap computeUpstreamData(DriverAction da) {
        WritableMap map = Arguments.createMap();
        map.putString("key", da.getKey());
        map.putInt("minutes", da.getChosenMinutes());
        return map;
    }

    /**
     * JS subscribes to these payloads through DeviceEventEmitter under the "popup-response" event
     * name.
     */
    private void sendDriverEvent(WritableMap map) {
        Log.d("RNExternalOverlay", "sending event " + map.getInt("minutes"));
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("popup-response", map);
    }


    /**
     * Brings the host app to the front from the background by resolving its launcher activity; if
     * the package has no launch intent, the resulting NullPointerException is caught and logged.
     */
    @ReactMethod
    private void invokeApp() {
        String mClass;
        if (isAppOnForeground(reactContext)) {
            return;
        }
        String pkgName = reactContext.getPackageName();
        Intent launchIntent = reactContext.getPackageManager().getLaunchIntentForPackage(pkgName);

        try {
            mClass = launchIntent.getComponent().getClassName();
            Class activityClass = Class.forName(mClass);

            Intent intent = new Intent(reactContext, activityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from an
            // application context rather than from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            reactContext.startActivity(intent);
            Log.d("RNExternalOverlay", "STARTING ACTIVITY " + mClass);

        } catch (NullPointerException e) {
            Log.e("RNExternalOverlay", "Could not get className in invokeApp", e);
        } catch (Exception e) { //ClassNotFoundException
            Log.e("RNExternalOverlay", "Class not found for invokeApp", e);
        }
    }

    /**
     * Returns true only when a running process whose name equals the package name exactly has
     * IMPORTANCE_FOREGROUND; a process named, for example, "pkg:remote" does not match, and a null
     * process list yields false.
     */
    private boolean isAppOnForeground(ReactApplicationContext context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> pi = am.getRunningAppProcesses();
        if (pi == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : pi) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getName() {
        // JS reaches this module as NativeModules.RNExternalOverlay.
        return "RNExternalOverlay";
    }

    @ReactMethod
    private void activatePopup(boolean activePopup) {
        this.activePopup = activePopup;
    }

    @ReactMethod
    public void showPopup(String key, ReadableMap map, ReadableMap configMap) {
        if (isAppOnForeground(reactContext)) {
            return;
        }
        Bundle bundle = orderMapToBundle(map);
        Bundle configBundle = configMapToBundle(configMap);
        sendCommandToService(Defs.OverlayCommandType.OPEN, key, bundle, configBundle);
    }

    @ReactMethod
    public void updatePopup(String key, ReadableMap map) {
        Bundle bundle = updateMapToBundle(map);
        // An empty config bundle is sent because this overload always attaches "config".
        sendCommandToService(Defs.OverlayCommandType.UPDATE, key, bundle, new Bundle());
    }

    @ReactMethod
    public void closePopup(String key) {
        Log.d("RNExternalOverlay", "closePopup " + key);
        // Equivalent to closeDelayedPopup with a timeout of 0.
        closeDelayedPopup(key, 0);
    }

    @ReactMethod
    public void closeDelayedPopup(String key, int timeout) {
        Log.d("RNExternalOverlay", "closeDelayedPopup " + key + " " + timeout);
        Bundle bundle = new Bundle();
        // The timeout travels inside the data bundle, keyed "timeout".
        bundle.putInt("timeout", timeout);
        sendCommandToService(Defs.OverlayCommandType.CLOSE, key, bundle, new Bundle());
    }

    @ReactMethod
    public void closeAllPopups() {
        Bundle bundle = new Bundle();
        sendCommandToService(Defs.OverlayCommandType.CLOSEALL, bundle);
    }

    @ReactMethod
    public void stopService() {
        Intent serviceIntent = new Intent(reactContext, OverlayService.class);
        reactContext.stopService(serviceIntent);
    }


}
