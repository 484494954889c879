// Stand-in for the app's Dart side, which lives outside this repository: it calls the plug-ins,
// listens to their event channels and answers their calls through the Dart end of an engine's
// messenger.
package com.galrevex.digihaler.host

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodCodec
import io.flutter.plugin.common.StandardMethodCodec

class DartSide(val engine: FlutterEngine) {
    private val dartEnd get() = engine.dartExecutor.dartEnd

    /** The callback that the engine runs as its Dart entry point, or null. */
    val callbackName: String? get() = engine.dartExecutor.dartCallback?.callbackHandle?.callbackName

    fun call(channel: String, method: String, arguments: Any? = null, codec: MethodCodec = StandardMethodCodec.INSTANCE,
             onAnswer: (Reply) -> Unit = {}): Reply {
        val reply = Reply(onAnswer)
        MethodChannel(dartEnd, channel, codec).invokeMethod(method, arguments, reply)
        return reply
    }

    /** Listens to an event channel; each event, error and the end of the stream go to onEvent. */
    fun listen(channel: String, codec: MethodCodec = StandardMethodCodec.INSTANCE, onEvent: (Any?) -> Unit): Reply {
        dartEnd.setMessageHandler(channel) { message, reply ->
            onEvent(if (message == null) END_OF_STREAM else try {
                codec.decodeEnvelope(message)
            } catch (e: FlutterException) {
                e
            })
            reply.reply(null)
        }
        return call(channel, "listen", null, codec)
    }

    /** Answers the platform side's calls on a channel with what handler returns. */
    fun handle(channel: String, codec: MethodCodec = StandardMethodCodec.INSTANCE, handler: (MethodCall) -> Any?) {
        MethodChannel(dartEnd, channel, codec).setMethodCallHandler { call, result -> result.success(handler(call)) }
    }

    companion object {
        const val END_OF_STREAM = "(end of stream)"
    }
}

/** A Dart call's answer, once it comes. */
class Reply(private val onAnswer: (Reply) -> Unit = {}) : MethodChannel.Result {
    var answered = false
        private set
    var value: Any? = null
        private set
    var errorCode: String? = null
        private set
    var errorMessage: String? = null
        private set
    var notImplemented = false
        private set

    override fun success(result: Any?) = answer { value = result }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
    }

    override fun notImplemented() = answer { notImplemented = true }

    private fun answer(record: () -> Unit) {
        check(!answered) { "A call was answered twice" }
        answered = true
        record()
        onAnswer(this)
    }

    override fun toString() = when {
        !answered -> "(no answer yet)"
        notImplemented -> "not implemented"
        errorCode != null -> "error $errorCode: $errorMessage"
        else -> "$value"
    }
}
