// Stand-in for the Flutter embedding: the Dart callbacks that the Dart side registered, each under
// its handle (as Dart's PluginUtilities does).
package io.flutter.view;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FlutterCallbackInformation {
    private static final Map<Long, FlutterCallbackInformation> registered = new ConcurrentHashMap<>();

    public final String callbackName;
    public final String callbackClassName;
    public final String callbackLibraryPath;

    private FlutterCallbackInformation(String callbackName, String callbackClassName, String callbackLibraryPath) {
        this.callbackName = callbackName;
        this.callbackClassName = callbackClassName;
        this.callbackLibraryPath = callbackLibraryPath;
    }

    /** Called by the Dart side: registers a top-level Dart function under a handle. */
    public static void registerCallback(long handle, String callbackName, String callbackLibraryPath) {
        registered.put(handle, new FlutterCallbackInformation(callbackName, "", callbackLibraryPath));
    }

    /** What the Dart side registered under that handle, null for an unknown one. */
    public static FlutterCallbackInformation lookupCallbackInformation(long handle) {
        return registered.get(handle);
    }
}
