/*
 * Runs EventModule against a local gRPC EventServer and checks the JS events and promise results
 * it produces. Each published line reads as id, key, value and type: stream forwards only lines
 * with the requested id, while event follows id 3 and leaves out the type. Events arrive from
 * other threads, so awaitEvents polls for up to about 5 s instead of idling the looper.
 */
package com.reactlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.facebook.react.bridge.JavaOnlyMap;

import eventserver.EventServer;
import io.grpc.Server;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import reacthost.ReactHost;
import reacthost.ReactHost.JsPromise;

@RunWith(RobolectricTestRunner.class)
public class GrpcTest {

    private final ReactHost host = new ReactHost();
    private final EventModule module = host.module(new GrpcPackage(), EventModule.class);
    private final EventServer events = new EventServer();
    private Server server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port, which address() reads back through getPort.
        server = events.start(0);
    }

    @After
    public void stopServer() {
        // shutdownNow is used so a test that already stopped the server can end without waiting.
        server.shutdownNow();
    }

    private JavaOnlyMap address() {
        return JavaOnlyMap.of("ip", "127.0.0.1", "port", server.getPort());
    }

    private List<Map<String, Object>> awaitEvents(String name, int count) throws InterruptedException {
        // Polls every 10 ms, at most 500 times, and returns whatever has arrived, even when that
        // is fewer than count.
        for (int i = 0; i < 500 && host.events(name).size() < count; i++) {
            Thread.sleep(10);
        }
        return host.events(name);
    }

    @Test
    public void streamEmitsTheRequestedIdsEventsAndResolvesWhenTheServerEnds() throws Exception {
        events.publish("7 speed 40 kmh");
        events.publish("8 speed 90 kmh");
        events.publish("7 fuel 12 l");
        JsPromise promise = new JsPromise();
        JavaOnlyMap request = address();
        request.putString("id", "7");
        request.putString("project_name", "fleet");
        module.stream(request, promise.promise);
        // Ending the server's input is what lets the stream promise resolve with status true.
        events.endInput();

        assertEquals(Map.of("status", "true"), promise.settle().resolved);
        assertEquals(List.of(
                Map.of("id", "7", "key", "speed", "value", "40", "type", "kmh"),
                Map.of("id", "7", "key", "fuel", "value", "12", "type", "l")), awaitEvents("onSessionConnect", 2));
    }

    @Test
    public void streamErrorPaths() throws Exception {
        int port = server.getPort();
        // The server is stopped first so the address refuses connections; the promise still
        // resolves true and the failure shows up as an onSessionEnded event with status false.
        server.shutdownNow().awaitTermination();
        JsPromise unreachable = new JsPromise();
        module.stream(JavaOnlyMap.of("ip", "127.0.0.1", "port", port, "id", "7", "project_name", "fleet"),
                unreachable.promise);
        assertEquals(Map.of("status", "true"), unreachable.settle().resolved);
        assertEquals(List.of(Map.of("status", "false")), awaitEvents("onSessionEnded", 1));

        JsPromise noId = new JsPromise();
        // Without an id the call rejects with code EUNSPECIFIED and never resolves.
        module.stream(JavaOnlyMap.of("ip", "127.0.0.1", "port", port, "project_name", "fleet"), noId.promise);
        assertNull(noId.settle().resolved);
        assertEquals("EUNSPECIFIED", noId.rejected.get("code"));
    }

    @Test
    public void eventStreamsIdThreeUntilCancelStreamCancelsIt() throws Exception {
        events.publish("3 door open sensor");
        events.publish("4 door closed sensor");
        JsPromise promise = new JsPromise();
        module.event(address(), promise.promise);

        // event resolves with message final while its stream stays open for lines published later.
        assertEquals(Map.of("message", "final"), promise.settle().resolved);
        assertEquals(List.of(Map.of("id", "3", "key", "door", "value", "open")), awaitEvents("onSessionConnect", 1));
        events.publish("3 door closed sensor");
        assertEquals(Map.of("id", "3", "key", "door", "value", "closed"), awaitEvents("onSessionConnect", 2).get(1));

        // After cancelStream, a line published 500 ms later adds no event, and the count stays at
        // 2 after the full wait.
        assertEquals(Map.of("message", "success"), module.cancelStream().toHashMap());
        Thread.sleep(500);
        events.publish("3 door open sensor");
        assertEquals(2, awaitEvents("onSessionConnect", 3).size());
    }

    @Test
    public void cancelStreamWithNoStreamOpenSucceeds() {
        // Cancelling with no stream open still reports success.
        assertEquals(Map.of("message", "success"), module.cancelStream().toHashMap());
    }

    @Test
    public void sampleMethodCallsBackWithBothArguments() {
        Object[] answer = new Object[1];
        // GrpcModule is built directly, outside any package, and its callback gets one formatted
        // string with both arguments.
        new GrpcModule(host.context).sampleMethod("hello", 7, args -> answer[0] = args[0]);

        assertEquals("Received numberArgument: 7 stringArgument: hello", answer[0]);
    }
}
