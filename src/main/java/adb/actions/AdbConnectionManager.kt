package adb.actions

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log
import dadb.AdbKeyPair
import dadb.Dadb
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import net.pjsoft.pj_connect.MainActivity

/**
 * ADB over USB: opens the attached phone's ADB interface, relays its bulk endpoints to a loopback
 * TCP port through [UsbTcpBridge], and speaks ADB on that port with dadb.
 */
class AdbConnectionManager(val context: Context) : Closeable {
    /** lastStage, lastError, lastErrorCode and deviceName of the latest connect. */
    val diagnostics = HashMap<String, Any?>()
    private val privateKey = File(context.filesDir, "adbkey")
    private val publicKey = File(context.filesDir, "adbkey.pub")
    private var targetDeviceId: String? = null
    private var usbConnection: UsbDeviceConnection? = null
    private var usbInterface: UsbInterface? = null
    private var bridge: UsbTcpBridge? = null
    private var dadb: Dadb? = null

    fun usbManager() = UsbManagerSupplier(0, this).invoke() as UsbManager

    private fun adbInterface(device: UsbDevice): UsbInterface? =
        (0 until device.interfaceCount).map(device::getInterface).firstOrNull {
            it.interfaceClass == 255 && it.interfaceSubclass == 66 && it.interfaceProtocol == 1
        }

    private fun adbDevices() =
        usbManager().deviceList.values.filter { adbInterface(it) != null }.sortedBy { it.deviceName }

    /** The device chosen with [setTargetDevice] while it is attached, else the first ADB device. */
    fun findUsbDevice(): UsbDevice? =
        adbDevices().let { all -> all.firstOrNull { it.deviceName == targetDeviceId } ?: all.firstOrNull() }

    fun setTargetDevice(deviceId: String?) {
        if (deviceId != targetDeviceId) disconnect()
        targetDeviceId = deviceId
    }

    fun devices(): List<Map<String, Any?>> = adbDevices().map {
        mapOf(
            "deviceId" to it.deviceName,
            "name" to it.productName,
            "manufacturer" to it.manufacturerName,
            "vendorId" to it.vendorId,
            "productId" to it.productId,
            "hasPermission" to usbManager().hasPermission(it)
        )
    }

    /** Opens the device, claims its ADB interface, starts the bridge and does the ADB handshake, once. */
    @Synchronized
    fun prepare() {
        if (dadb != null && bridge?.socket?.isClosed == false) return
        disconnect()
        diagnostics.clear()
        try {
            stage("find_device")
            val device = findUsbDevice() ?: throw IOException("No ADB device found")
            diagnostics["deviceName"] = device.deviceName
            stage("open_device")
            val connection = usbManager().openDevice(device) ?: throw IOException("Cannot open ${device.deviceName}")
            usbConnection = connection
            stage("claim_interface")
            val iface = adbInterface(device)!!
            if (!connection.claimInterface(iface, true)) throw IOException("Cannot claim the ADB interface")
            usbInterface = iface
            stage("bridge")
            val bulk = (0 until iface.endpointCount).map(iface::getEndpoint)
                .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            val bridge = UsbTcpBridge(
                connection,
                bulk.first { it.direction == UsbConstants.USB_DIR_IN },
                bulk.first { it.direction == UsbConstants.USB_DIR_OUT }
            )
            this.bridge = bridge
            val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
            bridge.serverSocket = server
            bridge.port = server.localPort
            bridge.running = true
            thread(isDaemon = true, name = "usb-tcp-accept") {
                try {
                    val socket = server.accept()
                    bridge.socket = socket
                    bridge.startRelay(socket)
                } catch (e: IOException) {
                    Log.d(TAG, "Bridge accept ended: ${e.message}")
                }
            }
            stage("handshake")
            if (!privateKey.exists()) AdbKeyPair.generate(privateKey, publicKey)
            val dadb = Dadb.create(server.inetAddress.hostAddress!!, server.localPort, AdbKeyPair.read(privateKey, publicKey))
            this.dadb = dadb
            // The first request runs the CNXN/AUTH exchange.
            dadb.supportsFeature("shell_v2")
            stage("connected")
        } catch (e: Exception) {
            Log.e(TAG, "Connect failed at ${diagnostics["lastStage"]}", e)
            diagnostics["lastError"] = e.message ?: e.toString()
            diagnostics["lastErrorCode"] = "${diagnostics["lastStage"]}_failed".uppercase()
            disconnect()
            throw e
        }
    }

    private fun stage(name: String) {
        diagnostics["lastStage"] = name
    }

    /** The ADB connection, made on demand (again after [disconnect] or a dropped link). */
    fun getConnection(): Dadb {
        prepare()
        return dadb!!
    }

    fun runShellCommand(command: String): String = getConnection().shell(command).allOutput

    fun isMiui() = runShellCommand("getprop ro.miui.ui.version.name").isNotBlank()

    fun isColorOs() = listOf("ro.build.version.opporom", "ro.build.version.oplusrom")
        .any { runShellCommand("getprop $it").isNotBlank() }

    /** The phone's Wi-Fi IPv4 address, read over USB, or null. */
    fun getWifiIp(): String? = Regex("inet (\\d+\\.\\d+\\.\\d+\\.\\d+)")
        .find(runShellCommand("ip -f inet addr show wlan0"))?.groupValues?.get(1)

    /** Asks adbd to listen on TCP [port]; the port it confirms, or null. */
    fun enableTcpip(port: Int): Int? {
        val reply = getConnection().open("tcpip:$port").use { it.source.readUtf8() }
        return Regex("port: (\\d+)").find(reply)?.groupValues?.get(1)?.toInt()
    }

    /** Wi-Fi ADB set-up with its steps: the Wi-Fi address, then adbd on TCP [port]. */
    fun setupWifiAdb(port: Int): Map<String, Any?> {
        val log = StringBuilder()
        val ip = getWifiIp()
        log.appendLine("WiFi IP: ${ip ?: "not found"}")
        if (ip == null) {
            return mapOf("success" to false, "error" to "Device has no WiFi IPv4 address", "log" to log.toString())
        }
        val confirmed = enableTcpip(port)
        log.appendLine(if (confirmed != null) "adbd listening on $ip:$confirmed" else "tcpip:$port not confirmed")
        return mapOf(
            "success" to (confirmed != null),
            "error" to (if (confirmed == null) "Failed to enable ADB TCP/IP" else null),
            "log" to log.toString(),
            "ip" to ip,
            "port" to (confirmed ?: port)
        )
    }

    fun isConnected(port: Int) = bridge?.let { it.port == port && it.running && it.socket?.isClosed == false } == true

    /** Deletes the key pair, so the next connect makes a new one. */
    fun clearKeys() {
        privateKey.delete()
        publicKey.delete()
    }

    @Synchronized
    fun disconnect() {
        runCatching { dadb?.close() }
        dadb = null
        bridge?.close()
        bridge = null
        usbConnection?.let { connection ->
            usbInterface?.let(connection::releaseInterface)
            connection.close()
        }
        usbConnection = null
        usbInterface = null
    }

    override fun close() = disconnect()

    private companion object {
        const val TAG = "AdbConnectionManager"
    }
}

/** The activity's connection manager, made on first use. */
fun connectionOf(m: MainActivity) = m.connection ?: AdbConnectionManager(m).also { m.connection = it }
