/*
 * Routes Flutter method-channel calls to ADB operations on the host activity's shared connection
 * manager. It also acts as a message-channel reply handler that passes a handled flag on to a key
 * event sink. onMethodCall treats the constructor's activity as MainActivity and creates the
 * manager in mainActivity.connection the first time a branch needs it. USB actions first check
 * that a device is present and that permission is granted; when permission is missing, the branch
 * parks the result, action and arguments in the activity's pending fields, calls
 * requestUsbPermission, and does not reply here. Provisioning, shell commands, installs and
 * similar work run in a coroutine on the main dispatcher. Failures come back either as channel
 * errors or as success replies carrying a status map, depending on the method.
 */
package app.adb.channel

import adb.actions.AdbConnectionManager as AdbManager
import adb.actions.UsbAction as PendingAction
import io.flutter.plugin.common.BasicMessageChannel.Reply as EventReplyHandler
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import adb.actions.*
import net.pjsoft.pj_connect.MainActivity
import android.hardware.usb.UsbManager
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.HashMap

/**
 * The constructor value is typed Any? and each role reads it as a different type: reply() expects
 * it to be another AdbMethodCallHandler whose own activity is a KeyEventSink, while onMethodCall
 * expects a MainActivity. So an instance is built for one role or the other depending on what is
 * passed in.
 */
class AdbMethodCallHandler(val activity: Any?) : EventReplyHandler<Any>, MethodCallHandler {
    override fun reply(reply: Any?) {
        // Starts false and stays false when the reply is null or when the JSON has no boolean
        // "handled" entry, because org.json's getBoolean throws JSONException in that case and the
        // catch only logs. The sink is told either way.
        var handled = false
        if (reply != null) {
            try {
                // For example, a reply of {"handled":true} sets handled to true, and
                // {"handled":false} leaves it false.
                handled = (reply as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
            }
        }
        // The reply handler wraps another handler that holds the key event sink.
        ((activity as AdbMethodCallHandler).activity as KeyEventSink).onHandled(handled)
    }

    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        // Every branch below reads or writes fields on this activity, so the manager and the
        // pending-permission state live on the activity and are shared across calls.
        val mainActivity = activity as MainActivity
        when (call.method) {
            "getDevices" -> {
                try {
                    // Creates the manager lazily; most branches repeat this check so that any
                    // method can be called first.
                    if (mainActivity.connection == null) mainActivity.connection = AdbManager(mainActivity)
                    val manager = mainActivity.connection
                    // Replies with the manager's device list, or an empty list if the manager is
                    // still null.
                    result.success(if (manager != null) manager.devices() else emptyList<Any?>())
                } catch (e: Exception) {
                    Log.e("MainActivity", "Error getting devices", e)
                    result.error("GET_DEVICES_ERROR", e.message, null)
                }
            }
                    "provisionDevice" -> {
                        Log.d("MainActivity", "Starting device provisioning...")
                        if (mainActivity.connection == null) mainActivity.connection = AdbManager(mainActivity)
                        // The safe call yields null either when no manager exists or when
                        // findUsbDevice finds nothing. Both cases get a success reply with status
                        // "error" rather than a channel error.
                        val target = mainActivity.connection?.findUsbDevice()
                        if (target == null) {
                            result.success(mapOf(
                                "status" to "error",
                                "log" to "No ADB device found. Please connect an Android device with USB debugging enabled."
                            ))
                            return
                        }
                        // Asks the system UsbManager whether this app may already open the found
                        // device.
                        val usbManager = mainActivity.getSystemService(android.content.Context.USB_SERVICE) as android.hardware.usb.UsbManager
                        if (!usbManager.hasPermission(target)) {
                            Log.d("MainActivity", "Requesting USB permission...")
                            // The result is parked rather than answered, so the later permission
                            // flow can reply through it. pendingApkPath is set to null so the
                            // pending state carries only what PROVISION needs.
                            mainActivity.pendingAdbResult = result
                            mainActivity.pendingAdbAction = PendingAction.PROVISION
                            mainActivity.pendingApkPath = null
                            mainActivity.requestUsbPermission(target)
                        } else {
                            CoroutineScope(Dispatchers.Main).launch {
                                val log = StringBuilder()
                                try {
                                    // provision receives the result and replies through it itself;
                                    // the catch replies only when it throws.
                                    provision(result, mainActivity)
                                } catch (e: Exception) {
                                    Log.e("MainActivity", "Provisioning error", e)
                                    mainActivity.runOnUiThread { result.success(mapOf(
                                        "status" to "error",
                                        "log" to "Error: ${e.message}\n$log"
                                    )) }
                                }
                            }
                        }
                    }
            "connectWireless" -> {
                    val args = call.arguments as? Map<String, Any?>
                    val ip = args?.get("ip") as? String
                    // The port arrives as any Number and is truncated to Int, so 5556.0 becomes
                    // 5556; when the key is absent or not a number the port is 5555.
                    val port = (args?.get("port") as? Number)?.toInt() ?: 5555
                    if (ip == null) {
                        result.error("INVALID_ARGS", "Missing 'ip' argument", null)
                        return
                    }
                    CoroutineScope(Dispatchers.Main).launch {
                        val log = StringBuilder()
                        try {
                            if (mainActivity.connection == null) mainActivity.connection = AdbManager(mainActivity)
                            // ConnectWifi is given the result and sends the reply itself. Unlike
                            // the USB branches, no device lookup or permission check happens
                            // first.
                            ConnectWifi(mainActivity, result, ip, port).execute()
                        } catch (e: Exception) {
                            Log.e("MainActivity", "Connect wireless error", e)
                            mainActivity.runOnUiThread { result.success(mapOf(
                                "status" to "error",
                                "log" to log.toString()
                            )) }
                        }
                    }
            }
            "disconnectWireless" -> {
                    try {
                        // Both paths reply false; no connection state is read or changed.
                        result.success(false)
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Error disconnecting wireless", e)
                        result.success(false)
                    }
            }
            "runCommand" -> {
                    val args = call.arguments as? Map<String, Any?>
                    val command = args?.get("command") as? String
                    if (command == null) {
                        result.error("INVALID_ARGS", "Missing 'command' argument", null)
                        return
                    }
                    // Unlike provisionDevice, a missing device is reported as the NO_DEVICE
                    // channel error rather than a status map.
                    if (mainActivity.connection == null) mainActivity.connection = AdbManager(mainActivity)
                    val target = mainActivity.connection?.findUsbDevice()
                    if (target == null) {
                        result.error("NO_DEVICE", "No ADB device found", null)
                        return
                    }
                    val usbManager = mainActivity.getSystemService(android.content.Context.USB_SERVICE) as android.hardware.usb.UsbManager
                    if (!usbManager.hasPermission(target)) {
                        Log.d("MainActivity", "Requesting USB permission for runCommand...")
                        mainActivity.pendingAdbResult = result
                        mainActivity.pendingAdbAction = PendingAction.RUN_COMMAND
                        mainActivity.pendingAdbCommand = command
                        mainActivity.requestUsbPermission(target)
                        // The command is kept in pendingAdbCommand so it can run once permission is
                        // granted. Returning here leaves the result to be answered by that flow.
                        return
                    }
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            // The reply is exactly what runShellCommand returns, handed unchanged
                            // to result.success.
                            val out = mainActivity.connection!!.runShellCommand(command)
                            mainActivity.runOnUiThread { result.success(out) }
                        } catch (e: Exception) {
                            Log.e("MainActivity", "Run command error", e)
                            mainActivity.runOnUiThread { result.error("RUN_COMMAND_ERROR", e.message, null) }
                        }
                    }
            }
            "clearAdbKeys" -> {
                    try {
                        // A manager is created even if none existed, so clearKeys always has an
                        // instance to act on. Closing it and setting connection to null makes the
                        // next call build a new manager.
                        if (mainActivity.connection == null) mainActivity.connection = AdbManager(mainActivity)
                        mainActivity.connection?.clearKeys()
                        mainActivity.connection?.close()
                        mainActivity.connection = null
                        result.success(true)
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Error clearing ADB keys", e)
                        result.error("CLEAR_KEYS_ERROR", e.message, null)
                    }
            }
                    "enableTcpipMode" -> {
                        val args = call.arguments as? Map<String, Any?>
                        // Same port rule as connectWireless: absent or non-numeric means 5555.
                        val port = (args?.get("port") as? Number)?.toInt() ?: 5555
                        CoroutineScope(Dispatchers.Main).launch {
                            val log = StringBuilder()
                            try {
                                if (mainActivity.connection == null) mainActivity.connection = AdbManager(mainActivity)
                                // A false return replies with status "error".
                                val ok = mainActivity.connection!!.enableTcpip(port) != null
                                // The log holds one line, chosen by ok, and goes back under "log".
                                log.appendLine(if (ok) "ADB TCP/IP enabled on port $port" else "Failed to enable ADB TCP/IP")
                                mainActivity.runOnUiThread { result.success(mapOf(
                                    "status" to (if (ok) "success" else "error"),
                                    "log" to log.toString()
                                )) }
                            } catch (e: Exception) {
                                Log.e("MainActivity", "Error enabling TCP/IP mode", e)
                                mainActivity.runOnUiThread { result.success(mapOf(
                                    "status" to "error",
                                    "log" to "Error: ${e.message}"
                                )) }
                            }
                        }
            }
            "getDeviceInfo" -> {
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            if (mainActivity.connection == null) mainActivity.connection = AdbManager(mainActivity)
                            // invokeSuspend is called directly with Unit and a null second
                            // constructor argument. Whatever it returns becomes the "info" value.
                            val info = DeviceInfoContinuation(mainActivity, null).invokeSuspend(Unit)
                            mainActivity.runOnUiThread { result.success(mapOf(
                                "status" to "success",
                                "info" to info
                            )) }
                        } catch (e: Exception) {
                            Log.e("MainActivity", "Error getting device info", e)
                            // The error reply reuses the "info" key for the message, so callers
                            // must check "status" to tell text from device info.
                            mainActivity.runOnUiThread { result.success(mapOf(
                                "status" to "error",
                                "info" to "Error: ${e.message}"
                            )) }
                        }
                    }
            }
            "isMiuiDevice" -> {
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            if (mainActivity.connection == null) mainActivity.connection = AdbManager(mainActivity)
                            // Any exception is answered with false, so the caller cannot tell a
                            // failed check from a device that simply is not MIUI.
                            mainActivity.connection!!.isMiui().let {
                                mainActivity.runOnUiThread { result.success(it) }
                            }
                        } catch (e: Exception) {
                            Log.e("MainActivity", "Error checking MIUI", e)
                            mainActivity.runOnUiThread { result.success(false) }
                        }
                    }
            }
            "isColorOsDevice" -> {
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            if (mainActivity.connection == null) mainActivity.connection = AdbManager(mainActivity)
                            // As with isMiuiDevice, an exception is answered with false, the same
                            // value as a negative result.
                            mainActivity.connection!!.isColorOs().let {
                                mainActivity.runOnUiThread { result.success(it) }
                            }
                        } catch (e: Exception) {
                            Log.e("MainActivity", "Error checking ColorOS", e)
                            mainActivity.runOnUiThread { result.success(false) }
                        }
                    }
            }
            "getDeviceWifiIp" -> {
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            if (mainActivity.connection == null) mainActivity.connection = AdbManager(mainActivity)
                            // Replies with whatever getWifiIp returns; an exception is answered
                            // with null.
                            mainActivity.connection!!.getWifiIp().let {
                                mainActivity.runOnUiThread { result.success(it) }
                            }
                        } catch (e: Exception) {
                            Log.e("MainActivity", "Error getting WiFi IP", e)
                            mainActivity.runOnUiThread { result.success(null) }
                        }
                    }
            }
            "hasPermission" -> {
                    try {
                        if (mainActivity.connection == null) mainActivity.connection = AdbManager(mainActivity)
                        val manager = mainActivity.connection
                        val target = manager?.findUsbDevice()
                        val hasPermission = if (manager != null && target != null) {
                            // Asks the manager's own usbManager() instead of looking up the system
                            // service, as the other branches do.
                            manager.usbManager().hasPermission(target)
                        } else {
                            // No manager or no device yields false rather than an error, so
                            // callers see one boolean for every case that is not an exception.
                            false
                        }
                        result.success(hasPermission)
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Error checking permission", e)
                        result.error("PERMISSION_CHECK_ERROR", e.message, null)
                    }
            }
            "discoverWirelessDevices" -> {
                    val args = call.arguments as? Map<String, Any?>
                    // Defaults to 10000 when absent or not a number; a Double 3000.0 becomes
                    // 3000L.
                    val timeout = (args?.get("timeout") as? Number)?.toLong() ?: 10000L
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            if (mainActivity.connection == null) mainActivity.connection = AdbManager(mainActivity)
                            // A null return from the discovery task is replaced with an empty
                            // list, so a success reply is always a list.
                            val devices = WirelessDiscoveryTask(mainActivity, timeout, null).invokeSuspend(Unit) ?: emptyList<String>()
                            mainActivity.runOnUiThread { result.success(devices) }
                        } catch (e: Exception) {
                            Log.e("MainActivity", "Error discovering wireless devices", e)
                            // On error the reply is an empty list, the same type as on success.
                            mainActivity.runOnUiThread { result.success(emptyList<String>()) }
                        }
                    }
            }
            "setupWifiAdb" -> {
                    val args = call.arguments as? Map<String, Any?>
                    val port = (args?.get("port") as? Number)?.toInt() ?: 5555
                    // No USB lookup or permission check happens here, unlike setupWifiAdbDetailed;
                    // setupWifiAdbBasic receives the port and result directly.
                    CoroutineScope(Dispatchers.Main).launch {
                        val log = StringBuilder()
                        try {
                            if (mainActivity.connection == null) mainActivity.connection = AdbManager(mainActivity)
                            // setupWifiAdbBasic receives the result and replies itself; the catch
                            // replies only on an exception.
                            setupWifiAdbBasic(port, result, mainActivity)
                        } catch (e: Exception) {
                            Log.e("MainActivity", "Error setting up WiFi ADB", e)
                            mainActivity.runOnUiThread { result.success(mapOf(
                                "status" to "error",
                                "log" to "Error: ${e.message}"
                            )) }
                        }
                    }
            }
            "installApk" -> {
                    val args = call.arguments as? Map<String, Any?>
                    // The manager is created before the arguments are checked, so it exists even
                    // when this call fails validation below.
                    if (mainActivity.connection == null) mainActivity.connection = AdbManager(mainActivity)
                    val apkPath = args?.get("apkPath") as? String
                    // Covers a missing key, a non-string value, an empty string and
                    // whitespace-only text; each gets the same status-map reply.
                    if (apkPath.isNullOrBlank()) {
                        result.success(mapOf(
                            "status" to "error",
                            "log" to "Missing 'apkPath' argument"
                        ))
                        return
                    }
                    val apkFile = File(apkPath)
                    // The file must exist on this side before any device lookup, so a bad path is
                    // reported even when no device is attached.
                    if (!apkFile.exists()) {
                        result.success(mapOf(
                            "status" to "error",
                            "log" to "APK not found: $apkPath"
                        ))
                        return
                    }
                    val target = mainActivity.connection?.findUsbDevice()
                    if (target == null) {
                        result.success(mapOf(
                            "status" to "error",
                            "log" to "No ADB device found. Please connect device and enable USB debugging."
                        ))
                        return
                    }
                    val usbManager = mainActivity.getSystemService(android.content.Context.USB_SERVICE) as android.hardware.usb.UsbManager
                    // Checks run in a fixed order: argument, file, device, permission. Each
                    // returns early with its own message.
                    if (!usbManager.hasPermission(target)) {
                        Log.d("MainActivity", "Requesting USB permission for install...")
                        mainActivity.pendingAdbResult = result
                        mainActivity.pendingAdbAction = PendingAction.INSTALL_APK
                        // The absolute path is stored, so a relative apkPath is resolved now
                        // against the current working directory instead of when the pending
                        // install runs.
                        mainActivity.pendingApkPath = apkFile.absolutePath
                        mainActivity.requestUsbPermission(target)
                        return
                    }
                    CoroutineScope(Dispatchers.Main).launch {
                        try {
                            // installApk receives the result and the already-checked file and
                            // replies itself; the catch covers only thrown exceptions.
                            installApk(result, mainActivity, apkFile)
                        } catch (e: Exception) {
                            Log.e("MainActivity", "Error installing APK", e)
                            mainActivity.runOnUiThread { result.success(mapOf(
                                "status" to "error",
                                "log" to "Error: ${e.message}"
                            )) }
                        }
                    }
            }
            "connect" -> {
                    if (mainActivity.connection == null) mainActivity.connection = AdbManager(mainActivity)
                    val target = mainActivity.connection?.findUsbDevice()
                    if (target == null) {
                        // This branch reports failures as channel errors (NO_DEVICE,
                        // CONNECT_ERROR) rather than status maps.
                        result.error("NO_DEVICE", "No ADB device found", null)
                        return
                    }
                    val usbManager = mainActivity.getSystemService(android.content.Context.USB_SERVICE) as android.hardware.usb.UsbManager
                    if (!usbManager.hasPermission(target)) {
                        Log.d("MainActivity", "Requesting USB permission for explicit connect...")
                        mainActivity.pendingAdbResult = result
                        // CONNECT needs no extra pending argument, so only the result and action
                        // are parked.
                        mainActivity.pendingAdbAction = PendingAction.CONNECT
                        mainActivity.requestUsbPermission(target)
                    } else {
                        CoroutineScope(Dispatchers.Main).launch {
                            try {
                                // connect receives the result and replies itself on success.
                                connect(result, mainActivity)
                            } catch (e: Exception) {
                                Log.e("MainActivity", "Error connecting", e)
                                mainActivity.runOnUiThread { result.error("CONNECT_ERROR", e.message, null) }
                            }
                        }
                    }
            }
            "getLastConnectionDiagnostics" -> {
                    // Copy of the manager's last connection diagnostics, or an empty map.
                    val empty = emptyMap<String, Any?>()
                    try {
                        if (mainActivity.connection == null) mainActivity.connection = AdbManager(mainActivity)
                        val manager = mainActivity.connection
                        // HashMap copies the entries of the manager's diagnostics into a new map,
                        // and that copy is what gets sent back.
                        result.success(if (manager != null) HashMap(manager.diagnostics) else empty)
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Error getting connection diagnostics", e)
                        // An exception is answered with the same empty map as the no-manager case,
                        // so the caller always gets a map.
                        result.success(empty)
                    }
            }
            "resetAdbConnection" -> {
                    // Clear the keys and drop the manager so the next connect performs a
                    // fresh authentication handshake.
                    try {
                        // A manager is created even if none existed, so the key clearing below
                        // always runs before the instance is dropped.
                        if (mainActivity.connection == null) mainActivity.connection = AdbManager(mainActivity)
                        mainActivity.connection?.clearKeys()
                        mainActivity.connection?.close()
                        mainActivity.connection = null
                        Log.i("MainActivity", "ADB connection reset — fresh RSA handshake on next connect")
                        result.success(true)
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Error resetting ADB connection", e)
                        result.error("RESET_ADB_ERROR", e.message, null)
                    }
            }
            "setTargetDevice" -> {
                val args = call.arguments as? Map<String, Any?>
                try {
                    if (mainActivity.connection == null) mainActivity.connection = AdbManager(mainActivity)
                    // deviceId is null when the key is missing or not a string. It is passed
                    // through unchecked and the reply is still true.
                    val deviceId = args?.get("deviceId") as? String
                    mainActivity.connection?.setTargetDevice(deviceId)
                    result.success(true)
                } catch (e: Exception) {
                    Log.e("MainActivity", "Error setting target device", e)
                    result.error("SET_TARGET_ERROR", e.message, null)
                }
            }
            "setupWifiAdbDetailed" -> {
                val args = call.arguments as? Map<String, Any?>
                // Same port default of 5555 as the other Wi-Fi branches.
                val port = (args?.get("port") as? Number)?.toInt() ?: 5555
                if (mainActivity.connection == null) mainActivity.connection = AdbManager(mainActivity)
                val target = mainActivity.connection?.findUsbDevice()
                if (target == null) {
                    // This method's replies use "success", "error" and "log" keys, not the
                    // "status"/"log" shape used elsewhere, so callers must read them differently.
                    result.success(mapOf(
                        "success" to false,
                        "error" to "No USB ADB device found. Connect cable and enable USB debugging.",
                        "log" to "USB device not detected"
                    ))
                    return
                }
                val usbManager = mainActivity.getSystemService(android.content.Context.USB_SERVICE) as android.hardware.usb.UsbManager
                if (!usbManager.hasPermission(target)) {
                    Log.d("MainActivity", "Requesting USB permission for WiFi ADB setup...")
                    mainActivity.pendingAdbResult = result
                    mainActivity.pendingAdbAction = PendingAction.WIFI_ADB
                    // The port is parked with the action so that the WIFI_ADB flow can use it once
                    // permission is granted.
                    mainActivity.pendingAdbPort = port
                    mainActivity.requestUsbPermission(target)
                    return
                }
                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        val adb = mainActivity.connection!!
                        // SetupWifiAdb is given the port and result and replies itself.
                        SetupWifiAdb(port, result, mainActivity).execute()
                    } catch (e: Exception) {
                        // The coroutine already runs on the main dispatcher, so this reply is sent
                        // directly rather than through runOnUiThread.
                        result.success(mapOf(
                            "success" to false,
                            "error" to "Setup failed: ${e.message}",
                            "log" to "Error: ${e.message}"
                        ))
                    }
                }
            }
            else -> result.notImplemented()
        }
    }
}
