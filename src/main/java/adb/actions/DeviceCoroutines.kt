package adb.actions

import android.util.Log
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.pjsoft.pj_connect.MainActivity

/** Runs a task's body on the IO dispatcher, with the activity's connection made on first use. */
private suspend fun onIo(m: MainActivity, task: () -> Any?): Any? {
    connectionOf(m)
    return withContext(Dispatchers.IO) { task() }
}

suspend fun getDeviceWifiIp(result: MethodChannel.Result, m: MainActivity) {
    try {
        val ip = onIo(m) { WifiIpContinuation(m, null).invokeSuspend(Unit) } as String?
        result.success(ip)
    } catch (e: Exception) {
        Log.e("MainActivity", "Error getting WiFi IP", e)
        result.success(null)
    }
}

suspend fun isMiuiDevice(result: MethodChannel.Result, m: MainActivity) {
    try {
        val miui = onIo(m) { MiuiCheckContinuation(m, null).invokeSuspend(Unit) } as Boolean?
        result.success(miui)
    } catch (e: Exception) {
        Log.e("MainActivity", "Error checking MIUI", e)
        result.success(false)
    }
}

suspend fun isColorOsDevice(result: MethodChannel.Result, m: MainActivity) {
    try {
        val colorOs = onIo(m) { ColorOsCheckContinuation(m, null).invokeSuspend(Unit) } as Boolean?
        result.success(colorOs)
    } catch (e: Exception) {
        Log.e("MainActivity", "Error checking ColorOS", e)
        result.success(false)
    }
}

suspend fun getDeviceInfo(result: MethodChannel.Result, m: MainActivity) {
    try {
        val info = onIo(m) { DeviceInfoContinuation(m, null).invokeSuspend(Unit) }
        result.success(mapOf("status" to "success", "info" to info))
    } catch (e: Exception) {
        Log.e("MainActivity", "Error getting device info", e)
        result.success(mapOf("status" to "error", "info" to "Error: ${e.message}"))
    }
}

suspend fun enableTcpipMode(port: Int, result: MethodChannel.Result, m: MainActivity) {
    try {
        val confirmed = onIo(m) { TcpipModeContinuation(m, port, null).invokeSuspend(Unit) } as Int?
        val log = if (confirmed != null) "ADB TCP/IP enabled on port $confirmed" else "Failed to enable ADB TCP/IP"
        result.success(mapOf("status" to (if (confirmed != null) "success" else "error"), "log" to log))
    } catch (e: Exception) {
        Log.e("MainActivity", "Error enabling TCP/IP mode", e)
        result.success(mapOf("status" to "error", "log" to "Error: ${e.message}"))
    }
}

suspend fun setupWifiAdbBasic(port: Int, result: MethodChannel.Result, m: MainActivity) {
    try {
        // The address is read first: adbd leaves USB once it switches to TCP.
        val ip = onIo(m) { WifiIpContinuation(m, null).invokeSuspend(Unit) } as String?
        val confirmed = if (ip == null) null else onIo(m) { TcpipModeContinuation(m, port, null).invokeSuspend(Unit) } as Int?
        result.success(
            if (confirmed != null) mapOf("status" to "success", "log" to "WiFi ADB enabled, connect to $ip:$confirmed")
            else mapOf("status" to "error", "log" to "WiFi ADB setup failed for ${ip ?: "unknown WiFi IP"}:$port")
        )
    } catch (e: Exception) {
        Log.e("MainActivity", "Error setting up WiFi ADB", e)
        result.success(mapOf("status" to "error", "log" to "Error: ${e.message}"))
    }
}

suspend fun reboot(result: MethodChannel.Result, m: MainActivity) {
    try {
        // No reboot request goes out without a connection.
        val sent = withContext(Dispatchers.IO) { RebootContinuation(m, null).invokeSuspend(Unit) } != null
        result.success(sent)
    } catch (e: Exception) {
        Log.e("MainActivity", "Error rebooting device", e)
        result.error("REBOOT_ERROR", e.message, null)
    }
}
