// Stand-in for Flutter's engine and embedding, which no registry reachable here serves: just
// the members this app calls, so that its Android side builds and runs under Robolectric.
package io.flutter.plugin.common

/**
 * Carries method calls in-process between the platform's channels and the Dart side, which runs
 * nowhere here: whoever plays the Dart side answers through [setDartHandler] and calls through
 * [callPlatform].
 */
class BinaryMessenger {
    private val platformHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val dartHandlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Answers what the platform invokes on [channel]. */
    fun setDartHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        dartHandlers[channel] = handler
    }

    /** Calls the platform's handler of [channel], answered notImplemented when none is set. */
    fun callPlatform(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // Hands the caller's objects to the handler directly, where Flutter encodes calls with the
        // channel's codec before passing them between Dart and the platform.
        platformHandlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    internal fun setPlatformHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        platformHandlers[channel] = handler
    }

    /** Delivers [call] to the Dart side's handler of [channel]; dropped when there is none. */
    internal fun sendToDart(channel: String, call: MethodCall) {
        dartHandlers[channel]?.onMethodCall(call, object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        })
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    /** The argument [key] of a map of arguments, or null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler) = messenger.setPlatformHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) = messenger.sendToDart(name, MethodCall(method, arguments))

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
