/*
 * Checks the logging channel's two methods against a diagnostic log that is written before each
 * test. shareLogs starts a chooser around an ACTION_SEND intent whose content URI reads back the
 * log's bytes. uploadLogsS3 copies the log into a development or production bucket chosen by
 * isDev, and answers with a number that rises by one for each upload: 1, 2, then 3.
 */
package com.galrevex.digihaler.logging

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.galrevex.digihaler.MainActivity
import com.galrevex.digihaler.host.DartSide
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    private val channel = "com.galrevex.digihaler/logging"
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartSide(activity.flutterEngine!!)
    // Written by the app's Dart side, in app_flutter/ beside files/.
    private val log = File(activity.filesDir.parentFile, "app_flutter/diagnostic.log").apply {
        parentFile!!.mkdirs()
        writeText("12:00 connected to 305419896\n12:01 pulled 3 events\n")
    }

    @Test
    fun shareLogsStartsAChooserWithTheLogsContentUri() {
        assertTrue(dart.call(channel, "shareLogs").answered)

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share logs using", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The read grant lets the app that receives the intent open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.solroto.daq.release.provider", uri.authority)
        // Reading through the content resolver rather than the file checks that the provider
        // serves the log itself.
        assertArrayEquals(log.readBytes(), activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }

    @Test
    fun uploadLogsS3StoresTheLogInTheChosenBucketAndAnswersWhenTheTransferCompletes() {
        // The transfer's listener hears of its end later, on the main thread.
        val upload = { code: String, isDev: Boolean ->
            dart.call(channel, "uploadLogsS3", mapOf("referenceCode" to code, "isDev" to isDev)).also { shadowOf(Looper.getMainLooper()).idle() }
        }

        // isDev true picks digihaler-logs-development and false picks digihaler-logs-production,
        // and the object key is the reference code plus .txt, as the assertions below read back.
        assertEquals(1, upload("ABC123", true).value)
        assertEquals(2, upload("XYZ789", false).value)

        assertArrayEquals(log.readBytes(), File(TransferUtility.bucketDir(activity, "digihaler-logs-development"), "ABC123.txt").readBytes())
        assertArrayEquals(log.readBytes(), File(TransferUtility.bucketDir(activity, "digihaler-logs-production"), "XYZ789.txt").readBytes())

        // The same code again uploads the log as it is now, and leaves no copy behind.
        log.appendText("12:02 disconnected\n")
        // The production copy of ABC123.txt holds the appended line, so the log is read at upload
        // time.
        assertEquals(3, upload("ABC123", false).value)
        assertArrayEquals(log.readBytes(), File(TransferUtility.bucketDir(activity, "digihaler-logs-production"), "ABC123.txt").readBytes())
        assertFalse(File("${activity.filesDir}ABC123.txt").exists())
    }
}
