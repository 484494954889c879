// The start command: launches MainActivity under Robolectric, as the app's users start it, with the
// engine and its six plug-ins, and plays the app's Dart side from a calls file, printing every reply
// and event that comes back. It does the host's part (Android's and the Dart side's) and no more.
package com.galrevex.digihaler.example

import android.content.Intent
import android.os.Looper
import com.galrevex.digihaler.MainActivity
import com.galrevex.digihaler.host.DartSide
import io.flutter.plugin.common.JSONMethodCodec
import io.flutter.plugin.common.StandardMethodCodec
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val CALLS_PROPERTY = "digihaler.calls"

fun main(args: Array<String>) {
    System.setProperty(CALLS_PROPERTY, File(args.firstOrNull() ?: "example/calls.txt").absolutePath)
    // Robolectric gives its Android only to a JUnit runner, so the app is started through one.
    val result = JUnitCore().run(StartApp::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() = Player(File(System.getProperty(CALLS_PROPERTY))).play()
}

/**
 * Lines of the calls file, one call a line:
 * - `<channel> <method> <JSON arguments>` sends a method call and prints its reply;
 * - `listen <channel>` prints that event channel's events from then on;
 * - `wait <ms>` lets that much time pass on the main looper.
 */
class Player(private val calls: File) {
    private val looper = shadowOf(Looper.getMainLooper())
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val main = DartSide(activity.flutterEngine!!)
    private val diagnosticLog = File(activity.filesDir.parentFile, "app_flutter/diagnostic.log")

    fun play() {
        println("MainActivity started")
        calls.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            log(line)
            val (kind, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
            when (kind) {
                "wait" -> pass(rest.toLong())
                "listen" -> main.listen(rest, codec(rest)) { println("  $rest: $it") }
                else -> call(main, line)
            }
            pass(0)
        }
    }

    // The app's Dart side keeps a diagnostic log of what it does, in app_flutter/ beside files/.
    private fun log(line: String) {
        diagnosticLog.parentFile.mkdirs()
        diagnosticLog.appendText("$line\n")
    }

    private fun codec(channel: String) =
        if (channel.contains("firebase_messaging")) JSONMethodCodec.INSTANCE else StandardMethodCodec.INSTANCE

    private fun call(dart: DartSide, line: String) {
        val (channel, method, arguments) = (line.split(Regex("\\s+"), 3) + "null").let { Triple(it[0], it[1], it[2]) }
        val codec = codec(channel)
        val json = JSONTokener(arguments).nextValue()
        dart.call(channel, method, if (codec == JSONMethodCodec.INSTANCE) json else plain(json), codec) {
            println("  $channel $method → $it")
        }
    }

    // JSON arguments as the standard codec hands them: lists, maps, numbers, strings.
    private fun plain(json: Any?): Any? = when (json) {
        JSONObject.NULL -> null
        is JSONArray -> (0 until json.length()).map { plain(json.get(it)) }
        is JSONObject -> json.keys().asSequence().associateWith { plain(json.get(it)) }
        else -> json
    }

    // Time passes on the main looper in steps, beside the app's own threads.
    private fun pass(ms: Long) {
        var left = ms
        do {
            val step = minOf(left, 10)
            if (step > 0) Thread.sleep(step)
            looper.idleFor(Duration.ofMillis(step))
            left -= step
        } while (left > 0)
        looper.idle()
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("  started activity: ${describe(it)}") }
    }

    private fun describe(intent: Intent): String {
        val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            ?: return "${intent.action}"
        val stream = inner.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)
        return "${intent.action} \"${intent.getCharSequenceExtra(Intent.EXTRA_TITLE)}\": ${inner.action} $stream"
    }
}
