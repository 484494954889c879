/*
 * Exercises the push path from end to end. The main engine's firebase_messaging channel stores a
 * dispatcher handle and a listener handle, and DigihalerMessagingService receives messages.
 * NotificationPumpService queues those messages, starts a background engine that runs the
 * registered dispatcher callback, and dispatches the queue once that engine's Dart side calls
 * initialized. Both channels use the JSON codec, and each dispatch is a two-element array of the
 * listener handle and the message map.
 */
package com.galrevex.digihaler.firebase

import android.content.Context
import android.os.Looper
import com.galrevex.digihaler.MainActivity
import com.galrevex.digihaler.host.AndroidHost
import com.galrevex.digihaler.host.DartSide
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugin.common.JSONMethodCodec
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.FlutterCallbackInformation
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessagingTest {
    private val channel = "com.galrevex.digihaler/firebase_messaging"
    private val background = "com.galrevex.digihaler/firebase_messaging_background"
    private val json = JSONMethodCodec.INSTANCE
    /**
     * Only the dispatcher handle is registered with FlutterCallbackInformation, so it alone names
     * Dart code that the background engine can run.
     */
    private val dispatcher = 7_000_000_001L
    private val listener = 7_000_000_002L
    private val looper = shadowOf(Looper.getMainLooper())
    private val registries = mutableListOf<PluginRegistry>()
    private val dispatched = mutableListOf<JSONArray>()
    private lateinit var dart: DartSide

    @Before
    fun start() {
        // The pump's state lives for the process; each test starts a new one.
        NotificationPumpService.engine = null
        NotificationPumpService.backgroundChannel = null
        NotificationPumpService.serviceStarted.set(false)
        NotificationPumpService.flutterViewStarting.set(false)
        NotificationPumpService.messageQueue.clear()
        NotificationPumpService.messageListenerHandle = null
        // The registrant is swapped for one that records each plugin registry, so the tests can
        // count how often the background engine registers plug-ins.
        NotificationPumpService.setPluginRegistrant { registries += it }
        FlutterCallbackInformation.registerCallback(dispatcher, "pushDispatcher", "package:app/push.dart")
        dart = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!)
    }

    private fun push(id: String?) {
        // A null id delivers a null message, which the last test uses to check that nothing is
        // started.
        val message = id?.let { RemoteMessage("sender", null, it, null, mapOf("text" to "take $it")) }
        AndroidHost.service(DigihalerMessagingService::class.java).onMessageReceived(message)
        // The main looper is drained, so whatever the service posted has run before the next step.
        looper.idle()
    }

    private fun storeHandles() {
        dart.call(channel, "storeDispatchCallback", JSONArray().put(dispatcher), json)
        dart.call(channel, "registerMessageListener", JSONArray().put(listener), json)
    }

    // Ten seconds on, the background engine runs; its Dart side records what is dispatched to it.
    private fun backgroundDart(): DartSide {
        looper.idleFor(Duration.ofSeconds(10))
        // Dispatches are recorded from here on, and the tests send initialized only after this
        // point.
        return DartSide(NotificationPumpService.engine!!).apply { handle(background, json) { dispatched += it.arguments as JSONArray } }
    }

    /**
     * Element 1 of each dispatched array is the message map, and element 0 is the listener handle.
     */
    private fun messageIds() = dispatched.map { it.getJSONObject(1).getString("messageId") }

    @Test
    fun getTokenAnswersThisInstallsToken() {
        val token = dart.call(channel, "getToken", null, json).value as String
        assertTrue(token.isNotEmpty())
        assertEquals(token, dart.call(channel, "getToken", null, json).value)
    }

    @Test
    fun topicsAreSubscribedAndUnsubscribed() {
        assertTrue(dart.call(channel, "subscribeToTopic", "reminders", json).answered)
        assertEquals(setOf("reminders"), FirebaseMessaging.getInstance().topics)
        assertTrue(dart.call(channel, "unsubscribeFromTopic", "reminders", json).answered)
        assertEquals(emptySet<String>(), FirebaseMessaging.getInstance().topics)
    }

    @Test
    fun handlesAreStoredInThePreferences() {
        storeHandles()
        // Both handles are read back with -1 as the default, so a missing key fails as a mismatch
        // rather than with an exception.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(NotificationPumpService.SHARED_PREFS_KEY, Context.MODE_PRIVATE)
        assertEquals(dispatcher, prefs.getLong(NotificationPumpService.CALLBACK_DISPATCHER_HANDLE_KEY, -1))
        assertEquals(listener, prefs.getLong(NotificationPumpService.CALLBACK_MESSAGE_LISTENER_HANDLE_KEY, -1))
    }

    @Test
    fun messagesQueueUntilTheBackgroundEngineIsInitialized() {
        storeHandles()
        push("m1")
        push("m2")
        // Nine seconds after the first message the engine is still absent; the ten more seconds in
        // backgroundDart start it.
        looper.idleFor(Duration.ofSeconds(9))
        assertNull(NotificationPumpService.engine)

        val engine = backgroundDart()
        assertEquals("pushDispatcher", engine.callbackName)
        // One recorded registry means the registrant ran once, for the background engine.
        assertEquals(1, registries.size)
        assertTrue(engine.call(background, "initialized", null, json).answered)
        looper.idle()
        // m3, pushed after initialization, is also dispatched, after the two messages that waited
        // in the queue.
        push("m3")

        assertEquals(listOf("m1", "m2", "m3"), messageIds())
        assertEquals(listener, dispatched[0].getLong(0))
        val message = dispatched[0].getJSONObject(1)
        assertEquals("sender", message.getString("from"))
        assertEquals("take m1", message.getJSONObject("data").getString("text"))
        // isNull holds whether to is absent or null, so this checks only that no recipient value
        // is sent.
        assertTrue(message.isNull("to"))
    }

    @Test
    fun aListenerRegisteredAfterTheFirstMessageReceivesIt() {
        dart.call(channel, "storeDispatchCallback", JSONArray().put(dispatcher), json)
        push("m1")
        // The listener handle is stored after m1 is queued, yet the dispatch carries it, so the
        // handle is read at dispatch time rather than at queue time.
        dart.call(channel, "registerMessageListener", JSONArray().put(listener), json)
        backgroundDart().call(background, "initialized", null, json)
        looper.idle()

        assertEquals(listener, dispatched.single().getLong(0))
    }

    @Test
    fun shutdownEndsTheEngineAndTheNextMessageBuildsAFreshOne() {
        storeHandles()
        push("m1")
        val first = backgroundDart()
        first.call(background, "initialized", null, json)
        // shutdown from the background Dart side ends the engine and clears
        // NotificationPumpService.engine.
        first.call(background, "shutdown", null, json)
        looper.idle()
        assertNull(NotificationPumpService.engine)

        push("m2")
        val second = backgroundDart()
        // The next message builds a new engine instead of reusing the ended one, and each message
        // still arrives exactly once.
        assertNotSame(first.engine, second.engine)
        second.call(background, "initialized", null, json)
        looper.idle()
        assertEquals(listOf("m1", "m2"), messageIds())
    }

    @Test
    fun withoutADispatcherTheMessageWaitsAndANullMessageStartsNothing() {
        push(null)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService())

        push("m1")
        // With no stored dispatcher handle, twenty seconds pass and the message stays queued and
        // serviceStarted stays false, although the service itself is running.
        looper.idleFor(Duration.ofSeconds(20))
        assertNull(NotificationPumpService.engine)
        assertEquals(listOf("m1"), NotificationPumpService.messageQueue.map { it["messageId"] })
        assertFalse(NotificationPumpService.serviceStarted.get())
        assertNotNull(AndroidHost.running(NotificationPumpService::class.java))
    }
}
