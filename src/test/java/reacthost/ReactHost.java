/*
 * Builds a ReactApplicationContext whose getJSModule returns a proxy, so every JS module call, an
 * emit of a name and a payload, is printed and stored as a JsEvent. Tests read those events by
 * name, call @ReactMethods reflectively, and settle promises by spinning the main looper. The
 * shadows keep React Native's native map classes in a LinkedHashMap, so WritableNativeMap puts and
 * ReadableNativeMap reads work on a plain JVM.
 */
package reacthost;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays the React Native host, whose JS engine and native (C++) bridge cannot run on a JVM, and no
 * more: a ReactApplicationContext over the Robolectric application whose JS side records and
 * prints every event it is sent, promises as JS would pass them, and shadows that keep React
 * Native's native maps in Java (registered in robolectric.properties). Android itself is played by
 * Robolectric.
 */
public class ReactHost {

    /** An event sent to JS through RCTDeviceEventEmitter. */
    public static final class JsEvent {
        public final String name;
        public final Map<String, Object> data;

        JsEvent(String name, Map<String, Object> data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            // Used by the JS <- log line, printing the name followed by the payload map.
            return name + " " + data;
        }
    }

    /**
     * A copy-on-write list, because events are added from other threads while tests read them on
     * the test thread.
     */
    public final List<JsEvent> events = new CopyOnWriteArrayList<>();
    public final ReactApplicationContext context;

    public ReactHost() {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                // Every call on the proxy is taken as an emit, with the event name first and the
                // payload second, whatever the method.
                return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(),
                        new Class<?>[] {jsInterface}, (proxy, method, args) -> {
                            JsEvent event = new JsEvent((String) args[0], plain(args[1]));
                            System.out.println("JS <- " + event);
                            events.add(event);
                            // null serves as the result of the void emit call.
                            return null;
                        }));
            }
        };
    }

    /** The module a package registers, as the app's module registry gets it. */
    public <T> T module(ReactPackage reactPackage, Class<T> type) {
        // Takes only the first module; both packages here register exactly one.
        return type.cast(reactPackage.createNativeModules(context).get(0));
    }

    /** Calls a module's @ReactMethod as the bridge does, which reaches private ones too. */
    public static void call(Object module, String name, Object... args) throws ReflectiveOperationException {
        // getDeclaredMethods skips inherited methods, and the first name match wins, so overloads
        // are not told apart; the args are passed as given.
        for (Method method : module.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                method.setAccessible(true);
                method.invoke(module, args);
                return;
            }
        }
        // Thrown only when no declared method has both the name and the annotation.
        throw new NoSuchMethodException(name);
    }

    /** The data of every event of that name sent to JS so far. */
    public List<Map<String, Object>> events(String name) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (JsEvent event : events) {
            if (event.name.equals(name)) {
                data.add(event.data);
            }
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> plain(Object value) {
        // A ReadableMap becomes a HashMap; null passes through, and anything else that is not a
        // Map fails with a ClassCastException.
        return value instanceof ReadableMap ? ((ReadableMap) value).toHashMap() : (Map<String, Object>) value;
    }

    /** A promise as JS passes it; the host settles it on the main looper. */
    public static final class JsPromise {
        /**
         * Both stay null until settled; settle stops at the first one that is set.
         */
        public Map<String, Object> resolved;
        public Map<String, Object> rejected;
        /**
         * PromiseImpl calls each callback with a single argument; the reject one gets the error
         * map it builds, from which tests read code.
         */
        public final Promise promise = new PromiseImpl(
                args -> resolved = plain(args[0]), args -> rejected = plain(args[0]));

        /** Runs the main looper until the promise settles, for up to 10 s. */
        public JsPromise settle() throws InterruptedException {
            // Up to 1000 rounds of idling plus a 10 ms sleep, about 10 s, so background threads
            // have time to post their result to the looper.
            for (int i = 0; i < 1000 && resolved == null && rejected == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println("promise: resolved " + resolved + ", rejected " + rejected);
            return this;
        }
    }

    /** The native library cannot load on a JVM. */
    @Implements(value = ReactBridge.class, isInAndroidSdk = false)
    public static class ShadowReactBridge {
        @Implementation
        public static void staticInit() {
        }
    }

    /** The native side of a map, kept in Java; ints are stored as Double, as the bridge does. */
    @Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
    public static class ShadowReadableNativeMap {
        /**
         * A LinkedHashMap keeps insertion order, so the keys, values and types arrays stay aligned
         * by index.
         */
        final Map<String, Object> values = new LinkedHashMap<>();

        @Implementation
        protected String[] importKeys() {
            return values.keySet().toArray(new String[0]);
        }

        @Implementation
        protected Object[] importValues() {
            return values.values().toArray();
        }

        @Implementation
        protected Object[] importTypes() {
            List<ReadableType> types = new ArrayList<>();
            for (Object value : values.values()) {
                // Only three types come out: Null, String, and Number for everything else.
                types.add(value == null ? ReadableType.Null : value instanceof String ? ReadableType.String : ReadableType.Number);
            }
            return types.toArray();
        }
    }

    /** Only makes Robolectric take over the natives of the arrays a rejection builds; they are not read. */
    @Implements(value = WritableNativeArray.class, isInAndroidSdk = false)
    public static class ShadowWritableNativeArray {
    }

    /**
     * Extends the readable shadow, so a map written through putString or putInt reads back through
     * the same values.
     */
    @Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
    public static class ShadowWritableNativeMap extends ShadowReadableNativeMap {
        @Implementation
        protected void putString(String key, String value) {
            values.put(key, value);
        }

        @Implementation
        protected void putInt(String key, int value) {
            // Ints are stored widened to double, which is why the overlay test compares emitted
            // minutes as doubles.
            values.put(key, (double) value);
        }
    }
}
