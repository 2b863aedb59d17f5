/*
 * Runs each job end to end under Robolectric. The @Before method launches MainActivity and
 * registers a Dart-side handler that appends every method the platform invokes to received. dart()
 * then calls the platform through the stub messenger, stores the reply in answer, and hands each
 * startService intent the app recorded to one MediaPlaybackService controller. Tests assert on the
 * posted notification, read through NotificationManager's shadow or the service's last foreground
 * notification. JUnit builds a fresh instance per test, so these fields start empty each time,
 * while NotificationActionReceiver's static methodChannel outlives a test.
 */
package com.GARTATOR.book_request_hub

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager

/**
 * The jobs of shared/JOBS.md, then the rules they rest on. Each test launches MainActivity as
 * Android does, plays the Dart side through its engine's messenger and Android's part for the
 * service. The receiver's timer is real time, so a press waits out the last test's presses.
 */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val channel = "com.GARTATOR.book_request_hub/notification"
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    private lateinit var activity: MainActivity
    /**
     * Kept across dart() calls so every intent within a test reaches the same service instance;
     * null until the first intent arrives.
     */
    private var service: ServiceController<MediaPlaybackService>? = null
    /**
     * Return value of the latest onStartCommand, for example START_NOT_STICKY after the stop
     * command.
     */
    private var started = 0
    /**
     * Reply to the last dart() call: "success", "notImplemented", or the error code.
     */
    private var answer = ""
    /**
     * Methods the platform invoked on the channel, in the order they arrived; the press tests
     * compare it with the expected button sequence.
     */
    private val received = ArrayList<String>()

    @Before
    fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.flutterEngine.dartExecutor.binaryMessenger.setDartHandler(channel) { call, _ -> received += call.method }
    }

    /** Destroying the service clears its process-wide running flag for the next test. */
    @After
    fun destroyService() {
        // Null when a test started no service, and then nothing is destroyed.
        service?.destroy()
    }

    /** The Dart side calls [method]; Android hands each intent the app sent to the one service. */
    private fun dart(method: String, arguments: Map<String, Any>? = null): List<String> {
        // The stub messenger runs the handler synchronously, so answer is already set and any
        // started service already recorded before the loop below reads them.
        activity.flutterEngine.dartExecutor.binaryMessenger.callPlatform(channel, MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) { answer = "success" }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
                override fun notImplemented() { answer = "notImplemented" }
            })
        val actions = ArrayList<String>()
        while (true) {
            // Returns the actions in the order the app started them; an empty list means no
            // service was started, as for an unknown method.
            val intent = shadowOf(app).nextStartedService ?: return actions
            actions += intent.action!!
            val controller = service
                ?: Robolectric.buildService(MediaPlaybackService::class.java, intent).create().also { service = it }
            // Calls onStartCommand directly, with a start id that counts from 1 within this call,
            // so the second intent gets 2; only the last return value survives in started.
            started = controller.get().onStartCommand(intent, 0, actions.size)
        }
    }

    /**
     * Arguments go through exactly as given, so a test can leave any out to reach the app's
     * defaults.
     */
    private fun show(vararg arguments: Pair<String, Any>) = dart("showMediaNotification", mapOf(*arguments))

    /**
     * Looks the notification up by its id in NotificationManager's shadow; gives null once it has
     * been cancelled.
     */
    private fun shown(): Notification? = shadowOf(notifications).getNotification(MediaPlaybackService.NOTIFICATION_ID)

    /**
     * Null when the extra is absent; the CharSequence becomes a String so assertEquals can compare
     * it with a literal.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

    /**
     * 850 ms by default, just past the 800 ms debounce, so a lone press is accepted; idling the
     * main looper lets the receiver handle it before press returns.
     */
    private fun press(button: Notification.Action, waitMs: Long = 850) {
        Thread.sleep(waitMs)
        button.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun launchCreatesTheChannelAndHandsItToTheReceiver() {
        assertTrue(app is MainApplication)
        val audio = notifications.getNotificationChannel("com.GARTATOR.book_request_hub.audio")
        assertEquals("NyaNa Audio Playback", audio.name)
        assertEquals(NotificationManager.IMPORTANCE_LOW, audio.importance)
        assertFalse(audio.canShowBadge())
        assertNull(audio.sound)
        // Invoking on the receiver's channel reaches the handler registered in launch, which shows
        // the app built that channel on this engine's messenger.
        NotificationActionReceiver.methodChannel!!.invokeMethod("play", null)
        assertEquals(listOf("play"), received)
    }

    @Test
    fun showStartsTheForegroundNotificationThenReplacesIt() {
        val first = show("title" to "Chapter 1", "progress" to "Reading", "isPlaying" to true,
            "currentSeconds" to 45, "totalSeconds" to 127)
        assertEquals(listOf(MediaPlaybackService.ACTION_START), first)
        assertEquals("success", answer)
        val n = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals("Chapter 1", n.text(Notification.EXTRA_TITLE))
        assertEquals("Reading", n.text(Notification.EXTRA_TEXT))
        assertEquals("45 / 127 seconds", n.text(Notification.EXTRA_SUB_TEXT))
        assertEquals(45, n.extras.getInt(Notification.EXTRA_PROGRESS))
        assertEquals(127, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
        // Three buttons in the order rewind, play/pause, forward; isPlaying true makes the middle
        // one Pause.
        assertEquals(listOf("⏪ 10s", "Pause", "⏩ 10s"), n.actions.map { it.title.toString() })

        // A second show while the service runs sends UPDATE rather than START and replaces the
        // notification under the same id, so only one stays posted.
        assertEquals(listOf(MediaPlaybackService.ACTION_UPDATE), show("title" to "Chapter 2", "isPlaying" to true))
        assertEquals("Chapter 2", shown()!!.text(Notification.EXTRA_TITLE))
        assertEquals(1, shadowOf(notifications).size())
    }

    @Test
    fun cancelRemovesTheNotificationAndStopsTheService() {
        show("title" to "Chapter 1")
        assertEquals(listOf(MediaPlaybackService.ACTION_STOP), dart("cancelNotification"))
        assertEquals("success", answer)
        assertNull(shown())
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        // START_NOT_STICKY from the stop command tells Android not to recreate the service once it
        // is gone.
        assertEquals(Service.START_NOT_STICKY, started)
    }

    @Test
    fun buttonsInvokeTheirMethodsOnTheChannel() {
        show("isPlaying" to true)
        shown()!!.actions.forEach { press(it) }
        assertEquals(listOf("rewind", "pause", "forward"), received)
    }

    @Test
    fun tapBringsBackMainActivity() {
        show()
        shown()!!.contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        val flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Masking with the two flags ignores any others, so the check passes only if both
        // CLEAR_TOP and SINGLE_TOP are set.
        assertEquals(flags, opened.flags and flags)
    }

    @Test
    fun restartWithNoIntentShowsTheDefaultAndHoldsTheWakeLockUntilDestroyed() {
        // Built without an intent or a dart() call, the way Android brings back a sticky service.
        val controller = Robolectric.buildService(MediaPlaybackService::class.java).create().also { service = it }
        // A null intent with START_FLAG_RETRY plays a system restart; the service answers
        // START_STICKY so Android will restart it again.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, Service.START_FLAG_RETRY, 1))
        assertEquals("NyaNa Audio", shadowOf(controller.get()).lastForegroundNotification.text(Notification.EXTRA_TITLE))
        // The most recently created wake lock; it must be held after the restart and released by
        // destroy.
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        controller.destroy()
        assertFalse(wakeLock.isHeld)
    }

    @Test
    fun unknownMethodAnswersNotImplemented() {
        // No service intent is sent, so the list is empty and only the reply shows the call was
        // refused.
        assertEquals(emptyList<String>(), dart("seek"))
        assertEquals("notImplemented", answer)
    }

    // The rules the jobs rest on.

    @Test
    fun pressWithin800msOfTheLastAcceptedIsDroppedAndDropsDoNotResetTheTimer() {
        show("isPlaying" to true)
        val (rewind, pause, forward) = shown()!!.actions
        press(rewind)
        // Rewind is accepted; forward 400 ms later is dropped; pause comes 500 ms after forward
        // but 900 ms after rewind, so it is accepted only if the dropped press did not restart the
        // timer (500 < 800).
        press(forward, waitMs = 400)
        press(pause, waitMs = 500)
        assertEquals(listOf("rewind", "pause"), received)
    }

    @Test
    fun missingArgumentsTakeTheDefaultsPausedWithNoCounterAndABarOutOf100() {
        show()
        val n = shown()!!
        assertEquals("NyaNa Audio", n.text(Notification.EXTRA_TITLE))
        // Missing text and sub-text come out as empty strings, not null.
        assertEquals("", n.text(Notification.EXTRA_TEXT))
        assertEquals("", n.text(Notification.EXTRA_SUB_TEXT))
        assertEquals(0, n.extras.getInt(Notification.EXTRA_PROGRESS))
        // With no totalSeconds the bar's maximum is 100 and its progress 0.
        assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
        assertEquals("Play", n.actions[1].title)
        // The button's PendingIntent carries the method name in its "action" extra, here play
        // because the defaults leave playback paused.
        assertEquals("play", shadowOf(n.actions[1].actionIntent).savedIntent.getStringExtra("action"))
    }

    @Test
    fun pressBeforeTheChannelExistsIsDroppedQuietly() {
        show()
        // Clears the static channel to stand for a press that comes before the app has set it.
        NotificationActionReceiver.methodChannel = null
        press(shown()!!.actions[0])
        // No call reaches the Dart side, and the press throws nothing.
        assertEquals(emptyList<String>(), received)
    }
}
