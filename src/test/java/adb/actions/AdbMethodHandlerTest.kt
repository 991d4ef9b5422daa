package adb.actions

import app.adb.channel.KeyEventSink
import net.pjsoft.pj_connect.ChannelTestBase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** The handler's argument checks, and its part as the key event reply. */
class AdbMethodHandlerTest : ChannelTestBase() {
    @Test
    fun argumentsAreCheckedBeforeAnyUsbLookupAndPortsDefaultTo5555() {
        assertEquals("INVALID_ARGS: Missing 'ip' argument", call("connectWireless", mapOf("port" to 5555)))
        assertEquals("INVALID_ARGS: Missing 'command' argument", call("runCommand", emptyMap()))
        assertEquals(mapOf("status" to "error", "log" to "Missing 'apkPath' argument"), call("installApk", mapOf("apkPath" to " ")))
        assertEquals(mapOf("status" to "error", "log" to "APK not found: gone.apk"), call("installApk", mapOf("apkPath" to "gone.apk")))
        assertEquals(mapOf(
            "success" to false, "error" to "No USB ADB device found. Connect cable and enable USB debugging.",
            "log" to "USB device not detected"
        ), call("setupWifiAdbDetailed"))
        xiaomi()
        assertEquals(mapOf("status" to "success", "log" to "ADB TCP/IP enabled on port 5555"), call("enableTcpipMode"))
        assertEquals(mapOf("status" to "success", "log" to "WiFi ADB enabled, connect to 192.168.1.23:5555"), call("setupWifiAdb"))
        assertEquals(5555, (call("setupWifiAdbDetailed") as Map<*, *>)["port"])
    }

    /** The replies that reached the host's key event sink. */
    private val handled = mutableListOf<Boolean>()
    private val reply = AdbMethodHandler(AdbMethodHandler(object : KeyEventSink {
        override fun onHandled(handled: Boolean) {
            this@AdbMethodHandlerTest.handled += handled
        }
    }))

    @Test
    fun keyEventReplyHandsTheHandledFlagToTheSink() {
        reply.reply(JSONObject().put("handled", true))
        assertEquals(listOf(true), handled)
    }

    @Test
    fun keyEventReplyWithoutHandledCountsAsNotHandled() {
        reply.reply(null)
        reply.reply(JSONObject())
        assertEquals(listOf(false, false), handled)
    }
}
