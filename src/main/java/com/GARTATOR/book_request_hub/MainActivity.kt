/*
 * Connects the Flutter side to a native media notification. At creation it registers the audio
 * notification channel on Android O and later. When the engine is configured it opens a
 * MethodChannel and hands it to NotificationActionReceiver, so notification button taps reach
 * Dart. It also turns "showMediaNotification" and "cancelNotification" calls into intents for
 * MediaPlaybackService. Whether an intent asks to start or to update depends on the service's
 * static running flag, so this class holds no playback state of its own.
 */
package com.GARTATOR.book_request_hub

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity: FlutterActivity() {
    /**
     * The Dart side must open a channel with exactly this name, or its calls never reach the
     * handler below.
     */
    private val CHANNEL = "com.GARTATOR.book_request_hub/notification"
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Notification channels exist only from Android O, so earlier versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
        
        Log.d("MainActivity", "✓ MainActivity onCreate called")
    }
    
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        
        // Setup method channel for notification updates
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        
        // Store reference for receivers
        NotificationActionReceiver.methodChannel = channel
        
        // Each engine configuration replaces the receiver's shared channel, so button taps go to
        // the engine attached most recently.
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "showMediaNotification" -> {
                    // Missing or null arguments fall back to defaults. With both second counts at
                    // 0, the service shows no seconds counter and an empty bar out of 100.
                    val title = call.argument<String>("title") ?: "NyaNa Audio"
                    val progress = call.argument<String>("progress") ?: ""
                    val isPlaying = call.argument<Boolean>("isPlaying") ?: false
                    val currentSeconds = call.argument<Int>("currentSeconds") ?: 0
                    val totalSeconds = call.argument<Int>("totalSeconds") ?: 0
                    
                    startOrUpdateForegroundService(title, progress, isPlaying, currentSeconds, totalSeconds)
                    // Success is returned once the intent is sent, not once the notification is
                    // shown. A failure to start the service is only logged.
                    result.success(null)
                }
                "cancelNotification" -> {
                    stopForegroundService()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }
    
    private fun startOrUpdateForegroundService(
        title: String,
        progress: String,
        isPlaying: Boolean,
        currentSeconds: Int,
        totalSeconds: Int
    ) {
        val intent = Intent(this, MediaPlaybackService::class.java).apply {
            // The service handles START and UPDATE in one branch and picks startForeground or
            // notify from its own flag, so this choice only labels the intent.
            action = if (MediaPlaybackService.isServiceRunning()) {
                MediaPlaybackService.ACTION_UPDATE
            } else {
                MediaPlaybackService.ACTION_START
            }
            putExtra("title", title)
            putExtra("progress", progress)
            putExtra("isPlaying", isPlaying)
            putExtra("currentSeconds", currentSeconds)
            putExtra("totalSeconds", totalSeconds)
        }
        try {
            // From Android O a foreground service is started this way. The service then calls
            // startForeground on its first command, as that start requires.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
            
            Log.d("MainActivity", "🚀 Foreground service start/update sent")
        } catch (e: Exception) {
            Log.e("MainActivity", "❌ Error starting foreground service: ${e.message}")
        }
    }
    
    private fun stopForegroundService() {
        try {
            val intent = Intent(this, MediaPlaybackService::class.java).apply {
                action = MediaPlaybackService.ACTION_STOP
            }
            // If the service is not running, this creates it and its onCreate acquires the wake
            // lock. The STOP action then stops it at once, and onDestroy releases the lock.
            startService(intent)
            Log.d("MainActivity", "⏹ Foreground service stop sent")
        } catch (e: Exception) {
            Log.e("MainActivity", "❌ Error stopping foreground service: ${e.message}")
        }
    }
    
    /**
     * Uses the same channel ID and settings that MediaPlaybackService registers. Creating a
     * channel that already exists does not fail, so either class may run first.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "com.GARTATOR.book_request_hub.audio",
                "NyaNa Audio Playback",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Audio playback controls"
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setSound(null, null)
                enableVibration(false)
                enableLights(false)
            }
            
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
            Log.d("MainActivity", "✓ Notification channel created")
        }
    }
}
