package adb.actions

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.pjsoft.pj_connect.MainActivity

/**
 * Runs the provisioning work on the IO dispatcher and passes its result to Flutter.
 */
suspend fun provision(result: MethodChannel.Result, m: MainActivity) {
    // Unlike connect and installApk, exceptions from provisionWork are not caught here and
    // propagate out.
    val response = withContext<Map<String, Any?>>(Dispatchers.IO) { provisionWork(m) }
    result.success(response)
}

/** Connects over USB and identifies the phone, logging each step. */
fun provisionWork(m: MainActivity): Map<String, Any?> {
    val log = StringBuilder("Connecting over USB...\n")
    val manager = connectionOf(m)
    if (!connectToDevice(m)) {
        log.appendLine("Connection failed: ${manager.diagnostics["lastError"]}")
        return mapOf("status" to "error", "log" to log.toString())
    }
    val manufacturer = manager.runShellCommand("getprop ro.product.manufacturer").trim()
    val model = manager.runShellCommand("getprop ro.product.model").trim()
    log.appendLine("Connected to $manufacturer $model")
    return mapOf("status" to "success", "log" to log.toString())
}
