/*
 * Base for the channel tests. Before each test it empties the shared phone and dialog registries
 * and launches MainActivity, whose engine carries the messenger that send delivers calls to.
 * attach registers an AdbPhone in AdbPhone.attached and a matching device in the shadow UsbManager
 * under the same name, so that the USB shadow can find the phone. await pumps the main looper
 * until the Answer is given, plays the user at each queued permission dialog and logs the device
 * in asked.
 */
package net.pjsoft.pj_connect

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import example.UsbPermissionDialog
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import usbphone.AdbPhone

/**
 * Shared set-up: MainActivity launched under Robolectric, stand-in phones on its USB, calls sent
 * through the handler it registered, and the user at the USB permission dialog.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ChannelTestBase {
    lateinit var controller: ActivityController<MainActivity>
    lateinit var activity: MainActivity
    lateinit var usb: UsbManager
    /** The devices the user was asked about, in order. */
    val asked = mutableListOf<String>()

    /** A Flutter result: the answer, an error as "CODE: message", or "notImplemented". */
    class Answer : MethodChannel.Result {
        var given = false
        var value: Any? = null
        override fun success(result: Any?) = give(result)
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = give("$errorCode: $errorMessage")
        override fun notImplemented() = give("notImplemented")
        private fun give(answer: Any?) {
            // A handler that answers the same call twice fails the test here with "answered
            // twice".
            check(!given) { "answered twice" }
            value = answer
            given = true
        }
    }

    @Before
    fun launch() {
        // AdbPhone.attached belongs to the companion object and outlives each test, so it and the
        // dialog queue are emptied before the activity is created.
        AdbPhone.attached.clear()
        UsbPermissionDialog.shown.clear()
        // setup() drives the activity through create and resume, so flutterEngine is already set
        // when send first uses it.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        usb = activity.getSystemService(Context.USB_SERVICE) as UsbManager
    }

    @After
    fun finish() {
        controller.destroy()
    }

    fun attach(name: String, permission: Boolean, vararg table: Pair<String, String>): AdbPhone {
        val phone = AdbPhone(mutableMapOf(*table))
        AdbPhone.attached[name] = phone
        // permission says whether the app already holds USB permission for this device; false
        // leaves the grant to the dialog handled in await.
        shadowOf(usb).addOrUpdateUsbDevice(phone.usbDevice(name), permission)
        return phone
    }

    fun xiaomi(permission: Boolean = true) = attach(
        XIAOMI, permission, "usb.vendorId" to "10007", "usb.productId" to "65288",
        "ro.product.manufacturer" to "Xiaomi", "ro.product.model" to "Redmi Note 12", "ro.build.version.sdk" to "33",
        "ro.miui.ui.version.name" to "V14", "wlan0" to "192.168.1.23/24"
    )

    fun oppo(permission: Boolean = true) = attach(
        OPPO, permission, "ro.product.manufacturer" to "OPPO", "ro.product.model" to "CPH2305",
        "ro.build.version.sdk" to "31", "ro.build.version.opporom" to "V12.1", "wlan0" to "10.0.0.57/24"
    )

    /** A small APK (a zip) named [name] in the app's cache. */
    fun apk(name: String) = File(activity.cacheDir, name).also { file ->
        ZipOutputStream(file.outputStream()).use { it.putNextEntry(ZipEntry("AndroidManifest.xml")) }
    }

    fun send(method: String, args: Map<String, Any?>? = null) = Answer().also {
        // The call reaches the handler synchronously, but the answer may come later, which is why
        // callers await it.
        activity.flutterEngine!!.dartExecutor.binaryMessenger.deliver(MainActivity.CHANNEL, MethodCall(method, args), it)
    }

    /** Runs the main thread until [answer] is given; the user answers each permission dialog with [allow]. */
    fun await(answer: Answer, allow: Boolean = true): Any? {
        // A call that is never answered fails after 30 seconds with "no answer" instead of
        // hanging.
        val deadline = System.currentTimeMillis() + 30_000
        while (!answer.given) {
            check(System.currentTimeMillis() < deadline) { "no answer" }
            shadowOf(Looper.getMainLooper()).idle()
            // At most one dialog is handled per pass; each queued pair holds the device and the
            // PendingIntent to answer with.
            UsbPermissionDialog.shown.poll()?.let { (device, dialog) -> userAnswers(device, dialog, allow) }
            // A short pause so that work on other threads can move before the next pass.
            Thread.sleep(5)
        }
        return answer.value
    }

    fun call(method: String, args: Map<String, Any?>? = null, allow: Boolean = true) = await(send(method, args), allow)

    fun userAnswers(device: UsbDevice, dialog: PendingIntent, allow: Boolean) {
        asked += device.deviceName
        // Permission is granted in the shadow before the answer goes out, so it already holds when
        // the receiver checks it.
        if (allow) shadowOf(usb).addOrUpdateUsbDevice(device, true)
        // send fills the device and the granted flag into the PendingIntent's intent, as the
        // system does for a permission answer.
        dialog.send(activity, 0, permissionAnswer(device, allow))
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun permissionAnswer(device: UsbDevice, granted: Boolean): Intent =
        Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted)

    companion object {
        // USB device names; attach keys a phone by them in both AdbPhone.attached and the shadow
        // UsbManager.
        const val XIAOMI = "/dev/bus/usb/001/002"
        const val OPPO = "/dev/bus/usb/001/003"
    }
}
