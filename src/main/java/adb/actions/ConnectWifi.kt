/*
 * Connects to an ADB device at a given host and port and reports the outcome to a Flutter
 * method-channel result as a map. execute first makes sure the activity holds a connection
 * manager, then runs CreateSessionTask on the IO dispatcher and builds a reply with success, error
 * and serial keys.
 */
package adb.actions

import android.util.Log
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.pjsoft.pj_connect.MainActivity

class ConnectWifi(
    private val activity: MainActivity,
    private val callback: MethodResult,
    private val host: String,
    private val port: Int,
) {
    suspend fun execute() {
        try {
            // The manager is created only when absent and is kept on the activity, so later calls
            // reuse it rather than replacing it.
            if (activity.connection == null) {
                activity.connection = AdbConnectionManager(activity)
            }
            val result = withContext(Dispatchers.IO) {
                CreateSessionTask(activity, host, port, null).invokeSuspend(Unit) as ConnectResult?
            }
            // A result succeeds when it carries the connected device's serial; only a non-null
            // result adds its error and serial.
            val reply = if (result != null) {
                mapOf(
                    "success" to (result.serial != null),
                    "error" to result.error,
                    "serial" to result.serial
                )
            } else {
                mapOf(
                    "success" to false,
                    "error" to "DirectAdb not initialized"
                )
            }
            callback.success(reply)
        } catch (e: Exception) {
            // Exceptions are still answered through success with success set to false, so the
            // caller never gets a channel error from this action.
            Log.e("MainActivity", "Error connecting wirelessly", e)
            callback.success(
                mapOf(
                    "success" to false,
                    "error" to e.message,
                )
            )
        }
    }
}
