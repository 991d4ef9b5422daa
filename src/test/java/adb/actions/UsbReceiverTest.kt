package adb.actions

import android.content.Intent
import android.os.Looper
import example.UsbPermissionDialog
import io.flutter.plugins.urllauncher.WebViewActivity
import net.pjsoft.pj_connect.ChannelTestBase
import net.pjsoft.pj_connect.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import usbphone.AdbPhone

/** The USB permission answer resuming or ending the pending call, and the "close action" broadcast. */
class UsbReceiverTest : ChannelTestBase() {
    private fun pending() = listOf(
        activity.pendingAdbResult, activity.pendingAdbAction, activity.pendingApkPath,
        activity.pendingAdbCommand, activity.pendingAdbPort
    )

    /** The permission broadcast for a device that is not attached, with [action] pending. */
    private fun grantWithPending(action: UsbAction?, path: String? = null, command: String? = null): Any? {
        val answer = Answer()
        activity.pendingAdbResult = answer
        activity.pendingAdbAction = action
        activity.pendingApkPath = path
        activity.pendingAdbCommand = command
        val device = AdbPhone(HashMap()).usbDevice("/dev/bus/usb/002/009")
        activity.sendBroadcast(permissionAnswer(device, true).setAction(MainActivity.ACTION_USB_PERMISSION).setPackage(activity.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        return answer.value
    }

    @Test
    fun grantedResumesEachPendingActionWithItsData() {
        val phone = xiaomi(permission = false)
        val answers = listOf(
            "installApk" to mapOf("apkPath" to apk("a.apk").path),
            "runCommand" to mapOf("command" to "getprop ro.product.model"),
            "setupWifiAdbDetailed" to mapOf("port" to 5560),
            "provisionDevice" to null
        ).map { (method, args) ->
            shadowOf(usb).addOrUpdateUsbDevice(usb.deviceList.getValue(XIAOMI), false)
            call(method, args)
        }
        assertEquals(listOf(XIAOMI, XIAOMI, XIAOMI, XIAOMI), asked)
        assertEquals(mapOf("status" to "success", "log" to "Installed a.apk"), answers[0])
        assertEquals("Redmi Note 12\n", answers[1])
        assertEquals(5560, (answers[2] as Map<*, *>)["port"])
        assertEquals("5560", phone.properties["service.adb.tcp.port"])
        assertEquals("success", (answers[3] as Map<*, *>)["status"])
    }

    @Test
    fun grantedWithoutItsActionPathOrCommandAnswersAnError() {
        assertEquals("USB_ACTION_LOST: USB permission granted but no pending action found", grantWithPending(null))
        assertEquals(
            mapOf("status" to "error", "log" to "Install request lost while waiting for USB permission"),
            grantWithPending(UsbAction.INSTALL_APK)
        )
        assertEquals(mapOf("status" to "error", "log" to "APK not found: /gone.apk"), grantWithPending(UsbAction.INSTALL_APK, path = "/gone.apk"))
        assertEquals("INVALID_ARGS: Command lost during permission request", grantWithPending(UsbAction.RUN_COMMAND))
        assertEquals(List(5) { null }, pending())
    }

    @Test
    fun deniedAnswersEachCallAndClearsWhatWasPending() {
        xiaomi(permission = false)
        val denied = mapOf("status" to "error", "log" to "USB permission was denied by user")
        val error = "USB_PERMISSION_DENIED: USB permission was denied by user"
        for ((method, args, expected) in listOf(
            Triple("runCommand", mapOf("command" to "echo hi"), error),
            Triple("provisionDevice", null, error),
            Triple("connect", null, denied),
            Triple("installApk", mapOf("apkPath" to apk("b.apk").path), denied),
            Triple("setupWifiAdbDetailed", mapOf("port" to 5557), denied)
        )) {
            assertEquals(method, expected, call(method, args, allow = false))
            assertEquals(method, List(5) { null }, pending())
        }
    }

    @Test
    fun anotherDeviceAfterTheGrantIsAskedForAndTheCallWaits() {
        xiaomi(permission = false)
        val answer = send("connect")
        val (device, dialog) = UsbPermissionDialog.shown.poll()!!
        attach("/dev/bus/usb/001/001", false, "ro.product.model" to "Pixel 8")
        userAnswers(device, dialog, true)
        assertEquals(listOf("/dev/bus/usb/001/001"), UsbPermissionDialog.shown.map { it.first.deviceName })
        assertSame(answer, activity.pendingAdbResult)
        assertEquals(UsbAction.CONNECT, activity.pendingAdbAction)
        assertEquals(true, await(answer))
        assertEquals("/dev/bus/usb/001/001", activity.connection!!.diagnostics["deviceName"])
    }

    @Test
    fun closeActionFinishesTheWebView() {
        val webView = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        webView.sendBroadcast(Intent("close action"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(webView.isFinishing)
    }
}
