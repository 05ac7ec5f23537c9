package com.lorbero.externaloverlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import reacthost.OverlayHost;

@RunWith(RobolectricTestRunner.class)
public class RNExternalOverlayModuleTest {

    private OverlayHost host;

    @After
    public void destroyHost() {
        if (host != null) {
            host.react.context.onHostDestroy();
            host.deliver();
        }
    }

    @Test
    public void permissionGrantedStartsServiceWithBothWindows() {
        host = OverlayHost.started();

        assertNotNull(host.popupWindow());
        assertNotNull(host.circleWindow());
        assertEquals(2, host.windows().size());
    }

    @Test
    public void permissionMissingOpensSettingsAndGrantedReturnStartsService() {
        ShadowSettings.setCanDrawOverlays(false);
        host = new OverlayHost();
        host.react.context.onHostResume(host.activity);
        Intent circleCommand = shadowOf(host.application).getNextStartedService();
        assertEquals(Defs.OverlayCommandType.CLOSE_CIRCLE, circleCommand.getSerializableExtra("type"));
        ShadowActivity activity = shadowOf(host.activity);
        assertNull(activity.getNextStartedActivityForResult());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        assertEquals(1, settings.requestCode);

        host.react.context.onActivityResult(host.activity, 1, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(host.application).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        host.react.context.onActivityResult(host.activity, 1, Activity.RESULT_OK, null);
        Intent start = shadowOf(host.application).peekNextStartedService();
        assertFalse(start.hasExtra("type"));
        host.deliver();
        assertEquals(2, host.windows().size());
    }
}
