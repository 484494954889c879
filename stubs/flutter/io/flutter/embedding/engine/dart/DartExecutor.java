// Stand-in for the Flutter embedding: an engine's messenger. The plug-ins use this platform end;
// getDartEnd() is the Dart side's end of the same messenger, through which the app's Dart code
// (played by the example and the tests) calls the plug-ins and receives their messages.
package io.flutter.embedding.engine.dart;

import android.content.res.AssetManager;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.FlutterCallbackInformation;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> platformHandlers = new HashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new HashMap<>();
    private final BinaryMessenger dartEnd = new End(dartHandlers, platformHandlers);
    private final BinaryMessenger platformEnd = new End(platformHandlers, dartHandlers);
    private DartCallback dartCallback;

    /**
     * This stub only stores the callback; Flutter's DartExecutor runs the callback's Dart entry
     * point.
     */
    public void executeDartCallback(DartCallback dartCallback) {
        this.dartCallback = dartCallback;
    }

    /** The callback that this engine was asked to run, for the Dart side to act as; null if none. */
    public DartCallback getDartCallback() {
        return dartCallback;
    }

    public BinaryMessenger getDartEnd() {
        return dartEnd;
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        platformEnd.send(channel, message);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        platformEnd.send(channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        platformEnd.setMessageHandler(channel, handler);
    }

    private static final class End implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> own;
        private final Map<String, BinaryMessageHandler> other;

        End(Map<String, BinaryMessageHandler> own, Map<String, BinaryMessageHandler> other) {
            this.own = own;
            this.other = other;
        }

        @Override
        public void send(String channel, ByteBuffer message) {
            send(channel, message, null);
        }

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            BinaryMessageHandler handler;
            synchronized (other) {
                handler = other.get(channel);
            }
            BinaryReply reply = callback == null ? r -> { } : callback;
            if (handler == null) {
                reply.reply(null);
            } else {
                // The handler runs at once on the sending thread, whereas Flutter delivers each
                // message asynchronously to the other side's thread.
                handler.onMessage(message == null ? null : message.asReadOnlyBuffer(), reply);
            }
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            synchronized (own) {
                if (handler == null) {
                    own.remove(channel);
                } else {
                    own.put(channel, handler);
                }
            }
        }
    }

    public static class DartCallback {
        public final AssetManager androidAssetManager;
        public final String pathToBundle;
        public final FlutterCallbackInformation callbackHandle;

        public DartCallback(AssetManager androidAssetManager, String pathToBundle, FlutterCallbackInformation callbackHandle) {
            this.androidAssetManager = androidAssetManager;
            this.pathToBundle = pathToBundle;
            this.callbackHandle = callbackHandle;
        }
    }
}
