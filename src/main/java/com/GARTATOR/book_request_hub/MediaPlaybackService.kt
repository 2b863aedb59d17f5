/*
 * Foreground service that keeps a media-style notification posted while audio plays. Each start
 * intent carries a title, progress text, play state and second counts, and onStartCommand rebuilds
 * the whole notification from them. The first command calls startForeground; later ones call
 * NotificationManager.notify with the same ID, which replaces the posted notification. A
 * process-wide flag in the companion records whether the service is running, and MainActivity
 * reads it. Notification buttons send broadcasts to NotificationActionReceiver, and onCreate and
 * onDestroy pair acquiring and releasing a partial wake lock.
 */
package com.GARTATOR.book_request_hub

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

class MediaPlaybackService : Service() {
    companion object {
        /**
         * startForeground and notify share this ID, so each update replaces the one notification
         * instead of adding another.
         */
        const val NOTIFICATION_ID = 100
        /**
         * Must equal the channel ID that MainActivity registers.
         */
        const val CHANNEL_ID = "com.GARTATOR.book_request_hub.audio"
        const val ACTION_START = "com.GARTATOR.book_request_hub.START_FOREGROUND"
        const val ACTION_UPDATE = "com.GARTATOR.book_request_hub.UPDATE_FOREGROUND"
        const val ACTION_STOP = "com.GARTATOR.book_request_hub.STOP_FOREGROUND"
        
        /**
         * Lives as long as the process. It is set on the first START or UPDATE and on the fallback
         * branch, and cleared on STOP and in onDestroy.
         */
        private var isRunning = false
        
        fun isServiceRunning(): Boolean {
            return isRunning
        }
    }
    
    private var wakeLock: PowerManager.WakeLock? = null
    
    override fun onCreate() {
        super.onCreate()
        Log.d("MediaPlaybackService", "✅ Service created")
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
        
        // Acquire a partial WakeLock to keep the CPU running during playback
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "NyaNa::AudioPlaybackWakeLock"
        )
        // The timeout is 24 × 60 × 60 × 1000 = 86,400,000 ms. After that the lock lapses by
        // itself, even if playback continues.
        wakeLock?.acquire(24 * 60 * 60 * 1000L) // 24 hours max
        Log.d("MediaPlaybackService", "✅ WakeLock acquired")
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Because of START_STICKY, the system may recreate the service with a null intent, which
        // lands in the else branch.
        when (intent?.action) {
            ACTION_START, ACTION_UPDATE -> {
                val title = intent.getStringExtra("title") ?: "NyaNa Audio"
                val progress = intent.getStringExtra("progress") ?: ""
                val isPlaying = intent.getBooleanExtra("isPlaying", false)
                val currentSeconds = intent.getIntExtra("currentSeconds", 0)
                val totalSeconds = intent.getIntExtra("totalSeconds", 0)
                
                val notification = buildNotification(title, progress, isPlaying, currentSeconds, totalSeconds)
                
                // The first command after creation must promote the service with startForeground,
                // because it was started through startForegroundService.
                if (!isRunning) {
                    // First time: start foreground
                    startForeground(NOTIFICATION_ID, notification)
                    isRunning = true
                    Log.d("MediaPlaybackService", "🚀 Foreground service STARTED - Android will NOT kill this app!")
                } else {
                    // Already running: just update the notification
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // setOnlyAlertOnce keeps these frequent replacements from alerting the user
                    // again.
                    notificationManager.notify(NOTIFICATION_ID, notification)
                }
                
                Log.d("MediaPlaybackService", "🔔 Notification updated (playing=$isPlaying, $currentSeconds/$totalSeconds)")
            }
            
            ACTION_STOP -> {
                Log.d("MediaPlaybackService", "⏹ Stopping foreground service")
                // Clearing the flag first means the next show call from MainActivity sends START.
                isRunning = false
                // STOP_FOREGROUND_REMOVE also takes the notification down instead of leaving it
                // detached.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                // NOT_STICKY keeps the system from recreating a service that was stopped on
                // purpose.
                return START_NOT_STICKY
            }
            
            else -> {
                // Fallback: start as foreground with a default notification
                val notification = buildNotification("NyaNa Audio", "", false, 0, 0)
                // Promotes the service even for an unknown or null action, so a sticky restart
                // still shows a notification.
                startForeground(NOTIFICATION_ID, notification)
                isRunning = true
            }
        }
        return START_STICKY // Restart automatically if killed
    }
    
    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
    
    override fun onDestroy() {
        super.onDestroy()
        isRunning = false
        
        // Release WakeLock
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
            Log.d("MediaPlaybackService", "✅ WakeLock released")
        }
        
        Log.d("MediaPlaybackService", "✅ Service destroyed")
    }
    
    private fun buildNotification(
        title: String,
        progress: String,
        isPlaying: Boolean,
        currentSeconds: Int,
        totalSeconds: Int
    ): Notification {
        // Create action buttons with CUTE EMOJI!
        val rewindBtn = NotificationCompat.Action(
            android.R.drawable.ic_media_rew,
            "⏪ 10s", // Rewind emoji!
            createActionIntent("rewind")
        )
        // The middle button's action string, "pause" or "play", is the method name the receiver
        // sends to Flutter.
        val playPauseBtn = if (isPlaying) {
            NotificationCompat.Action(
                android.R.drawable.ic_media_pause,
                "Pause", // Simple text
                createActionIntent("pause")
            )
        } else {
            NotificationCompat.Action(
                android.R.drawable.ic_media_play,
                "Play", // Simple text
                createActionIntent("play")
            )
        }
        val forwardBtn = NotificationCompat.Action(
            android.R.drawable.ic_media_ff,
            "⏩ 10s", // Fast forward emoji!
            createActionIntent("forward")
        )
        
        // Tap notification to open app
        val openAppIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
                // stacking a new one.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        // Build progress text: "45 / 127 seconds"
        val progressText = if (totalSeconds > 0) {
            "$currentSeconds / $totalSeconds seconds"
        } else {
            ""
        }
        
        // The bar's maximum is totalSeconds, or 100 when that is unknown. For example, 45 of 127
        // gives a bar about 35% full. The compact-view indices 0, 1 and 2 follow the order of the
        // addAction calls below.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(progress)
            .setSubText(progressText) // Show seconds counter
            .setContentIntent(openAppIntent)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false)
            .setProgress(if (totalSeconds > 0) totalSeconds else 100, currentSeconds, false) // Real progress bar!
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1, 2) // Show all 3 buttons
            )
            .addAction(rewindBtn)      // ⏪ 10s
            .addAction(playPauseBtn)   // ▶️ or ⏸️
            .addAction(forwardBtn)     // ⏩ 10s
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }
    
    private fun createActionIntent(action: String): PendingIntent {
        val intent = Intent(this, NotificationActionReceiver::class.java).apply {
            this.action = "com.GARTATOR.book_request_hub.MEDIA_ACTION"
            putExtra("action", action)
        }
        // PendingIntents that differ only in extras count as the same. With one shared request
        // code, FLAG_UPDATE_CURRENT would make every button carry the last action, so each
        // action's hash keeps them apart.
        return PendingIntent.getBroadcast(
            this,
            action.hashCode(), // Unique request code for each button
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }
    
    /**
     * Same ID and settings as MainActivity uses. Whichever class runs first creates the channel,
     * and the second call leaves it as it is.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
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
            Log.d("MediaPlaybackService", "✅ Notification channel ensured")
        }
    }
}
