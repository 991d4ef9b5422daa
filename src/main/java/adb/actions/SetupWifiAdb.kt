/*
 * Sets up wireless ADB on a given port by running WifiAdbSetupTask on the IO dispatcher and
 * returns its result map to a Flutter method-channel result. Both success and failure are sent
 * through success as a map with success, error and log keys.
 */
package adb.actions

import android.util.Log
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.pjsoft.pj_connect.MainActivity

class SetupWifiAdb(
    private val port: Int,
    private val callback: MethodResult,
    private val activity: MainActivity,
) {
    suspend fun execute() {
        try {
            val result = withContext(Dispatchers.IO) {
                WifiAdbSetupTask(activity, port, null).invokeSuspend(Unit) as Map<String, Any?>?
            }
            // A null result is answered with a failure map instead of null.
            val payload = result?.toMap() ?: mapOf(
                "success" to false,
                "error" to "DirectAdb not initialized",
                "log" to "setup result is null"
            )
            callback.success(payload)
        } catch (e: Exception) {
            Log.e("MainActivity", "Error setting up WiFi ADB (detailed)", e)
            // If the exception has no message, error becomes Unknown error, and the full stack
            // trace goes under log for display on the caller's side.
            val payload = mapOf(
                "success" to false,
                "error" to (e.message ?: "Unknown error"),
                "log" to e.stackTraceToString()
            )
            callback.success(payload)
        }
    }
}
