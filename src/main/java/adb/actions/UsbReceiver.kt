/*
 * Handles broadcasts in one of two modes chosen at construction. In mode 0 it reacts to
 * MainActivity's USB permission result: it reads the device and grant flag, cancels any pending
 * Wi-Fi delayed task, takes and clears the pending request fields that MainActivity stored before
 * asking for permission, and then launches the matching ADB work on the main dispatcher or reports
 * the denial. In any other mode it only finishes a WebViewActivity when it receives the "close
 * action" broadcast.
 */
package adb.actions

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import io.flutter.plugins.urllauncher.WebViewActivity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.pjsoft.pj_connect.MainActivity

/**
 * The activity must be a MainActivity when mode is 0 and a WebViewActivity otherwise, because each
 * branch casts it without a check.
 */
class UsbReceiver(val activity: Activity, val mode: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (mode) {
            0 -> {
                // Mode 0 ignores intents with any other action.
                if (intent.action == MainActivity.ACTION_USB_PERMISSION) {
                    val mainActivity = activity as MainActivity
                    // Locks on this receiver so that reading and clearing the shared pending
                    // fields happens as one step for any calls that share this instance.
                    synchronized(this) {
                                // On API 33 and later the device extra is read through
                                // AndroidApiCompat. Earlier versions use the untyped
                                // getParcelableExtra.
                                val usbDevice: UsbDevice? = if (Build.VERSION.SDK_INT >= 33) {
                                    AndroidApiCompat.getUsbDeviceExtra(intent) as UsbDevice?
                                } else {
                                    intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                                }
                                // If the grant flag is missing, it defaults to false and is
                                // handled as a denial.
                                val hasPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                                Log.d("MainActivity", "USB permission result: granted=$hasPermission, device=${usbDevice?.deviceName}")
                                
                                // The action is read before any clearing. The delayed Wi-Fi task
                                // is cancelled on both the grant and the denial path, so it cannot
                                // run after this result has been handled.
                                val action = mainActivity.pendingAdbAction
                                mainActivity.pendingWifiDelayedTask?.let { mainActivity.mainHandler.removeCallbacks(it) }
                                mainActivity.pendingWifiDelayedTask = null
                                
                                // A grant without a device extra takes the denial branch.
                                if (hasPermission && usbDevice != null) {
                                    val usbManager = mainActivity.getSystemService(Context.USB_SERVICE) as UsbManager
                                    val currentUsb = mainActivity.connection?.findUsbDevice()
                                    // The attached device may differ from the one the permission was granted for
                                    if (currentUsb != null && !usbManager.hasPermission(currentUsb)) {
                                        Log.w("MainActivity", "USB device changed after permission grant (granted=${usbDevice.deviceName}, current=${currentUsb.deviceName}); requesting permission again")
                                        // Returns early and leaves every pending field untouched,
                                        // so the next permission broadcast, for the current
                                        // device, can still find and run the stored request.
                                        mainActivity.requestUsbPermission(currentUsb)
                                        return@synchronized
                                    }
                                    
                                    // Copies the values to locals, then clears the fields before
                                    // dispatching. Each stored request is used only once, and a
                                    // new request made while the async work runs starts from empty
                                    // fields.
                                    val result = mainActivity.pendingAdbResult
                                    val apkPath = mainActivity.pendingApkPath
                                    val command = mainActivity.pendingAdbCommand
                                    val pendingPort = mainActivity.pendingAdbPort

                                    mainActivity.pendingAdbResult = null
                                    mainActivity.pendingAdbAction = null
                                    mainActivity.pendingApkPath = null
                                    mainActivity.pendingAdbCommand = null
                                    mainActivity.pendingAdbPort = null
                                    
                                    // Each branch does something only when a result callback was
                                    // stored. Without one, the request is dropped and nothing is
                                    // reported.
                                    when (action) {
                                        // A grant that arrives with no stored action is reported
                                        // through the error channel.
                                        null -> result?.let {
                                            it.error("USB_ACTION_LOST", "USB permission granted but no pending action found", null)
                                        }
                                        UsbAction.CONNECT -> result?.let { 
                                            CoroutineScope(Dispatchers.Main).launch { connect(it, mainActivity) }
                                        }
                                        UsbAction.INSTALL_APK -> result?.let {
                                            // A null or blank path, or a file that does not exist,
                                            // is reported as a success map with status "error"
                                            // rather than through error().
                                            if (apkPath != null && !apkPath.isBlank()) {
                                                val apkFile = File(apkPath)
                                                if (!apkFile.exists()) {
                                                    it.success(mapOf("status" to "error", "log" to "APK not found: $apkPath"))
                                                } else {
                                                    CoroutineScope(Dispatchers.Main).launch { installApk(it, mainActivity, apkFile) }
                                                }
                                            } else {
                                                it.success(mapOf("status" to "error", "log" to "Install request lost while waiting for USB permission"))
                                            }
                                        }
                                        UsbAction.WIFI_ADB -> result?.let {
                                            // For WIFI_ADB the pendingPort value carries the TCP port,
                                            // falling back to 5555 when none was stored.
                                            val port = pendingPort ?: 5555
                                            CoroutineScope(Dispatchers.Main).launch { SetupWifiAdb(port, it, mainActivity).execute() }
                                        }
                                        UsbAction.RUN_COMMAND -> result?.let {
                                            // A missing command is reported through error() with
                                            // INVALID_ARGS, unlike the map-style errors used for
                                            // installs.
                                            if (command != null && !command.isBlank()) {
                                                CoroutineScope(Dispatchers.Main).launch { RunCommand(it, mainActivity, command).execute() }
                                            } else {
                                                it.error("INVALID_ARGS", "Command lost during permission request", null)
                                            }
                                        }
                                        UsbAction.PROVISION -> result?.let {
                                            CoroutineScope(Dispatchers.Main).launch { provision(it, mainActivity) }
                                        }
                                    }
                                } else {
                                    // For a denial, RUN_COMMAND and PROVISION report through
                                    // error(). Every other action, null included, gets a success
                                    // map with status "error".
                                    val result = mainActivity.pendingAdbResult
                                    when (action) {
                                        UsbAction.RUN_COMMAND, UsbAction.PROVISION -> result?.let { it.error("USB_PERMISSION_DENIED", "USB permission was denied by user", null) }
                                        else -> result?.let { it.success(mapOf("status" to "error", "log" to "USB permission was denied by user")) }
                                    }
                                    // On this path the fields are cleared after the result is
                                    // reported, whereas the grant path clears them before
                                    // dispatching.
                                    mainActivity.pendingAdbResult = null
                                    mainActivity.pendingAdbAction = null
                                    mainActivity.pendingApkPath = null
                                    mainActivity.pendingAdbPort = null
                                    mainActivity.pendingAdbCommand = null
                                }
                    }
                }
            }
            else -> {
                // Any mode other than 0 handles only this exact action string and finishes the
                // WebViewActivity.
                if (intent.action == "close action") {
                    (activity as WebViewActivity).finish()
                }
            }
        }
    }
}
