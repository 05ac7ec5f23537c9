/*
 * Prints a short walkthrough of both modules rather than asserting anything. The overlay test
 * shows one popup in the background, prints which of its texts are visible and answers it; the
 * grpc test feeds three lines to a local server, then runs stream and event against it and
 * cancels.
 */
package example;

import android.view.View;
import android.widget.TextView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.lorbero.externaloverlay.R;
import com.reactlibrary.EventModule;
import com.reactlibrary.GrpcPackage;

import eventserver.EventServer;
import io.grpc.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import reacthost.OverlayHost;
import reacthost.ReactHost;
import reacthost.ReactHost.JsPromise;

/**
 * The README's example, run by Robolectric, which plays Android; reacthost plays the React Native
 * host. Each module is created through its package and shown at work once.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void overlay() {
        OverlayHost host = OverlayHost.started();
        // Right after the first resume this prints the popup and circle windows.
        System.out.println("overlay windows after the first resume: " + host.windows().size());

        // Pausing and marking the process cached puts the app in the background, where a popup
        // gets a row.
        host.react.context.onHostPause();
        host.setForeground(false);
        host.module.showPopup("order-1", JavaOnlyMap.of("message", "Main St 5 to Park Rd 12",
                "message_bold", "New order", "info_text", "2.4 km"), new JavaOnlyMap());
        host.deliver();
        View row = host.row(0);
        // message_long is not in the map, so that line prints as hidden.
        for (int id : new int[] {R.id.order_message_bold, R.id.order_message, R.id.order_message_long, R.id.info_text}) {
            TextView text = row.findViewById(id);
            System.out.println(row.getResources().getResourceEntryName(id) + ": "
                    + (text.getVisibility() == View.VISIBLE ? "\"" + text.getText() + "\"" : "hidden"));
        }

        // Expands the row before a minute button is read and clicked.
        host.click(0, R.id.subcontainer);
        System.out.println("tap on " + ((TextView) host.row(0).findViewById(R.id.button_3min)).getText());
        host.click(0, R.id.button_3min);

        // Destroying the host lets the service remove its windows before the test ends.
        host.react.context.onHostDestroy();
        host.deliver();
    }

    @Test
    public void grpc() throws Exception {
        EventServer events = new EventServer();
        Server server = events.start(0);
        for (String line : new String[] {"7 speed 40 kmh", "3 door open sensor", "7 fuel 12 l"}) {
            System.out.println("Event server input: " + line);
            events.publish(line);
        }
        // Ending input first lets the stream call finish instead of waiting for more lines.
        events.endInput();
        ReactHost host = new ReactHost();
        EventModule module = host.module(new GrpcPackage(), EventModule.class);

        System.out.println("stream({id: 7})");
        JsPromise stream = new JsPromise();
        module.stream(JavaOnlyMap.of("ip", "127.0.0.1", "port", server.getPort(), "id", "7", "project_name", "fleet"),
                stream.promise);
        // settle prints how each promise ended.
        stream.settle();

        System.out.println("event()");
        JsPromise event = new JsPromise();
        module.event(JavaOnlyMap.of("ip", "127.0.0.1", "port", server.getPort()), event.promise);
        event.settle();
        // Gives the open event stream time to deliver before it is cancelled.
        Thread.sleep(500);
        System.out.println("cancelStream() returns " + module.cancelStream().toHashMap());
        server.shutdownNow();
    }
}
