package adb.actions

/** Outcome of a wireless connect attempt: the error text, or the serial of the connected device. */
class ConnectResult(val error: String? = null, val serial: String? = null)
