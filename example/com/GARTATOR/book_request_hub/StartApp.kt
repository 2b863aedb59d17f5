// The app's start. Neither a phone nor the Flutter app's Dart side is here: Robolectric plays
// Android, and this class plays the Dart side and the person holding the phone.
// Run from the project's root: mvn -B -q test -Pstart [-Dtitle=… -Dprogress=… -DisPlaying=true
// -DcurrentSeconds=45 -DtotalSeconds=127]
package com.GARTATOR.book_request_hub

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Null until the first service intent arrives; deliverServiceIntents builds the controller
     * once and reuses it, so every command reaches the same instance.
     */
    private var service: ServiceController<MediaPlaybackService>? = null

    @Test
    fun start() {
        // setup() takes the activity through create, start and resume, so onCreate has already
        // built the engine and called configureFlutterEngine before any call below.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("Android started ${app.javaClass.simpleName} and ${activity.javaClass.simpleName}")

        // The Dart side, through the launched engine's messenger.
        val channel = "com.GARTATOR.book_request_hub/notification"
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        // Prints what the platform invokes on the channel, such as the button presses below; with
        // no handler set, the stub messenger drops those calls.
        messenger.setDartHandler(channel) { call, _ -> println("Dart side received: ${call.method}") }
        val answer = object : MethodChannel.Result {
            override fun success(result: Any?) = println("Dart side got: success")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                println("Dart side got: error $errorCode $errorMessage")
            override fun notImplemented() = println("Dart side got: notImplemented")
        }
        // Only properties given on the command line go into the map; absent ones are left out
        // entirely, so the app sees them as missing.
        val arguments = HashMap<String, Any>()
        System.getProperty("title")?.let { arguments["title"] = it }
        System.getProperty("progress")?.let { arguments["progress"] = it }
        // toBoolean is true only for "true", ignoring case, so any other value gives false.
        System.getProperty("isPlaying")?.let { arguments["isPlaying"] = it.toBoolean() }
        // A value that is not an integer, such as -DcurrentSeconds=abc, throws
        // NumberFormatException and fails the run.
        System.getProperty("currentSeconds")?.let { arguments["currentSeconds"] = it.toInt() }
        System.getProperty("totalSeconds")?.let { arguments["totalSeconds"] = it.toInt() }
        println("Dart side calls showMediaNotification $arguments")
        // The stub answers synchronously, so by the next line the handler has run and Robolectric
        // has recorded any service it started.
        messenger.callPlatform(channel, MethodCall("showMediaNotification", arguments), answer)
        deliverServiceIntents()

        // service is set only if an intent was delivered; if the call started no service, the !!
        // throws NullPointerException.
        val notification = shadowOf(service!!.get()).lastForegroundNotification
        val extras = notification.extras
        println("Foreground notification ${MediaPlaybackService.NOTIFICATION_ID}:")
        println("  title: ${extras.getCharSequence(Notification.EXTRA_TITLE)}")
        println("  text: ${extras.getCharSequence(Notification.EXTRA_TEXT)}")
        println("  sub-text: ${extras.getCharSequence(Notification.EXTRA_SUB_TEXT)}")
        // getInt gives 0 for a missing key, so a notification without a progress bar prints 0 of
        // 0.
        println("  progress: ${extras.getInt(Notification.EXTRA_PROGRESS)} of ${extras.getInt(Notification.EXTRA_PROGRESS_MAX)}")
        println("  buttons: ${notification.actions.joinToString(" | ") { it.title }}")

        // The person holding the phone: each button once, past the 800 ms debounce, then a tap.
        for (button in notification.actions) {
            // 900 ms is more than the 800 ms debounce, so every press is accepted.
            Thread.sleep(900)
            println("Pressing ${button.title}")
            button.actionIntent.send()
            // Runs whatever the send queued on the main looper, so the receiver handles this press
            // before the next one.
            shadowOf(Looper.getMainLooper()).idle()
        }
        notification.contentIntent.send()
        // nextStartedActivity removes and returns the oldest recorded start; the safe call prints
        // null if that intent names no component.
        println("The tap opens ${shadowOf(app).nextStartedActivity.component?.className}")

        println("Dart side calls cancelNotification")
        messenger.callPlatform(channel, MethodCall("cancelNotification", null), answer)
        // Delivers the stop intent; if the service then calls stopSelf, the loop destroys it.
        deliverServiceIntents()
        val notifications = app.getSystemService(NotificationManager::class.java)
        // Prints false once no notification with that id is posted.
        println("Notification shown: ${shadowOf(notifications).getNotification(MediaPlaybackService.NOTIFICATION_ID) != null}")
    }

    /** Android's part: each intent the app sent goes to the one service, which stops when it asks. */
    private fun deliverServiceIntents() {
        while (true) {
            // Each call removes one recorded intent, so intents the service starts while handling
            // an earlier one are delivered too; the loop ends when none remain.
            val intent = shadowOf(app).nextStartedService ?: return
            println("Android hands ${intent.action} to MediaPlaybackService")
            val controller = service
                ?: Robolectric.buildService(MediaPlaybackService::class.java, intent).create().also { service = it }
            // withIntent gives the service this intent, while flags 0 and start id 1 are the same
            // on every delivery.
            controller.withIntent(intent).startCommand(0, 1)
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                println("MediaPlaybackService stopped itself and was destroyed")
            }
        }
    }
}
