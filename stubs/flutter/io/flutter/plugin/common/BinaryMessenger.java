// Stand-in for the Flutter embedding (the host program that loads the plug-ins), which no registry
// here serves: messages cross between the platform side and the Dart side within the process.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    void send(String channel, ByteBuffer message);

    /** Sends a message to the other side; callback gets its reply, null when no handler answers. */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }
}
