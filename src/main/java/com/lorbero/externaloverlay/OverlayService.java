/*
 * Runs a started service that draws two floating windows over other apps: a draggable list of
 * popups shown through a RecyclerView, and a draggable circle that brings the host app's launch
 * activity to the front. Commands arrive as intents in onStartCommand. Each carries a "type" and,
 * depending on it, a key, a data bundle and a config bundle, and these add, confirm, reject or
 * remove entries in the popups list, with an adapter notify call after each change. Button choices
 * in a popup are posted on EventBus as DriverAction events. Each choice also schedules a delayed
 * close through a Handler, whose runnables are tracked by popup key in closeRunnablesMap. The list
 * window is removed when the last popup goes and added again on the next open, while the circle
 * window stays until onDestroy.
 */
package com.lorbero.externaloverlay;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorbero.externaloverlay.adapter.PopupAdapter;
import com.lorbero.externaloverlay.events.DriverAction;
import com.lorbero.externaloverlay.model.PopupInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * All overlay state lives on this service instance and is touched from service callbacks, view
 * listeners and Handler runnables.
 */
public class OverlayService extends Service {

    /**
     * Params for the popup list window: full width, wrapped height, and non-focusable so input
     * focus stays with the app underneath. Because the object is final and built once, the drag
     * offset in x/y survives when initOverlay re-adds the window.
     */
    private final WindowManager.LayoutParams windowManagerParams;
    /**
     * Params for the circle window, which wraps its content in both directions; its x/y are moved
     * by the circle's drag listener.
     */
    private final WindowManager.LayoutParams circleWindowManagerParams;

    /**
     * Root of the popup list window, inflated anew on every initOverlay call.
     */
    private View overlayView;
    private WindowManager windowManager;

    /**
     * View inside overlayView that receives the drag touches for the list window.
     */
    private View mainContainer;
    /**
     * Root of the circle window, inflated once and kept for the life of the service.
     */
    private View circleContainer;
    private View circleLoading;
    /**
     * Shows the "logo" drawable looked up in initOverlay.
     */
    private ImageView circleView;

    private RecyclerView recyclerView;
    private PopupAdapter mAdapter;
    /**
     * Rows shown by mAdapter, in display order; keys are unique because openAction ignores a key
     * that is already present.
     */
    private List<PopupInfo> popups;

    /**
     * True only after initOverlay added the list window, and set back to false when closeAllAction
     * removes it; openAction checks it to decide whether to rebuild the window.
     */
    private boolean overlayReady = false;
    /**
     * Set after a driver choice and cleared on confirm, reject or close-all.
     */
    private boolean generalPending = false;
    /**
     * Shown when the first popup opens and hidden again in closeAllAction.
     */
    private CardView dragHandler;

    /**
     * API 26 (O) and above require TYPE_APPLICATION_OVERLAY for windows over other apps, and older
     * levels use TYPE_SYSTEM_ALERT.
     */
    public OverlayService() {
        // Init layout params
        windowManagerParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Same window type and flags as the list window, but with wrapped width so the circle
        // covers only its own content.
        circleWindowManagerParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
    }

    /**
     * One instance is made in onCreate and handed to every adapter, so its customDuration is
     * shared by all rows.
     */
    protected PopupClickListener popupClickListener = null;
    /**
     * Replaced by each intent's "popupImageResource" extra, and becomes 0 when the extra is
     * missing.
     */
    private int popupImageResourceId = 0;

    public class CircleClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // Brings the host app forward, the same as a tap on the circle.
            invokeApp();

        }
    }

    /**
     * Dispatches row button clicks by view id. It finds the clicked row by walking a fixed number
     * of parents up from the button: 6 for cancel, 3 min and 5 min, 5 for submit and 3 for the
     * subcontainer.
     */
    public class PopupClickListener implements View.OnClickListener {
        /**
         * -1 means no custom value was set, and submit ignores any value of 0 or below.
         */
        private int customDuration = -1;

        public void setCustomDuration(int customDuration) {
            this.customDuration = customDuration;
        }


        @Override
        public void onClick(View v) {
            int id = v.getId();

            // The local close follows straight after the cancel event; if this was the last popup,
            // closeAction also removes the list window.
            if (id == R.id.button_cancel) {
                PopupInfo popupInfo = getCurrentPopup(v, 6);
                handleCancelClick(popupInfo);
            } else if (id == R.id.button_3min) {
                PopupInfo popupInfo = getCurrentPopup(v, 6);
                handleButton3min(popupInfo);
            } else if (id == R.id.button_5min) {
                PopupInfo popupInfo = getCurrentPopup(v, 6);
                handleButton5min(popupInfo);
            } else if (id == R.id.button_choose_submit) {
                PopupInfo popupInfo = getCurrentPopup(v, 5);
                handleButtonChooseSubmit(popupInfo);
            } else if (id == R.id.button_invoke) {
                // Needs no row lookup; it marks every shown row pending before bringing the app
                // forward.
                handleButtonInvoke();
            } else if (id == R.id.subcontainer) {
                PopupInfo popupInfo = getCurrentPopup(v, 3);
                handleButtonExpand(popupInfo);
            }
        }

        // other handling methods for clicks

        private void handleCancelClick(PopupInfo popupInfo) {
            // Revoking the expiration inside sendDriverCancelation comes first, so no scheduled
            // close fires for a key that is already gone.
            sendDriverCancelation(popupInfo.getKey());
            closeAction(popupInfo.getKey());
        }

        private void handleButton3min(PopupInfo popupInfo) {
            sendDriverChoice(popupInfo.getKey(), 3);
        }

        private void handleButton5min(PopupInfo popupInfo) {
            sendDriverChoice(popupInfo.getKey(), 5);
        }

        private void handleButtonChooseSubmit(PopupInfo popupInfo) {
            // Submit does nothing until a positive custom duration has been set, for example 10
            // sends 10 and -1 sends nothing.
            if (customDuration > 0) {
                sendDriverChoice(popupInfo.getKey(), customDuration);
            }
        }

        private void handleButtonInvoke() {
            setDatasetPending();
            invokeApp();
        }

        private void handleButtonExpand(PopupInfo popupInfo) {
            // The row is found again by key, because its list index can shift as other rows are
            // removed; only that row is then redrawn.
            popupInfo.setExpanded(!popupInfo.isExpanded());

            int popupIndex = getPopupIndexByKey(popupInfo.getKey());
            popups.set(popupIndex, popupInfo);
            mAdapter.notifyItemChanged(popupIndex);
        }

        // UTILS
        private PopupInfo getCurrentPopup(View v, int layers) {
            // getChildLayoutPosition gives the row's layout position, which is used directly as an
            // index into popups, so rows must stay in the same order as the list.
            ViewGroup constraintLayout = getRootGroup(v, layers);
            int indexCurrentlyClicked = recyclerView.getChildLayoutPosition(constraintLayout);
            return popups.get(indexCurrentlyClicked);
        }

        // walks up the given number of parent levels from the clicked view
        private ViewGroup getRootGroup(View viewIn, int deepness) {
            // Entry overload, chosen because the clicked view is typed as View. Its first step
            // casts the parent to ViewGroup, so later steps use the overload below; for example,
            // depth 6 takes one step here and five there.
            if (deepness == 0) {
                return null;
            } else {
                return getRootGroup((ViewGroup) (viewIn.getParent()), deepness - 1);
            }
        }

        /**
         * Depth 0 returns the current group, so depth n ends n parents above the clicked view.
         */
        private ViewGroup getRootGroup(ViewGroup root, int deepness) {
            if (deepness == 0) {
                return root;
            } else {
                return getRootGroup((ViewGroup) root.getParent(), deepness - 1);
            }
        }   
    }

    // popups that will need to be closed after a timeout, keyed by popup key
    private Handler callbacksHandler = new Handler();
    /**
     * Holds at most one runnable per key, since closeDelayedAction replaces an earlier one.
     * Entries stay after their runnable fires until closeAllAction clears the map.
     */
    private Map<String, PopupCloseRunnable> closeRunnablesMap = new HashMap<>();

    @SuppressLint({"ClickableViewAccessibility"})
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("RNExternalOverlay", "OverlayService created");

        // The list is created only once, so later initOverlay calls reuse the same rows.
        if (popups == null) {
            popups = new ArrayList<>();
        }

        // Created before initOverlay because the adapter built there takes this listener.
        popupClickListener = new PopupClickListener();
        // Fetched before initOverlay, which adds both windows through it.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        initOverlay();
    }

    @SuppressLint({"InflateParams"})
    private void initOverlay() {
        Log.d("RNExternalOverlay", "initOverlay, overlayReady: " + overlayReady);

        // Inflated with a null parent because the window manager supplies the layout params when
        // the view is added.
        overlayView = LayoutInflater.from(this).inflate(R.layout.popup_list, null);
        // closeAllAction leaves the circle window in place, so the circle is made and added once.
        if (circleContainer == null) {
            circleContainer = LayoutInflater.from(this).inflate(R.layout.circle,null);
        }
        circleView = circleContainer.findViewById(R.id.circleView);
        circleLoading = circleContainer.findViewById(R.id.loading_circle);
        mainContainer = overlayView.findViewById(R.id.main_container);
        recyclerView = overlayView.findViewById(R.id.popup_rv);
        dragHandler = overlayView.findViewById(R.id.drag_handler);


        Context mContext = getBaseContext();
        // Looks up a drawable named "logo" in the app's own package at runtime; getIdentifier
        // returns 0 when none exists.
        int resourceID = mContext.getResources().getIdentifier("logo", "drawable", mContext.getPackageName());
        circleView.setImageResource(resourceID);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(mLayoutManager);

        // A new adapter is built on each call over the same popups list and listener.
        mAdapter = new PopupAdapter(mContext, popups, popupClickListener);
        recyclerView.setAdapter(mAdapter);
        Log.d("RNExternalOverlay", "setpopupImageResourceId " + resourceID);

        // The id starts as the logo's, and onStartCommand replaces it with the value from each
        // intent.
        mAdapter.setPopupImageResourceId(resourceID);
        // Runs after the views are found, and attaches touch listeners to mainContainer and
        // circleContainer again on each call.
        applyDraggable();

        final View cancelAllButton = overlayView.findViewById(R.id.button_cancelall);
        cancelAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAllAction();
            }
        });


        RelativeLayout popup_header_container = overlayView.findViewById(R.id.popup_header_container);
        // The 80 by 80 size is in pixels, pinned to the top-end corner of its parent.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(80, 80);
        layoutParams.topMargin = 0;
        layoutParams.rightMargin = 0;
        layoutParams.gravity = Gravity.TOP | Gravity.END;
        popup_header_container.setLayoutParams(layoutParams);

        // With top-centre gravity, x and y are offsets from the top middle of the screen, so (0,
        // 0) places both windows there.
        windowManagerParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        circleWindowManagerParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // If adding fails, overlayReady stays false and the next openAction tries initOverlay
        // again.
        try {
            windowManager.addView(overlayView, windowManagerParams);
            // An attached view has a parent, so this skips a second add of the circle when the
            // list window is rebuilt.
            if (circleContainer.getParent() == null) {
                windowManager.addView(circleContainer,circleWindowManagerParams);
            }
            overlayReady = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d("RNExternalOverlay", "failed to add view", ex);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("RNExternalOverlay", "OverlayService started / received data");
        // The system passes a null intent when it restarts a sticky service after killing it;
        // START_STICKY asks for that restart.
        if (intent == null) {
            return START_STICKY;
        }

        // Read before the type check, so every intent resets the adapter's image id, to 0 if the
        // extra is missing.
        popupImageResourceId = intent.getIntExtra("popupImageResource", 0);
        mAdapter.setPopupImageResourceId(popupImageResourceId);

        // The command type is a serialized enum; an intent without it only updates the image id.
        Defs.OverlayCommandType extraType = (Defs.OverlayCommandType) intent.getSerializableExtra("type");
        if (extraType == null) {
            return START_STICKY;
        }

        String popupKey;
        Bundle bundle;
        switch (extraType) {
            case OPEN:
                popupKey = intent.getStringExtra("key");
                bundle = intent.getBundleExtra("data");
                Bundle config = intent.getBundleExtra("config");
                openAction(popupKey, bundle, config);
                break;
            case UPDATE:
                popupKey = intent.getStringExtra("key");
                bundle = intent.getBundleExtra("data");
                updateAction(popupKey, bundle);
                break;
            case CLOSE:
                popupKey = intent.getStringExtra("key");
                bundle = intent.getBundleExtra("data");
                // "timeout" is a delay in milliseconds: 5000 closes the popup after 5 seconds,
                // while 0 or a missing value closes it now.
                int delay = bundle.getInt("timeout", 0);
                if (delay > 0) {
                    closeDelayedAction(popupKey, delay);
                } else {
                    closeAction(popupKey);
                }
                break;
            case CLOSEALL:
                closeAllAction();
                break;

            case CLOSE_CIRCLE:
                // Hides the circle image and its spinner, but the circle window itself stays
                // added.
                circleView.setVisibility(View.GONE);
                circleLoading.setVisibility(View.GONE);
                break;

            case SHOW_CIRCLE:
                // Shows the image again and hides the spinner that a circle tap made visible.
                circleView.setVisibility(View.VISIBLE);
                circleLoading.setVisibility(View.GONE);
                break;
                
            default:
                break;
        }

        return START_STICKY;
    }

    public void openAction(String key, Bundle data, Bundle config) {
        Log.d("RNExternalOverlay", "openAction " + key);

        // Repeated opens with the same key are ignored, which keeps keys unique for the lookups
        // that stop at the first match.
        int indexOf = getPopupIndexByKey(key);
        if (indexOf != -1) {
            // popup with that key already exists
            Log.d("RNExternalOverlay", "openAction aborting, key already exists " + key);
            return;
        }

        if (!overlayReady) {
            // the overlay was removed by closeAllAction(), add it again
            initOverlay();
        }
        // The size before adding is the new row's index: with 2 rows the new one lands at 2 and
        // notifyItemInserted(2) is called.
        int count = popups.size();
        if(count == 0){
            // The first popup of a batch brings back the handle that closeAllAction hid.
            dragHandler.setVisibility(View.VISIBLE);
        }
        PopupInfo popupInfo = new PopupInfo(key, data, config);
        // While an earlier choice awaits its answer, new popups start pending too.
        if (generalPending) {
            popupInfo.setPending(true);
        }

        popups.add(popupInfo);
        mAdapter.notifyItemInserted(count);


    }

    public void updateAction(String key, Bundle data) {
        // Confirmed wins if both flags are set; with neither flag set, the only effect is revoking
        // the popup's expiration.
        Log.d("RNExternalOverlay", "updateAction " + key);

        // stop any handler for expiration
        revokeExpirationRunnable(key);

        int popupIndex = getPopupIndexByKey(key);
        if (popupIndex == -1 || popupIndex >= popups.size()) {
            // item does not exist
            Log.d("RNExternalOverlay", "updateAction aborting, item does not exist " + key);
        } else {
            boolean confirmed = data.getBoolean("confirmed", false);
            boolean rejected = data.getBoolean("rejected", false);
            if (confirmed) {
                confirmAction(popupIndex);
            } else if (rejected) {
                rejectAction(popupIndex);
            }
        }
    }

    /**
     * Keeps only the confirmed popup, for example [A, B, C] with B confirmed leaves [B], confirmed
     * and not pending. The row is read before the clear. Any runnables still scheduled for A and C
     * later find no key and only log.
     */
    private void confirmAction(int itemIndex) {
        if (itemIndex == -1 || itemIndex >= popups.size()) {
            // item does not exist
            Log.d("RNExternalOverlay", "confirmAction aborting, item does not exist " + itemIndex);
        } else {
            PopupInfo info = popups.get(itemIndex);
            setGeneralPending(false);
            popups.clear();
            info.setPending(false);
            info.setConfirmed(true);

            popups.add(info);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the rejected popup, then clears pending on the remaining rows and on future ones. If
     * it was the last row, closeAllAction has already run and the refresh covers an empty list.
     */
    private void rejectAction(int itemIndex) {
        if (itemIndex == -1 || itemIndex >= popups.size()) {
            // item does not exist
            Log.d("RNExternalOverlay", "rejectAction aborting, item does not exist " + itemIndex);
        } else {
            closeAction(itemIndex);
            setDatasetPending(false);
            setGeneralPending(false);
        }
    }

    /**
     * Linear scan that returns the first matching index, or -1. The key must not be null because
     * equals is called on it.
     */
    private int getPopupIndexByKey(String key) {
        int res = -1;

        for (int i = 0; i < popups.size(); i++) {
            if (key.equals(popups.get(i).getKey())) {
                res = i;
                break;
            }
        }

        return res;
    }

    public void closeAction(String key) {
        Log.d("RNExternalOverlay", "closeAction " + key);

        int indexOf = getPopupIndexByKey(key);
        if (indexOf == -1 || indexOf >= popups.size()) {
            Log.d("RNExternalOverlay", "closeAction aborting, item does not exist " + key + ", " + indexOf);
        } else {
            closeAction(indexOf);
        }
    }

    /**
     * Removing the last row hands off to closeAllAction, which also takes down the list window.
     */
    public void closeAction(int indexOf) {
        Log.d("RNExternalOverlay", "closeAction (int) index: " + indexOf);
        if (indexOf == -1 || indexOf >= popups.size()) {
            Log.d("RNExternalOverlay", "closeAction aborting, item does not exist " + indexOf);
        } else {
            popups.remove(indexOf);
            mAdapter.notifyItemRemoved(indexOf);
            if (popups.size() == 0) {
                closeAllAction();
            }
        }
    }

    /**
     * The delay is in milliseconds. Any runnable already waiting for the key is cancelled first,
     * so the newest call decides when the popup closes.
     */
    private void closeDelayedAction(String key, int delay) {
        Log.d("RNExternalOverlay", "closeDelayedAction, for popup " + key + " with timeout " + Integer.toString(delay));
        PopupCloseRunnable runnable = new PopupCloseRunnable(key);

        PopupCloseRunnable existing = closeRunnablesMap.get(key);
        if (existing != null) {
            Log.d("RNExternalOverlay", "closeDelayedAction, found existing runnable for popup " + key + ", removing existing runnable");
            callbacksHandler.removeCallbacks(existing);
        }

        callbacksHandler.postDelayed(runnable, delay);
        closeRunnablesMap.put(key, runnable);
    }

    /**
     * Tears down the list window but leaves the circle. The count is read before clearing so the
     * adapter hears of every removed row. All pending closes are cancelled. If removeView fails,
     * overlayReady stays true.
     */
    private void closeAllAction() {
        Log.d("RNExternalOverlay", "closeAllAction");
        int count = popups.size();
        overlayView.setVisibility(View.GONE);
        popups.clear();
        mAdapter.notifyItemRangeRemoved(0, count);
        dragHandler.setVisibility(View.GONE);
        callbacksHandler.removeCallbacksAndMessages(null);
        closeRunnablesMap.clear();

        setGeneralPending(false);
        if (overlayReady) {
            try {
                windowManager.removeView(overlayView);
                overlayReady = false;
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.d("RNExternalOverlay", "failed to remove view", ex);
            }
        }
    }

    /**
     * Width in pixels from the system resources' display metrics, read when the circle's touch
     * listener is created.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Drag sets the new window position to its position at touch-down plus the finger's raw
     * movement. For example, x 0 with a touch at 100 moved to 160 gives x 60. Returning true on
     * down keeps the move and up events coming to this listener.
     */
    private void applyDraggable() {
        mainContainer.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @SuppressLint({"ClickableViewAccessibility"})
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = windowManagerParams.x;
                        initialY = windowManagerParams.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        windowManagerParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                        windowManagerParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(mainContainer, windowManagerParams);
                        return true;
                }
                return false;
            }
        });

        // Unlike the list drag, the circle tells a tap from a drag with the moved flag.
        circleContainer.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private boolean moved = false;
            private float DEVICE_WIDTH = getScreenWidth();
            @SuppressLint({"ClickableViewAccessibility"})
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = circleWindowManagerParams.x;
                        initialY = circleWindowManagerParams.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        // Reset on every down so each gesture starts as a possible tap.
                        moved= false;
                        Log.d("RNExternalOverlay", "on down ");
                        return true;
                    case MotionEvent.ACTION_UP:
                        Log.d("RNExternalOverlay", "on up "+moved);
                        // A release without real movement counts as a tap: the spinner is brought
                        // forward and shown, and the app is invoked.
                        if(moved == false){
                            circleLoading.bringToFront();
                            circleLoading.setVisibility(View.VISIBLE);
                            invokeApp();
                        }
                        Log.d("RNExternalOverlay",""+event.getRawX());
                        moved= false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int xDiff = (int) (event.getRawX() - initialTouchX);
                        int yDiff = (int)(event.getRawY()-initialTouchY);
                        circleWindowManagerParams.x = initialX + xDiff;
                        circleWindowManagerParams.y = initialY + yDiff;
                        windowManager.updateViewLayout(circleContainer, circleWindowManagerParams);
                        Log.d("RNExternalOverlay", "on move "+xDiff+ " " +yDiff + " "+ event.getRawX() );
                        // Movement of more than 5 pixels on either axis counts as a drag: a
                        // difference of (3, 4) is still a tap, (6, 0) is not.
                        if(Math.abs(xDiff)>5 || Math.abs(yDiff)>5){
                            moved = true;
                        }
                        return true;
                }
                return false;
            }
        });
    }



    /**
     * The duration is the one carried by the button: 3 or 5 from the fixed buttons, or
     * customDuration from submit.
     */
    public void sendDriverChoice(String popupKey, int duration) {
        Log.d("RNExternalOverlay", "sending event to module " + duration);
        // stop the expiration cycle
        revokeExpirationRunnable(popupKey);
        // Any choice closes its popup after 30000 ms unless updateAction revokes that close first.
        closeDelayedAction(popupKey, 30000);
        EventBus.getDefault().post(new DriverAction(popupKey, duration));

        // mark current and future popups as pending
        setDatasetPending();
        setGeneralPending();
    }

    /**
     * -1 as the duration marks a cancellation; no delayed close is scheduled because the caller
     * closes the popup at once.
     */
    public void sendDriverCancelation(String popupKey) {
        Log.d("RNExternalOverlay", "sending event to module cancel -1");
        revokeExpirationRunnable(popupKey);
        EventBus.getDefault().post(new DriverAction(popupKey, -1));
    }

    /**
     * Cancels the scheduled close but leaves the map entry, which closeAllAction clears later.
     */
    private void revokeExpirationRunnable(String popupKey){
        Log.d("RNExternalOverlay", "revoking expiration runnable for popup " + popupKey);
        PopupCloseRunnable runnable = closeRunnablesMap.get(popupKey);
        if (runnable == null) {
            Log.d("RNExternalOverlay", "cannot revoke expiration for popup " + popupKey + " (not found)");
        } else {
            callbacksHandler.removeCallbacks(runnable);
        }
    }

    private void setDatasetPending() {
        setDatasetPending(true);
    }

    /**
     * popups.set writes back the same object, so only its pending flag changes before the full
     * refresh.
     */
    private void setDatasetPending(boolean pending) {
        // marks every shown popup as pending (or not) and refreshes the list
        for (int i = 0; i < popups.size(); i++) {
            PopupInfo p = popups.get(i);
            p.setPending(pending);
            popups.set(i, p);
        }
        mAdapter.notifyDataSetChanged();
    }

    private void setGeneralPending() {
        setGeneralPending(true);
    }

    private void setGeneralPending(boolean pending) {
        // popups opened while this is set start as pending
        generalPending = pending;
    }

    /**
     * Brings the app's launcher activity forward by resolving its class from the package's launch
     * intent.
     */
    private void invokeApp() {
        Context context = getBaseContext();
        String packageName =  context.getPackageName();
        Intent focusIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        String className = null;
        try {
            if (focusIntent != null) {
                ComponentName componentName = focusIntent.getComponent();
                if (componentName != null) {
                    className = componentName.getClassName();
                }
            }

            // When there is no launch intent, className stays null and forName throws a
            // NullPointerException, which the first catch logs.
            Class<?> aClass = Class.forName(className);

            Intent openAppIntent = new Intent(context, aClass);
            openAppIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            openAppIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
            openAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(openAppIntent);
            Log.d("RNExternalOverlay", "STARTING ACTIVITY " + className);

        } catch (NullPointerException e) {
            Log.e("RNExternalOverlay", "Could not get className in invokeApp", e);
        } catch (Exception e) {
            Log.e("RNExternalOverlay", "Class not found for invokeApp", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("RNExternalOverlay", "OverlayService onDestroy");
        // closeAllAction removes only the list window, so the circle window is removed separately
        // after it.
        closeAllAction();
        windowManager.removeView(circleContainer);
    }

    /**
     * The service is used only through started intents and offers no binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    /**
     * Runs on callbacksHandler's thread and closes its popup by key, so a popup that is already
     * gone only gets logged.
     */
    public class PopupCloseRunnable implements Runnable {
        private String popupKey;

        PopupCloseRunnable(String popupKey) {
            this.popupKey = popupKey;
        }

        @Override
        public void run() {
            closeAction(popupKey);
        }
    }
}
