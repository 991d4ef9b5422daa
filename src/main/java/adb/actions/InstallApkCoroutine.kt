/*
 * Installs a local APK on the USB-attached phone using the IO dispatcher, and reports both success
 * and failure to Flutter as a status and log map through result.success. installApkWork turns an
 * IOException into an error map that carries its message. Any other exception escapes it and is
 * caught by installApk, which wraps it the same way.
 */
package adb.actions

import android.util.Log
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.pjsoft.pj_connect.MainActivity

suspend fun installApk(result: MethodChannel.Result, m: MainActivity, apkFile: java.io.File) {
    try {
        val response = withContext<Map<String, String>>(Dispatchers.IO) { installApkWork(m, apkFile) }
        result.success(response)
    } catch (e: Exception) {
        Log.e("MainActivity", "executeInstallApk failed", e)
        result.success(
            mapOf("status" to "error", "log" to "Install failed unexpectedly: ${e.message}")
        )
    }
}

/** Installs the APK on the attached phone; a refused install answers the phone's reply as log. */
fun installApkWork(m: MainActivity, apkFile: java.io.File): Map<String, String> {
    return try {
        // Any IOException raised on this line, including one raised while obtaining the
        // connection, becomes an error map whose log is the exception message, or "Install failed"
        // when that message is null.
        connectionOf(m).getConnection().install(apkFile)
        mapOf("status" to "success", "log" to "Installed ${apkFile.name}")
    } catch (e: java.io.IOException) {
        mapOf("status" to "error", "log" to (e.message ?: "Install failed"))
    }
}
