/*
 * Drives the overlay module end to end under Robolectric. Each test starts an OverlayHost, calls
 * module methods or lifecycle callbacks, then calls host.deliver(), which hands queued service
 * intents to OverlayService and idles the main looper before the assertions read the overlay
 * windows and the events sent to JS. Popup tests first move the app to the background with
 * inBackground, because the last step of the first popup test shows that a popup sent while in the
 * foreground adds no row. Timed behaviour is checked by advancing the looper clock with idleFor,
 * not by sleeping.
 */
package com.lorbero.externaloverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.lorbero.externaloverlay.events.DriverAction;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import reacthost.OverlayHost;
import reacthost.ReactHost;

@RunWith(RobolectricTestRunner.class)
public class RNExternalOverlayModuleTest {

    /**
     * Set by each test so destroyHost can tear the service down; a test that destroys the host
     * itself sets it back to null.
     */
    private OverlayHost host;

    @After
    public void destroyHost() {
        if (host != null) {
            // Destroying the host and then delivering lets the service's teardown run before the
            // test ends.
            host.react.context.onHostDestroy();
            host.deliver();
        }
    }

    @Test
    public void permissionGrantedStartsServiceWithBothWindows() {
        host = OverlayHost.started();

        assertNotNull(host.popupWindow());
        assertNotNull(host.circleWindow());
        // At start there are exactly two overlay windows, the popup list and the circle.
        assertEquals(2, host.windows().size());
    }

    @Test
    public void permissionMissingOpensSettingsAndGrantedReturnStartsService() {
        // With the permission denied, resuming does not start the service; it only sends a
        // CLOSE_CIRCLE command.
        ShadowSettings.setCanDrawOverlays(false);
        host = new OverlayHost();
        host.react.context.onHostResume(host.activity);
        Intent circleCommand = shadowOf(host.application).getNextStartedService();
        assertEquals(Defs.OverlayCommandType.CLOSE_CIRCLE, circleCommand.getSerializableExtra("type"));
        ShadowActivity activity = shadowOf(host.activity);
        // The settings screen does not open during onHostResume itself; it opens once 100 ms pass
        // on the looper clock.
        assertNull(activity.getNextStartedActivityForResult());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        // The same request code 1 is passed back in the onActivityResult calls below.
        assertEquals(1, settings.requestCode);

        // A cancelled result with the permission still denied starts nothing.
        host.react.context.onActivityResult(host.activity, 1, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(host.application).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // A successful result with the permission now granted starts the service.
        host.react.context.onActivityResult(host.activity, 1, Activity.RESULT_OK, null);
        // peek leaves the intent queued for deliver; the start intent has no type extra, unlike
        // the command intents.
        Intent start = shadowOf(host.application).peekNextStartedService();
        assertFalse(start.hasExtra("type"));
        host.deliver();
        assertEquals(2, host.windows().size());
    }

    /**
     * Starts the service, then pauses the host and marks the process cached, so the module sees
     * the app in the background, the state in which popups get rows.
     */
    private void inBackground() {
        host = OverlayHost.started();
        host.react.context.onHostPause();
        host.setForeground(false);
        host.deliver();
    }

    /**
     * texts are alternating key and value pairs for the data map; message is always set to the key
     * so rows can be told apart by their message text.
     */
    private void show(String key, Object... texts) {
        JavaOnlyMap data = JavaOnlyMap.of(texts);
        data.putString("message", key);
        host.module.showPopup(key, data, new JavaOnlyMap());
        host.deliver();
    }

    /**
     * Sends a one-flag update, such as confirmed or rejected set to true.
     */
    private void update(String key, String flag) {
        host.module.updatePopup(key, JavaOnlyMap.of(flag, true));
        host.deliver();
    }

    private String message(int row) {
        return ((TextView) host.row(row).findViewById(R.id.order_message)).getText().toString();
    }

    private void touch(View view, int action, float x, float y) {
        // Down time and event time are both 0; the tests vary only the action and the position.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        host.deliver();
    }

    private List<Map<String, Object>> responses() {
        return host.react.events("popup-response");
    }

    /**
     * minutes is a double because the native-map shadow in ReactHost stores ints as doubles, as
     * the bridge does.
     */
    private static Map<String, Object> response(String key, int minutes) {
        return Map.of("key", key, "minutes", (double) minutes);
    }

    @Test
    public void showPopupInBackgroundShowsOneRowWithTheGivenTexts() {
        inBackground();
        show("Main St 5", "message_bold", "New order");
        // The same key shown twice still yields a single row.
        show("Main St 5", "message_bold", "New order");

        assertEquals(1, host.rowCount());
        assertEquals("Main St 5", message(0));
        assertEquals("New order", ((TextView) host.row(0).findViewById(R.id.order_message_bold)).getText().toString());
        // Only the texts present in the map are shown; views for absent keys stay hidden.
        assertTrue(host.shown(0, R.id.order_message_bold));
        assertFalse(host.shown(0, R.id.order_message_long));
        assertFalse(host.shown(0, R.id.info_text));
        assertEquals(View.VISIBLE, host.popupWindow().findViewById(R.id.drag_handler).getVisibility());

        // Back in the foreground, a new key adds no row, so the count stays at 1.
        host.setForeground(true);
        show("Park Rd 12");
        assertEquals(1, host.rowCount());
    }

    @Test
    public void tapOnRowTogglesExpanded() {
        inBackground();
        show("a");
        show("b", "message_long", "Two boxes, third floor");
        // Only row 1 is tapped; row 0 stays collapsed, so the toggle applies per row.
        host.click(1, R.id.subcontainer);

        assertTrue(host.shown(1, R.id.message_long_container));
        assertTrue(host.shown(1, R.id.order_message_long));
        assertTrue(host.shown(1, R.id.unconfirmed_container));
        assertFalse(host.shown(0, R.id.unconfirmed_container));

        // A second tap on the same row collapses it again.
        host.click(1, R.id.subcontainer);
        assertFalse(host.shown(1, R.id.message_long_container));
        assertFalse(host.shown(1, R.id.unconfirmed_container));
    }

    @Test
    public void minuteChoicesEmitResponsesMarkRowsPendingAndCloseAfter30Seconds() {
        inBackground();
        show("a");
        show("b");
        // Answering row 1 sets every row loading, including row 0, which was never touched.
        host.click(1, R.id.button_3min);
        assertEquals(List.of(response("b", 3)), responses());
        assertTrue(host.shown(0, R.id.loading_container));
        assertTrue(host.shown(1, R.id.loading_container));

        // A popup arriving while answers are pending is shown loading as well.
        show("c");
        assertTrue(host.shown(2, R.id.loading_container));
        // A loading row still accepts an answer, and responses keep the order they were given.
        host.click(0, R.id.button_5min);
        assertEquals(List.of(response("b", 3), response("a", 5)), responses());

        // After 30 s on the clock both answered rows are gone, and only the unanswered c is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, host.rowCount());
        assertEquals("c", message(0));
    }

    @Test
    public void chooseShowsSeekBarAndSubmitEmitsTheMinutesChosenOnItsRow() {
        inBackground();
        show("a");
        Button submit = host.row(0).findViewById(R.id.button_choose_submit);
        // Before the seek bar is touched, the submit label reads 6 minutes.
        assertEquals("Choose 6 minutes", submit.getText().toString());

        host.click(0, R.id.button_choose);
        assertTrue(host.shown(0, R.id.custom_duration_container));
        SeekBar seekBar = host.row(0).findViewById(R.id.custom_duration);
        // The label follows the seek bar: progress 9 on the 0 to 14 range reads 10 minutes.
        assertEquals(14, seekBar.getMax());
        seekBar.setProgress(9);
        assertEquals("Choose 10 minutes", submit.getText().toString());
        // A row added afterwards starts again at 6 minutes, so the chosen value belongs to row 0
        // alone.
        show("b");
        assertEquals("Choose 6 minutes", ((Button) host.row(1).findViewById(R.id.button_choose_submit)).getText().toString());
        // Submitting on row 0 emits the 10 minutes chosen there for key a.
        host.click(0, R.id.button_choose_submit);

        assertEquals(List.of(response("a", 10)), responses());
    }

    @Test
    public void cancelEmitsMinusOneAndRemovesTheRow() {
        inBackground();
        show("a");
        show("b");
        // Cancel emits -1 at once and drops only the cancelled row.
        host.click(1, R.id.button_cancel);

        assertEquals(List.of(response("b", -1)), responses());
        assertEquals(1, host.rowCount());
        assertEquals("a", message(0));
    }

    @Test
    public void confirmedUpdateKeepsOnlyThatPopupConfirmedWithOpenAppButton() {
        inBackground();
        // A launcher activity must exist for the invoke button to start anything.
        String launcher = host.setLauncher();
        show("a");
        show("b");
        host.click(0, R.id.button_3min);
        // Confirming b removes every other row, here the pending a, and clears the loading state
        // on b.
        update("b", "confirmed");

        assertEquals(1, host.rowCount());
        assertEquals("b", message(0));
        assertTrue(host.shown(0, R.id.confirmed_container));
        assertFalse(host.shown(0, R.id.loading_container));
        // The confirmed row survives the 30 s after which pending rows close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, host.rowCount());

        host.click(0, R.id.button_invoke);
        // The invoke button starts the launcher activity registered above.
        assertEquals(launcher, shadowOf(host.application).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rejectedUpdateRemovesThatPopupAndEndsPendingUnknownKeyChangesNothing() {
        inBackground();
        show("a");
        show("b");
        host.click(0, R.id.button_3min);
        // An unknown key changes neither the rows nor the pending state.
        update("zz", "confirmed");
        assertEquals(2, host.rowCount());
        assertTrue(host.shown(1, R.id.loading_container));

        // Rejecting a removes that row and ends the pending state for the rest, so a new row c
        // also shows no loading.
        update("a", "rejected");
        assertEquals(1, host.rowCount());
        assertEquals("b", message(0));
        assertFalse(host.shown(0, R.id.loading_container));
        show("c");
        assertFalse(host.shown(1, R.id.loading_container));
    }

    @Test
    public void closePopupNowAndDelayedWithTheLatestDelay() {
        inBackground();
        show("a");
        show("b");
        // closePopup removes its row at once, with no clock advance.
        host.module.closePopup("a");
        host.deliver();
        assertEquals(1, host.rowCount());

        // The second delay replaces the first: b is still listed 4 s after the calls and gone at 5
        // s, taking the emptied list window with it.
        host.module.closeDelayedPopup("b", 1000);
        host.module.closeDelayedPopup("b", 5000);
        host.deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, host.rowCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(host.popupWindow());
    }

    @Test
    public void closeAllCancelAllAndResumeAfterPauseClearTheList() {
        inBackground();
        show("a");
        show("b");
        // Closing all popups removes the list window itself, not only its rows.
        host.module.closeAllPopups();
        host.deliver();
        assertNull(host.popupWindow());

        // A new popup reopens the list window beside the circle window.
        show("c");
        assertEquals(1, host.rowCount());
        assertEquals(2, host.windows().size());
        // The list's cancel-all button clears it the same way closeAllPopups does.
        host.popupWindow().findViewById(R.id.button_cancelall).performClick();
        host.deliver();
        assertNull(host.popupWindow());

        show("d");
        // Resuming after a pause clears the list and leaves one overlay window, which is not the
        // list.
        host.setForeground(true);
        host.react.context.onHostResume(host.activity);
        host.deliver();
        assertNull(host.popupWindow());
        assertEquals(1, host.windows().size());
    }

    @Test
    public void circleShowsWhilePausedAndItsTapOpensTheApp() throws Exception {
        host = OverlayHost.started();
        String launcher = host.setLauncher();
        // activatePopup is reached through reflection as the bridge reaches it; with it on,
        // pausing shows the circle with the logo drawable.
        ReactHost.call(host.module, "activatePopup", true);
        host.react.context.onHostPause();
        host.deliver();
        ImageView circle = host.circleWindow().findViewById(R.id.circleView);
        assertEquals(View.VISIBLE, circle.getVisibility());
        assertEquals(R.drawable.logo, shadowOf(circle.getDrawable()).getCreatedFromResId());

        View circleWindow = host.circleWindow();
        // A drag from (100, 100) to (150, 130) moves the window by the same delta, to x 50 and y
        // 30, and its release opens nothing.
        touch(circleWindow, MotionEvent.ACTION_DOWN, 100, 100);
        touch(circleWindow, MotionEvent.ACTION_MOVE, 150, 130);
        touch(circleWindow, MotionEvent.ACTION_UP, 150, 130);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) circleWindow.getLayoutParams();
        assertEquals(50, params.x);
        assertEquals(30, params.y);
        assertNull(shadowOf(host.application).getNextStartedActivity());

        // A move of only (3, -2) counts as a tap: the circle shows its loading view and the
        // launcher activity starts.
        touch(circleWindow, MotionEvent.ACTION_DOWN, 100, 100);
        touch(circleWindow, MotionEvent.ACTION_MOVE, 103, 98);
        touch(circleWindow, MotionEvent.ACTION_UP, 103, 98);
        assertEquals(View.VISIBLE, circleWindow.findViewById(R.id.loading_circle).getVisibility());
        assertEquals(launcher, shadowOf(host.application).getNextStartedActivity().getComponent().getClassName());

        // Resuming the app hides the circle again.
        host.react.context.onHostResume(host.activity);
        host.deliver();
        assertEquals(View.GONE, circle.getVisibility());
    }

    @Test
    public void draggingThePopupListMovesItsWindow() {
        inBackground();
        show("a");
        View list = host.popupWindow();
        // Dragging from (10, 10) to (40, 60) leaves the list window at the touch's delta, (30,
        // 50).
        touch(list, MotionEvent.ACTION_DOWN, 10, 10);
        touch(list, MotionEvent.ACTION_MOVE, 40, 60);

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) list.getLayoutParams();
        assertEquals(30, params.x);
        assertEquals(50, params.y);
    }

    @Test
    public void invokeAppOpensTheLauncherActivityOnlyFromTheBackground() throws Exception {
        host = OverlayHost.started();
        String launcher = host.setLauncher();
        // While the app is in the foreground, invokeApp starts nothing.
        ReactHost.call(host.module, "invokeApp");
        assertNull(shadowOf(host.application).getNextStartedActivity());

        host.setForeground(false);
        ReactHost.call(host.module, "invokeApp");
        assertEquals(launcher, shadowOf(host.application).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stopServiceAndHostDestroyRemoveTheWindows() {
        inBackground();
        show("a");
        // stopService removes both windows; a later show starts the service and both windows
        // again.
        host.module.stopService();
        host.deliver();
        assertEquals(0, host.windows().size());

        show("b");
        assertEquals(2, host.windows().size());
        // After the host is destroyed, a DriverAction posted on EventBus produces no
        // popup-response event.
        host.react.context.onHostDestroy();
        host.deliver();
        assertEquals(0, host.windows().size());
        EventBus.getDefault().post(new DriverAction("b", 3));
        assertEquals(List.of(), responses());
        // Cleared so destroyHost does not destroy the host a second time.
        host = null;
    }
}
