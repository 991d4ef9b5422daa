// The start: the host's part around MainActivity, and no more. It plays the Dart side (each line of
// -Dcalls, "method {json arguments}", goes through the handler MainActivity registered, and
// "method -> answer" is printed) and the user at Android's USB permission dialog (allow, or deny
// with -Dusb=deny). The stand-in phones of -Dphones ("<USB device name>.<property>=value") are
// attached without USB permission.
package example

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Properties
import net.pjsoft.pj_connect.MainActivity
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import usbphone.AdbPhone

@RunWith(RobolectricTestRunner::class)
class ChannelExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val usb = activity.getSystemService(Context.USB_SERVICE) as UsbManager
        val table = Properties().apply { File(System.getProperty("phones")).reader().use(::load) }
        table.stringPropertyNames().groupBy { it.substringBefore('.') }.toSortedMap().forEach { (name, keys) ->
            val phone = AdbPhone(keys.associateTo(HashMap()) { it.substringAfter('.') to table.getProperty(it) })
            AdbPhone.attached[name] = phone
            shadowOf(usb).addOrUpdateUsbDevice(phone.usbDevice(name), false)
        }
        val allow = System.getProperty("usb") != "deny"
        val keyFile = File(activity.filesDir, "adbkey.pub")
        var key = keyFile.takeIf { it.exists() }?.readText()
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val method = line.substringBefore(' ')
            val json = line.substringAfter(' ', "").trim().takeIf { it.isNotEmpty() }?.let(::JSONObject)
            val args = json?.keys()?.asSequence()?.associateWith { json.get(it) }
            var answer: String? = null
            activity.flutterEngine!!.dartExecutor.binaryMessenger.deliver(MainActivity.CHANNEL, MethodCall(method, args), object : MethodChannel.Result {
                override fun success(result: Any?) { answer = show(result) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode: $errorMessage" }
                override fun notImplemented() { answer = "notImplemented" }
            })
            val deadline = System.currentTimeMillis() + 60_000
            while (answer == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                UsbPermissionDialog.shown.poll()?.let { (device, pi) ->
                    println("   (USB permission asked for ${device.deviceName}: ${if (allow) "allowed" else "denied"})")
                    if (allow) shadowOf(usb).addOrUpdateUsbDevice(device, true)
                    pi.send(activity, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow))
                }
                Thread.sleep(5)
            }
            println("$method -> ${answer ?: "(no answer)"}")
            val now = keyFile.takeIf { it.exists() }?.readText()
            if (now != key) println("   (ADB key pair: ${if (now == null) "removed" else "new, public key ${now.take(24)}..."})")
            key = now
        }
    }

    private fun show(value: Any?): String = if (value is String) JSONObject.quote(value) else JSONObject.wrap(value).toString().replace("\\/", "/")
}
