package app.adb.channel

/** Receives whether the framework handled a key event; the host hands it in. */
interface KeyEventSink {
    fun onHandled(handled: Boolean)
}
