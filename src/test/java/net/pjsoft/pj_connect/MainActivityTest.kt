/*
 * Calls each method of MainActivity's channel through ChannelTestBase.call against AdbPhone fakes
 * and compares the whole answer, so key names, value types and trailing newlines all count. Each
 * phone's property table decides what its shell returns. Some tests chain calls and depend on
 * their order: setTargetDevice switches later commands to the other phone, a failed call leaves
 * diagnostics for the next getLastConnectionDiagnostics, and connect writes the key files that
 * clearAdbKeys removes.
 */
package net.pjsoft.pj_connect

import app.adb.channel.AdbMethodCallHandler
import io.flutter.plugin.common.MethodCall
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** One test for each job of the channel, answered by a stand-in phone. */
class MainActivityTest : ChannelTestBase() {
    @Test
    fun getDevicesListsTheAttachedPhones() {
        xiaomi(permission = false)
        // The phone is attached without permission, so hasPermission is false; vendorId and
        // productId come back as Ints parsed from the table's strings.
        assertEquals(listOf(mapOf(
            "deviceId" to XIAOMI, "name" to "Redmi Note 12", "manufacturer" to "Xiaomi",
            "vendorId" to 10007, "productId" to 65288, "hasPermission" to false
        )), call("getDevices"))
    }

    @Test
    fun setTargetDeviceMakesTheSecondPhoneAnswer() {
        xiaomi()
        oppo()
        val model = mapOf("command" to "getprop ro.product.model")
        // Before setTargetDevice the first attached phone answers, and getprop output keeps the
        // phone's trailing newline.
        assertEquals("Redmi Note 12\n", call("runCommand", model))
        assertEquals(true, call("setTargetDevice", mapOf("deviceId" to OPPO)))
        assertEquals("CPH2305\n", call("runCommand", model))
    }

    @Test
    fun hasPermissionFollowsTheUsersPermission() {
        xiaomi(permission = false)
        assertEquals(false, call("hasPermission"))
        // Permission is granted straight in the shadow, with no dialog.
        shadowOf(usb).addOrUpdateUsbDevice(usb.deviceList.getValue(XIAOMI), true)
        assertEquals(true, call("hasPermission"))
    }

    @Test
    fun connectAsksForPermissionAndConnects() {
        xiaomi(permission = false)
        // The phone lacked permission, so connect asked the user once, for this device alone, and
        // the dialog was allowed.
        assertEquals(true, call("connect"))
        assertEquals(listOf(XIAOMI), asked)
    }

    @Test
    fun runCommandAnswersTheShellOutput() {
        xiaomi()
        assertEquals("33\n", call("runCommand", mapOf("command" to "getprop ro.build.version.sdk")))
    }

    @Test
    fun installApkInstallsTheFile() {
        xiaomi()
        // apk writes a real zip, so AdbPhone's signature check passes and it answers Success.
        assertEquals(mapOf("status" to "success", "log" to "Installed hello.apk"), call("installApk", mapOf("apkPath" to apk("hello.apk").path)))
    }

    @Test
    fun provisionDeviceConnectsAndNamesThePhone() {
        xiaomi()
        assertEquals(
            mapOf("status" to "success", "log" to "Connecting over USB...\nConnected to Xiaomi Redmi Note 12\n"),
            call("provisionDevice")
        )
    }

    @Test
    fun getDeviceInfoReadsThePhonesProperties() {
        oppo()
        // The OPPO table has ro.build.version.opporom but no MIUI property, and miuiVersion comes
        // back null; sdkVersion is the Int 31 parsed from "31".
        assertEquals(mapOf("status" to "success", "info" to mapOf(
            "manufacturer" to "OPPO", "model" to "CPH2305", "sdkVersion" to 31,
            "isMiui" to false, "miuiVersion" to null, "isColorOs" to true
        )), call("getDeviceInfo"))
    }

    @Test
    fun isMiuiDeviceAndIsColorOsDeviceTellTheSystem() {
        xiaomi()
        assertEquals(listOf(true, false), listOf(call("isMiuiDevice"), call("isColorOsDevice")))
    }

    @Test
    fun getDeviceWifiIpReadsTheWifiAddress() {
        xiaomi()
        assertEquals("192.168.1.23", call("getDeviceWifiIp"))
    }

    @Test
    fun enableTcpipModeStartsAdbdOnThePort() {
        val phone = xiaomi()
        assertEquals(mapOf("status" to "success", "log" to "ADB TCP/IP enabled on port 5558"), call("enableTcpipMode", mapOf("port" to 5558)))
        // tcpip:5558 reached the phone, which stores the port under service.adb.tcp.port.
        assertEquals("5558", phone.properties["service.adb.tcp.port"])
        // A port that adbd refuses is an error, here and in the other version's handler.
        assertEquals(mapOf("status" to "error", "log" to "Failed to enable ADB TCP/IP"), call("enableTcpipMode", mapOf("port" to 0)))
        // AdbMethodCallHandler is called directly rather than through the channel, but its answer
        // is awaited the same way; for port 0 its log ends in a newline and MainActivity's does
        // not.
        val other = Answer().also { AdbMethodCallHandler(activity).onMethodCall(MethodCall("enableTcpipMode", mapOf("port" to 0)), it) }
        assertEquals(mapOf("status" to "error", "log" to "Failed to enable ADB TCP/IP\n"), await(other))
        // The phone refused port 0, so the port set by the first call stays.
        assertEquals("5558", phone.properties["service.adb.tcp.port"])
    }

    @Test
    fun setupWifiAdbTellsWhereToConnect() {
        xiaomi()
        // The address comes from wlan0 and the port from the call's arguments.
        assertEquals(
            mapOf("status" to "success", "log" to "WiFi ADB enabled, connect to 192.168.1.23:5556"),
            call("setupWifiAdb", mapOf("port" to 5556))
        )
    }

    @Test
    fun setupWifiAdbDetailedAnswersItsSteps() {
        xiaomi()
        assertEquals(mapOf(
            "success" to true, "error" to null, "log" to "WiFi IP: 192.168.1.23\nadbd listening on 192.168.1.23:5557\n",
            "ip" to "192.168.1.23", "port" to 5557
        ), call("setupWifiAdbDetailed", mapOf("port" to 5557)))
    }

    @Test
    fun wirelessMethodsAnswerForUsbTransportMode() {
        xiaomi()
        // With only USB phones, connectWireless fails with a null error and serial, discovery
        // finds nothing, and disconnectWireless answers false.
        assertEquals(
            mapOf("success" to false, "error" to null, "serial" to null),
            call("connectWireless", mapOf("ip" to "192.168.1.23", "port" to 5555))
        )
        assertEquals(emptyList<Any>(), call("discoverWirelessDevices", mapOf("timeout" to 2000)))
        assertEquals(false, call("disconnectWireless"))
    }

    @Test
    fun getLastConnectionDiagnosticsTellsTheStageAndError() {
        xiaomi(permission = false)
        // Without permission, getDeviceInfo fails at open_device; only the diagnostics it leaves
        // behind are checked.
        call("getDeviceInfo")
        assertEquals(mapOf(
            "deviceName" to XIAOMI, "lastStage" to "open_device", "lastErrorCode" to "OPEN_DEVICE_FAILED",
            "lastError" to "User has not given permission to device $XIAOMI"
        ), call("getLastConnectionDiagnostics"))
        // A successful connect leaves just deviceName and lastStage, and the error keys are gone.
        call("connect")
        assertEquals(mapOf("deviceName" to XIAOMI, "lastStage" to "connected"), call("getLastConnectionDiagnostics"))
    }

    @Test
    fun clearAdbKeysAndResetAdbConnectionRemoveTheKeyPair() {
        xiaomi()
        val key = File(activity.filesDir, "adbkey.pub")
        call("connect")
        val first = key.readText()
        assertEquals(true, call("clearAdbKeys"))
        assertFalse(key.exists() || File(activity.filesDir, "adbkey").exists())
        call("connect")
        // Reconnecting after clearAdbKeys makes a new key pair, so the public key text differs.
        assertNotEquals(first, key.readText())
        assertEquals(true, call("resetAdbConnection"))
        assertFalse(key.exists())
        // resetAdbConnection also drops the activity's connection.
        assertNull(activity.connection)
    }

    @Test
    fun rebootAsksThePhoneToReboot() {
        val phone = xiaomi()
        call("connect")
        assertEquals(true, call("reboot"))
        // The phone counts each reboot: service it receives.
        assertEquals(1, phone.reboots)
    }

    @Test
    fun anUnknownMethodIsNotImplemented() {
        assertEquals("notImplemented", call("noSuchMethod"))
    }
}
