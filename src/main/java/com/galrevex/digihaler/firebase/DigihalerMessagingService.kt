/*
 * Receives Firebase push messages and flattens each one into a map of sender, recipient, message
 * id, message type and data payload. It then starts NotificationPumpService with that map, so the
 * pump service's background engine can handle it.
 */
package com.galrevex.digihaler.firebase

import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class DigihalerMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {

        if (remoteMessage == null) {
            return
        }

        Log.d("Firebase", "Message received: " + remoteMessage)

        val messageMap = hashMapOf("from" to remoteMessage.getFrom(),
                "to" to remoteMessage.getTo(),
                "messageId" to remoteMessage.getMessageId(),
                "messageType" to remoteMessage.getMessageType(),
                "data" to remoteMessage.getData())

        val msgIntent = Intent(this, NotificationPumpService::class.java)
        // hashMapOf builds a HashMap, which putExtra stores as a Serializable extra;
        // NotificationPumpService reads it back with getSerializableExtra under the same key.
        msgIntent.putExtra("remoteMessage", messageMap)
        this.startService(msgIntent)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }
}
