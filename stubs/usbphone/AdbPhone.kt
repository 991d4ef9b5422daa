// Stand-in for an Android phone attached by USB (a device: a plain stand-in, not a rebuilt phone).
// It speaks ADB's wire protocol to whatever opens its USB connection (ShadowUsbDeviceConnection):
// CNXN at once, streams with OPEN/OKAY/WRTE/CLSE, shell commands from its property table,
// package installs, tcpip:<port> and reboot:.
package usbphone

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.os.Parcelable
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A phone whose state is its property table ([properties]: getprop names, plus "wlan0" = its Wi-Fi address). */
class AdbPhone(val properties: MutableMap<String, String>) {
    /** How many times the host asked this phone to reboot. */
    @Volatile var reboots = 0

    /** This phone as a USB device named [name], with one ADB interface (class 255/66/1, bulk IN and OUT). */
    fun usbDevice(name: String): UsbDevice {
        val adb = UsbInterface(0, 0, "ADB Interface", 255, 66, 1)
        adb.setEndpoints(arrayOf<Parcelable>(
            UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)
        ))
        val config = UsbConfiguration(1, "ADB", 0x80, 250)
        config.setInterfaces(arrayOf<Parcelable>(adb))
        val serial = properties["ro.serialno"] ?: name
        return UsbDevice.Builder(
            name, properties["usb.vendorId"]?.toInt() ?: 0, properties["usb.productId"]?.toInt() ?: 0, 0, 0, 0,
            properties["ro.product.manufacturer"], properties["ro.product.model"], "1.0", arrayOf(config), serial,
            false, false, false, false, false
        ).build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = serial
        })
    }

    /** One opened USB connection: the host's bytes come in on OUT, the phone's messages go out on IN. */
    inner class Link {
        private val fromHost = ByteArrayOutputStream()
        private val toHost = LinkedBlockingQueue<ByteArray>()
        private var reading = ByteArray(0)
        private var readPos = 0
        private val streams = HashMap<Int, Stream>()
        private var nextId = 1
        /** Set by reboot: what was sent still arrives, but the phone takes nothing more. */
        @Volatile private var dropped = false

        /** An IN transfer: the next bytes the phone sent, or -1 when none come within [timeout] ms. */
        fun read(buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
            if (readPos == reading.size) {
                reading = toHost.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
                readPos = 0
            }
            val n = minOf(length, reading.size - readPos)
            System.arraycopy(reading, readPos, buffer, offset, n)
            readPos += n
            return n
        }

        /** An OUT transfer: the phone takes the bytes and answers each complete ADB message. */
        @Synchronized
        fun write(buffer: ByteArray, offset: Int, length: Int): Int {
            if (dropped) return -1
            fromHost.write(buffer, offset, length)
            var bytes = fromHost.toByteArray()
            while (bytes.size >= 24) {
                val header = ByteBuffer.wrap(bytes, 0, 24).order(ByteOrder.LITTLE_ENDIAN)
                val command = header.getInt(0)
                val size = header.getInt(12)
                if (bytes.size < 24 + size) break
                // The magic word and checksum of the host's message are never checked, whereas
                // adbd drops a message whose magic is not the complement of its command.
                receive(command, header.getInt(4), header.getInt(8), bytes.copyOfRange(24, 24 + size))
                bytes = bytes.copyOfRange(24 + size, bytes.size)
            }
            fromHost.reset()
            fromHost.write(bytes)
            return length
        }

        private fun receive(command: Int, arg0: Int, arg1: Int, payload: ByteArray) {
            when (command) {
                // Answers the host's CNXN at once with no AUTH step, whereas a phone with ADB
                // authentication on first sends an AUTH token and waits for a signed answer.
                CNXN -> {
                    streams.clear()
                    send(CNXN, VERSION, MAX_DATA, "device::ro.product.model=${properties["ro.product.model"]};features=shell_v2,cmd".toByteArray())
                }
                OPEN -> {
                    val stream = Stream(nextId++, arg0)
                    streams[stream.id] = stream
                    send(OKAY, stream.id, arg0)
                    stream.open(String(payload).trimEnd('\u0000'))
                }
                WRTE -> streams[arg1]?.let {
                    send(OKAY, arg1, arg0)
                    it.take(payload)
                }
                CLSE -> if (streams.remove(arg1) != null) send(CLSE, arg1, arg0)
            }
        }

        private fun send(command: Int, arg0: Int, arg1: Int, payload: ByteArray = ByteArray(0)) {
            val message = ByteBuffer.allocate(24 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).putInt(arg0).putInt(arg1).putInt(payload.size)
                .putInt(payload.sumOf { it.toInt() and 0xff }).putInt(command.inv()).put(payload)
            toHost.add(message.array())
        }

        /** One service stream: [id] is the phone's end, [hostId] the host's. */
        inner class Stream(val id: Int, private val hostId: Int) {
            private val input = ByteArrayOutputStream()
            private var expected = -1

            fun open(service: String) {
                when {
                    service.startsWith("shell,v2,raw:") -> shell(service.substringAfter(':'))
                    service.startsWith("exec:cmd package install -S ") -> {
                        expected = service.substringAfterLast(' ').toInt()
                        take(ByteArray(0))
                    }
                    service.startsWith("tcpip:") && (service.substringAfter(':').toIntOrNull() ?: 0) <= 0 ->
                        finish("invalid port ${service.substringAfter(':')}\n".toByteArray())
                    service.startsWith("tcpip:") -> {
                        val port = service.substringAfter(':')
                        // Only records the port and keeps this USB link serving, whereas adbd
                        // sends the same reply and then restarts itself.
                        properties["service.adb.tcp.port"] = port
                        finish("restarting in TCP mode port: $port\n".toByteArray())
                    }
                    service == "reboot:" -> { dropped = true; reboots++ }
                    else -> finish(null)
                }
            }

            /** Bytes the host wrote: an install reads [expected] bytes, then answers. */
            fun take(payload: ByteArray) {
                input.write(payload)
                if (expected < 0 || input.size() < expected) return
                // Only the four-byte zip signature is checked, whereas a phone's package manager
                // parses and verifies the whole APK.
                val zip = input.toByteArray().let { it.size >= 4 && it[0] == 'P'.code.toByte() && it[1] == 'K'.code.toByte() && it[2] == 3.toByte() && it[3] == 4.toByte() }
                expected = -1
                finish((if (zip) "Success\n" else "Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse the package: not a zip archive]\n").toByteArray())
            }

            /** A shell command in the shell protocol: stdout (1), stderr (2), then the exit code (3). */
            private fun shell(command: String) {
                val words = command.trim().split(Regex("\\s+"))
                val wlan = properties["wlan0"]
                // Only getprop, echo and the wlan0 address query are known; every other command,
                // even a real tool, gives "not found" and exit code 127.
                val (out, err, exit) = when {
                    words[0] == "getprop" && words.size == 2 -> Triple("${properties[words[1]] ?: ""}\n", "", 0)
                    words[0] == "echo" -> Triple(command.trim().substringAfter("echo").trim() + "\n", "", 0)
                    words == listOf("ip", "-f", "inet", "addr", "show", "wlan0") ->
                        if (wlan != null) Triple("30: wlan0: <BROADCAST,MULTICAST,UP,LOWER_UP> mtu 1500 state UP\n    inet $wlan scope global wlan0\n", "", 0)
                        else Triple("", "Device \"wlan0\" does not exist.\n", 1)
                    else -> Triple("", "/system/bin/sh: ${words[0]}: not found\n", 127)
                }
                val packets = ByteArrayOutputStream()
                for ((id, data) in listOf(1 to out.toByteArray(), 2 to err.toByteArray(), 3 to byteArrayOf(exit.toByte()))) {
                    if (data.isEmpty()) continue
                    packets.write(id)
                    packets.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.size).array())
                    packets.write(data)
                }
                finish(packets.toByteArray())
            }

            /** Sends [reply] (if any) and closes the stream from the phone's side. */
            private fun finish(reply: ByteArray?) {
                if (reply != null) send(WRTE, id, hostId, reply)
                streams.remove(id)
                send(CLSE, id, hostId)
            }
        }
    }

    companion object {
        /** The attached phones, by USB device name. */
        val attached = ConcurrentHashMap<String, AdbPhone>()

        private const val CNXN = 0x4e584e43
        private const val OPEN = 0x4e45504f
        private const val OKAY = 0x59414b4f
        private const val WRTE = 0x45545257
        private const val CLSE = 0x45534c43
        private const val VERSION = 0x01000000
        private const val MAX_DATA = 4096
    }
}
