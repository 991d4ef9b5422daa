// Stand-in for Flutter's method channel classes (MethodChannel, MethodCall, BinaryMessenger,
// BasicMessageChannel.Reply). There is no Dart side: the host delivers calls with
// BinaryMessenger.deliver.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Delivers a call from the Dart side to the handler registered on [channel]. */
    fun deliver(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // Hands over the MethodCall uncoded and lets exceptions escape, whereas Flutter's channel
        // encodes the call and answers an exception with an error.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }
}

class MethodCall(val method: String, val arguments: Any?)

class BasicMessageChannel<T> {
    interface Reply<T> {
        fun reply(reply: T?)
    }
}
