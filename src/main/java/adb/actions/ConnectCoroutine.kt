package adb.actions

import android.util.Log
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.pjsoft.pj_connect.MainActivity

suspend fun connect(result: MethodChannel.Result, m: MainActivity) {
    try {
        // connectToDevice runs on IO. Any exception becomes
        // CONNECT_ERROR.
        val success = withContext(Dispatchers.IO) { connectToDevice(m) }
        result.success(success)
    } catch (e: Exception) {
        Log.e("MainActivity", "Error connecting to device", e)
        result.error("CONNECT_ERROR", e.message, null)
    }
}

/** Connects to the attached phone over USB; true when the ADB handshake succeeded. */
fun connectToDevice(m: MainActivity): Boolean {
    return try {
        connectionOf(m).prepare()
        true
    } catch (e: Exception) {
        // The cause stays in the connection's diagnostics.
        false
    }
}
