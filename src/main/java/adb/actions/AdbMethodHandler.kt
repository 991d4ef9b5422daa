/*
 * Routes each Flutter method-channel call to an ADB operation on the activity, and also acts as
 * the reply callback of the key event channel. All calls share one connection manager stored on
 * the activity: whichever branch needs it first creates it, and the reset and clear branches set
 * it back to null. Quick checks reply inline, while slower work is launched in a coroutine on the
 * main dispatcher and is handed the Result. When USB permission is missing, the Result and any
 * follow-up data are parked on the activity, and the reply is left to the permission flow.
 */
package adb.actions

import android.content.Context
import app.adb.channel.KeyEventSink
import android.util.Log
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.pjsoft.pj_connect.MainActivity
import org.json.JSONException
import org.json.JSONObject

/**
 * Dispatches Flutter method calls to the ADB operations of the owning [MainActivity].
 *
 * Also serves as the reply callback of the key event channel, reporting whether
 * the framework handled the key event.
 */
class AdbMethodHandler(val owner: Any) : BasicMessageChannel.Reply<Any>, MethodChannel.MethodCallHandler {

    /**
     * Dispatches a method call to the matching ADB operation.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Casting owner here throws ClassCastException before any branch runs if owner is not the
        // activity; reply further down casts owner to a different type.
        val m = owner as MainActivity
        when (call.method) {
            "getDevices" -> {
                try {
                    // The manager is created on first use and kept on the activity, so later calls
                    // reuse it until a reset or clear sets it back to null.
                    if (m.connection == null) {
                        m.connection = AdbConnectionManager(m)
                    }
                    // A null manager or a null device list both reply with an empty list.
                    val devices = m.connection?.devices() ?: emptyList<Any?>()
                    result.success(devices)
                } catch (e: Exception) {
                    Log.e("MainActivity", "Error getting devices", e)
                    // Failures here reach Dart as a platform error with GET_DEVICES_ERROR, unlike
                    // the diagnostics branch below, which replies with an empty map.
                    result.error("GET_DEVICES_ERROR", e.message, null)
                }
            }
            "connectWireless" -> {
                // The unchecked cast yields null when arguments are not a map, so a missing
                // payload ends at the INVALID_ARGS check. The port falls back to 5555 when it is
                // absent or not a number, and a double such as 5555.9 truncates to 5555 through
                // toInt.
                val args = call.arguments as? Map<String, Any?>
                val targetIp = args?.get("ip") as? String
                val targetPort = (args?.get("port") as? Number)?.toInt() ?: 5555
                if (targetIp == null) {
                    result.error("INVALID_ARGS", "Missing 'ip' argument", null)
                    return
                }
                // The Result is passed into ConnectWifi, so this branch sends no reply of its own.
                CoroutineScope(Dispatchers.Main).launch { ConnectWifi(m, result, targetIp, targetPort).execute() }
            }
            "disconnectWireless" -> {
                try {
                    // Replies false unconditionally without reading or changing m.connection.
                    result.success(false)
                } catch (e: Exception) {
                    Log.e("MainActivity", "Error disconnecting wireless", e)
                    result.success(false)
                }
            }
            "getDeviceWifiIp" -> {
                CoroutineScope(Dispatchers.Main).launch { getDeviceWifiIp(result, m) }
            }
            "isColorOsDevice" -> {
                CoroutineScope(Dispatchers.Main).launch { isColorOsDevice(result, m) }
            }
            "getDeviceInfo" -> {
                CoroutineScope(Dispatchers.Main).launch { getDeviceInfo(result, m) }
            }
            "discoverWirelessDevices" -> {
                val args = call.arguments as? Map<String, Any?>
                // The timeout defaults to 10000 when it is missing or not numeric, and it is
                // passed on as a Long.
                val timeout = (args?.get("timeout") as? Number)?.toLong() ?: 10000L
                CoroutineScope(Dispatchers.Main).launch { DiscoverWifiDevices(m, result, timeout).execute() }
            }
            "getLastConnectionDiagnostics" -> {
                try {
                    if (m.connection == null) {
                        m.connection = AdbConnectionManager(m)
                    }
                    // HashMap copies the diagnostics, so Flutter receives a snapshot rather than
                    // the live map; a null manager yields an empty map.
                    val diagMap = m.connection?.let { HashMap(it.diagnostics) }
                        ?: emptyMap<String, Any?>()
                    result.success(diagMap)
                } catch (e: Exception) {
                    Log.e("MainActivity", "Error getting connection diagnostics", e)
                    // Failures still reply through success with an empty map, so Dart never sees
                    // an error from this method.
                    result.success(emptyMap<String, Any?>())
                }
            }
            "resetAdbConnection" -> {
                try {
                    // A manager is created even when none exists, so that clearKeys still runs on
                    // a fresh start before it is closed.
                    if (m.connection == null) {
                        m.connection = AdbConnectionManager(m)
                    }
                    m.connection?.clearKeys()
                    m.connection?.close()
                    // Setting the field to null forces the next branch that needs a connection to
                    // construct a new manager.
                    m.connection = null
                    Log.i("MainActivity", "ADB connection reset — fresh RSA handshake on next connect")
                    result.success(true)
                } catch (e: Exception) {
                    Log.e("MainActivity", "Error resetting ADB connection", e)
                    result.error("RESET_ADB_ERROR", e.message, null)
                }
            }
            "clearAdbKeys" -> {
                try {
                    if (m.connection == null) {
                        m.connection = AdbConnectionManager(m)
                    }
                    m.connection?.clearKeys()
                    m.connection?.close()
                    // This is the same sequence as resetAdbConnection; it differs only in having
                    // no info log and in its error code, CLEAR_KEYS_ERROR.
                    m.connection = null
                    result.success(true)
                } catch (e: Exception) {
                    Log.e("MainActivity", "Error clearing ADB keys", e)
                    result.error("CLEAR_KEYS_ERROR", e.message, null)
                }
            }
            "setTargetDevice" -> {
                val args = call.arguments as? Map<String, Any?>
                try {
                    if (m.connection == null) {
                        m.connection = AdbConnectionManager(m)
                    }
                    // A missing or non-string deviceId is passed on as null.
                    val deviceId = args?.get("deviceId") as? String
                    m.connection?.setTargetDevice(deviceId)
                    result.success(true)
                } catch (e: Exception) {
                    Log.e("MainActivity", "Error setting target device", e)
                    result.error("SET_TARGET_ERROR", e.message, null)
                }
            }
            "enableTcpipMode" -> {
                val args = call.arguments as? Map<String, Any?>
                val port = (args?.get("port") as? Number)?.toInt() ?: 5555
                CoroutineScope(Dispatchers.Main).launch { enableTcpipMode(port, result, m) }
            }
            "setupWifiAdbDetailed" -> {
                val args = call.arguments as? Map<String, Any?>
                val port = (args?.get("port") as? Number)?.toInt() ?: 5555
                if (m.connection == null) {
                    m.connection = AdbConnectionManager(m)
                }
                // The device lookup comes before the permission check, and a missing device is
                // reported as a map with success false rather than through result.error.
                val device = m.connection?.findUsbDevice()
                if (device == null) {
                    result.success(mapOf(
                        "success" to false,
                        "error" to "No USB ADB device found. Connect cable and enable USB debugging.",
                        "log" to "USB device not detected"
                    ))
                    return
                }
                val usb = m.getSystemService(Context.USB_SERVICE) as android.hardware.usb.UsbManager
                // The activity has only one pending slot, so a second request that reaches this
                // point before the permission outcome overwrites pendingAdbResult and the action,
                // and the activity no longer references the earlier Result.
                if (!usb.hasPermission(device)) {
                    Log.d("MainActivity", "Requesting USB permission for WiFi ADB setup...")
                    // Without permission, this branch stores the result, the WIFI_ADB tag
                    // and the port on the activity. It then returns without replying.
                    m.pendingAdbResult = result
                    m.pendingAdbAction = UsbAction.WIFI_ADB
                    // The requested port is carried in pendingAdbPort.
                    m.pendingAdbPort = port
                    m.requestUsbPermission(device)
                    return
                }
                // When permission is already granted, the detailed setup runs directly and skips
                // the pending-action path.
                CoroutineScope(Dispatchers.Main).launch { SetupWifiAdb(port, result, m).execute() }
            }
            "setupWifiAdb" -> {
                val args = call.arguments as? Map<String, Any?>
                val port = (args?.get("port") as? Number)?.toInt() ?: 5555
                // Unlike setupWifiAdbDetailed, this branch neither looks for a USB device nor
                // checks permission before launching.
                CoroutineScope(Dispatchers.Main).launch { setupWifiAdbBasic(port, result, m) }
            }
            "hasPermission" -> {
                try {
                    if (m.connection == null) {
                        m.connection = AdbConnectionManager(m)
                    }
                    val device = m.connection?.findUsbDevice()
                    // This yields false when there is no manager or no USB device, so a detached
                    // phone reads as lacking permission rather than as an error.
                    val hasPerm = m.connection?.let { conn ->
                        device?.let { dev -> conn.usbManager().hasPermission(dev) }
                    } ?: false
                    result.success(hasPerm)
                } catch (e: Exception) {
                    Log.e("MainActivity", "Error checking permission", e)
                    result.error("PERMISSION_CHECK_ERROR", e.message, null)
                }
            }
            "isMiuiDevice" -> {
                CoroutineScope(Dispatchers.Main).launch { isMiuiDevice(result, m) }
            }
            "provisionDevice" -> {
                Log.d("MainActivity", "Starting device provisioning...")
                if (m.connection == null) {
                    m.connection = AdbConnectionManager(m)
                }
                val device = m.connection?.findUsbDevice()
                if (device == null) {
                    // Provisioning reports failure as a status map through result.success,
                    // matching the shape of provision's own reply, whereas connect and runCommand
                    // below use result.error.
                    result.success(mapOf(
                        "status" to "error",
                        "log" to "No ADB device found. Please connect an Android device with USB debugging enabled."
                    ))
                    return
                }
                val usb = m.getSystemService(Context.USB_SERVICE) as android.hardware.usb.UsbManager
                if (!usb.hasPermission(device)) {
                    Log.d("MainActivity", "Requesting USB permission...")
                    m.pendingAdbResult = result
                    m.pendingAdbAction = UsbAction.PROVISION
                    // pendingApkPath is set to null, so no value from an earlier stored call stays
                    // paired with the PROVISION tag.
                    m.pendingApkPath = null
                    m.requestUsbPermission(device)
                    return
                }
                CoroutineScope(Dispatchers.Main).launch { provision(result, m) }
            }
            "reboot" -> {
                CoroutineScope(Dispatchers.Main).launch { reboot(result, m) }
            }
            "connect" -> {
                if (m.connection == null) {
                    m.connection = AdbConnectionManager(m)
                }
                val device = m.connection?.findUsbDevice()
                if (device == null) {
                    // NO_DEVICE goes through result.error, so the Dart caller receives a platform
                    // exception here rather than a status map.
                    result.error("NO_DEVICE", "No ADB device found", null)
                    return
                }
                val usb = m.getSystemService(Context.USB_SERVICE) as android.hardware.usb.UsbManager
                if (!usb.hasPermission(device)) {
                    Log.d("MainActivity", "Requesting USB permission for explicit connect...")
                    m.pendingAdbResult = result
                    // CONNECT stores no extra payload, so the permission flow has only the Result
                    // to act on.
                    m.pendingAdbAction = UsbAction.CONNECT
                    m.requestUsbPermission(device)
                    return
                }
                CoroutineScope(Dispatchers.Main).launch { connect(result, m) }
            }
            "runCommand" -> {
                val args = call.arguments as? Map<String, Any?>
                val command = args?.get("command") as? String
                // The command is checked before any USB lookup, so a missing argument is rejected
                // even when no phone is attached.
                if (command == null) {
                    result.error("INVALID_ARGS", "Missing 'command' argument", null)
                    return
                }
                if (m.connection == null) {
                    m.connection = AdbConnectionManager(m)
                }
                val device = m.connection?.findUsbDevice()
                if (device == null) {
                    result.error("NO_DEVICE", "No ADB device found", null)
                    return
                }
                val usb = m.getSystemService(Context.USB_SERVICE) as android.hardware.usb.UsbManager
                if (!usb.hasPermission(device)) {
                    Log.d("MainActivity", "Requesting USB permission for runCommand...")
                    m.pendingAdbResult = result
                    m.pendingAdbAction = UsbAction.RUN_COMMAND
                    // The command string is carried in pendingAdbCommand until permission is granted.
                    m.pendingAdbCommand = command
                    m.requestUsbPermission(device)
                    return
                }
                CoroutineScope(Dispatchers.Main).launch { RunCommand(result, m, command).execute() }
            }
            "installApk" -> {
                val args = call.arguments as? Map<String, Any?>
                if (m.connection == null) {
                    m.connection = AdbConnectionManager(m)
                }
                val apkPath = args?.get("apkPath") as? String
                // isNullOrBlank rejects null, empty and whitespace-only paths, and the existence
                // check that follows runs against the local file system before any USB work.
                if (apkPath.isNullOrBlank()) {
                    result.success(mapOf("status" to "error", "log" to "Missing 'apkPath' argument"))
                    return
                }
                val apkFile = java.io.File(apkPath)
                if (!apkFile.exists()) {
                    result.success(mapOf("status" to "error", "log" to "APK not found: $apkPath"))
                    return
                }
                val device = m.connection?.findUsbDevice()
                if (device == null) {
                    result.success(mapOf(
                        "status" to "error",
                        "log" to "No ADB device found. Please connect device and enable USB debugging."
                    ))
                    return
                }
                val usb = m.getSystemService(Context.USB_SERVICE) as android.hardware.usb.UsbManager
                if (!usb.hasPermission(device)) {
                    Log.d("MainActivity", "Requesting USB permission for install...")
                    m.pendingAdbResult = result
                    m.pendingAdbAction = UsbAction.INSTALL_APK
                    // The absolute path is stored, so the deferred install does not depend on the
                    // form of the path the caller sent.
                    m.pendingApkPath = apkFile.absolutePath
                    m.requestUsbPermission(device)
                    return
                }
                CoroutineScope(Dispatchers.Main).launch { installApk(result, m, apkFile) }
            }
            else -> result.notImplemented()
        }
    }


    /**
     * Unpacks the framework's key event reply and reports whether the event was handled.
     */
    override fun reply(obj: Any?) {
        // handled stays false for a null reply and for JSON without a boolean "handled" field,
        // because getBoolean then throws JSONException, which is only logged. The outcome is
        // delivered through owner's owner: owner must itself be an AdbMethodHandler whose owner
        // implements KeyEventSink.
        var handled = false
        if (obj != null) {
            try {
                // Only JSONException is caught, so a non-null reply that is not a JSONObject
                // propagates a ClassCastException out of reply.
                val jsonObj = obj as JSONObject
                handled = jsonObj.getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        ((owner as AdbMethodHandler).owner as KeyEventSink).onHandled(handled)
    }
}
