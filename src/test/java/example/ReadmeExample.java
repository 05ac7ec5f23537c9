package example;

import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.lorbero.externaloverlay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import reacthost.OverlayHost;

/**
 * The README's example, run by Robolectric, which plays Android; reacthost plays the React Native
 * host. Each module is created through its package and shown at work once.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void overlay() {
        OverlayHost host = OverlayHost.started();
        System.out.println("overlay windows after the first resume: " + host.windows().size());

        host.react.context.onHostPause();
        host.setForeground(false);
        host.module.showPopup("order-1", JavaOnlyMap.of("message", "Main St 5 to Park Rd 12",
                "message_bold", "New order", "info_text", "2.4 km"), new JavaOnlyMap());
        host.deliver();
        View row = host.row(0);
        for (int id : new int[] {R.id.order_message_bold, R.id.order_message, R.id.order_message_long, R.id.info_text}) {
            TextView text = row.findViewById(id);
            System.out.println(row.getResources().getResourceEntryName(id) + ": "
                    + (text.getVisibility() == View.VISIBLE ? "\"" + text.getText() + "\"" : "hidden"));
        }

        host.click(0, R.id.subcontainer);
        System.out.println("tap on " + ((TextView) host.row(0).findViewById(R.id.button_3min)).getText());
        host.click(0, R.id.button_3min);

        host.react.context.onHostDestroy();
        host.deliver();
    }
}
