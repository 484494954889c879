/*
 * Bridges a Flutter method channel to two log actions on the diagnostic log kept under the app's
 * app_flutter directory: sharing it through the system chooser, or uploading a renamed copy to S3
 * and answering Dart with the transfer id. The channel is created when the plugin attaches to the
 * engine, but its handler is only installed when an activity attaches, because both actions need
 * that activity. Config-change detach and reattach reuse the normal detach and attach paths, so
 * the handler is dropped and then rebuilt around the new activity. An upload answers Dart later,
 * from the transfer listener.
 */
package com.galrevex.digihaler.logging

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.config.AWSConfiguration
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.galrevex.digihaler.R
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

class LoggingPlugin : FlutterPlugin, ActivityAware {
    companion object {
        private const val channelName = "com.galrevex.digihaler/logging"
    }

    /**
     * Created on engine attach and nulled on engine detach, so the handler calls below do nothing
     * while it is null.
     */
    private var methodChannel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel =  MethodChannel(binding.binaryMessenger, channelName)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        this.methodChannel?.setMethodCallHandler(null)
        this.methodChannel = null
    }

    /**
     * [ActivityAware] methods - START
     */
    override fun onDetachedFromActivity() {
        this.releaseActivity()
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        val activity = binding.activity
        this.registerActivity(activity)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        this.onDetachedFromActivity()
    }
    /**
     *  [ActivityAware] methods - END
     */

    private fun registerActivity(activity: Activity) {
        // The handler captures this activity, and registering again replaces it, so the handler
        // always refers to the most recently attached activity.
        methodChannel?.setMethodCallHandler(object : MethodChannel.MethodCallHandler {
            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                if (call.method == "shareLogs") {
                    shareLogs(activity)
                    // Answers as soon as the chooser is started and does not wait for the user to
                    // pick a target.
                    result.success(null)
                } else if(call.method == "uploadLogsS3") {
                    val referenceCode: String? = call.argument("referenceCode")
                    val isDev: Boolean? = call.argument("isDev")

                    // The result is answered from inside the callback, after the transfer ends,
                    // not when this call returns.
                    uploadLogsS3(activity, referenceCode, isDev) { uploadIdentifier ->
                        // The transfer's listener hands on its id on COMPLETED, or -1 on error,
                        // which is reported to Dart as an error.
                        if (uploadIdentifier > 0) {
                            result.success(uploadIdentifier)
                        } else {
                            result.error("S3Transfer Failure", "Upload id = $uploadIdentifier", -1)

                        }
                    }

                } else {
                    result.notImplemented()
                }
            }
        })
    }

    private fun releaseActivity() {
        this.methodChannel?.setMethodCallHandler(null)
    }

    fun shareLogs(activity: Activity) {
        val file = getDiagnosticFile(activity);

        // Turns the private file into a content URI that the receiving app can open.
        val uri = FileProvider.getUriForFile(
                activity,
                "com.solroto.daq.release.provider",
                file
        )

        val intent = Intent(Intent.ACTION_SEND)
        // Assigning flags replaces any existing ones, and addFlags then adds write access on top
        // of read access.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        activity.startActivity(
                Intent.createChooser(intent, "Share logs using")
        )

    }

    private fun getDiagnosticFile(activity: Activity): File {
        val filesDir: File = activity.filesDir
        val rootDir: String = filesDir.path
        // Every case-insensitive "files" in the path is replaced, so "/data/user/0/pkg/files"
        // becomes "/data/user/0/pkg//app_flutter/diagnostic.log".
        return File(rootDir.replace("files", "/app_flutter/" + "diagnostic.log", true))
    }


    private fun uploadLogsS3(activity: Activity, referenceCode: String?, isDev: Boolean?, onDone: (Int) -> Unit) {
        val destination: String = activity.filesDir.toString()

        val file = getDiagnosticFile(activity)

        // The destination has no trailing slash, so code "ABC" gives "/data/data/app/filesABC.txt"
        // and a null code gives "...filesnull.txt". A repeated code overwrites the copy, which is
        // deleted once the transfer ends.
        val uploadFile : File = file.copyTo(target = File("$destination${referenceCode}" + ".txt"), overwrite = true)

        val credProvider = CognitoCachingCredentialsProvider(
                activity,
                "us-east-2:00000000-0000-0000-0000-000000000000",
                Regions.US_EAST_2
        )

        AWSMobileClient.getInstance().initialize(activity).execute()
        // A null or false isDev selects the "Production" section of the raw configuration
        // resource.
        val awsConfiguration = AWSConfiguration(
                activity,
                R.raw.awsconfiguration,
                if (isDev == true) "Development" else "Production"
        )

        val TAG = "Digihaler"


        val transferUtility =
                TransferUtility.builder()
                        .context(activity)
                        .awsConfiguration(awsConfiguration)
                        .s3Client(AmazonS3Client(credProvider))
                        .build()


        // The object key is the reference code plus ".txt", so a null code uploads as "null.txt".
        val uploadObserver: TransferObserver = transferUtility.upload(
                "$referenceCode" + ".txt",
                uploadFile
        )


        uploadObserver.setTransferListener(object: TransferListener {
            override fun onStateChanged(id: Int, state: TransferState) {
                // Only COMPLETED removes the local copy and answers Dart; other states are ignored
                // here.
                if (state == TransferState.COMPLETED) {
                    Log.d(TAG, "UPLOAD SUCCESS")
                    uploadFile.delete()
                    onDone(id)
                }
            }

            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                // For example, 512 of 2048 bytes gives 25.
                val percentage = (bytesCurrent * 100.0 / bytesTotal).toInt()

                Log.d(TAG, "ID:$id bytesCurrent: $bytesCurrent bytesTotal: $bytesTotal $percentage%")
            }

            override fun onError(id: Int, ex: Exception) {
                // The copy is deleted on failure too, so a later upload with the same code starts
                // from a fresh copy.
                uploadFile.delete()

                Log.d(TAG, "UPLOAD ERROR - - ID: $id - - EX: ${ex.message.toString()}" )
                onDone(-1)
            }

        })

    }

}
