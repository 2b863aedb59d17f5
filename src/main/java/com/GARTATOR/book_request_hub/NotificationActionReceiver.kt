/*
 * Receives notification button broadcasts and forwards the action string as a Flutter method call
 * with no arguments. It uses the MethodChannel that MainActivity stores in the companion; if none
 * is set, the call is skipped. The companion's debounce state is shared across every receiver
 * instance.
 */
package com.GARTATOR.book_request_hub

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import io.flutter.plugin.common.MethodChannel

class NotificationActionReceiver : BroadcastReceiver() {
    
    companion object {
        var methodChannel: MethodChannel? = null
        
        // Debounce for BUTTONS, not state changes!
        private var lastAction = ""
        private var lastActionTime = 0L
        private const val DEBOUNCE_MS = 800L // Ignore button clicks within 800ms of the previous one
    }
    
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "com.GARTATOR.book_request_hub.MEDIA_ACTION") {
            // A broadcast without the extra returns before the debounce state is touched.
            val action = intent.getStringExtra("action") ?: return
            
            // Debounce rapid button presses
            val now = System.currentTimeMillis()
            // Any action within 800 ms of the last accepted one is dropped, whichever button it
            // came from. For example, if a tap is accepted at t=1000, one at 1500 is ignored and
            // one at 1800 is accepted; rejected taps do not move the window.
            if (now - lastActionTime < DEBOUNCE_MS) {
                Log.d("NotificationReceiver", "⚠ Ignoring $action - too soon after $lastAction (${now - lastActionTime}ms)")
                return
            }
            
            lastAction = action
            lastActionTime = now
            
            Log.d("NotificationReceiver", "📱 Received button action: $action")
            
            try {
                // Send to Flutter
                methodChannel?.invokeMethod(action, null)
                Log.d("NotificationReceiver", "✅ Sent to Flutter: $action")
            } catch (e: Exception) {
                Log.e("NotificationReceiver", "❌ Error calling Flutter: $e")
            }
        }
    }
}
