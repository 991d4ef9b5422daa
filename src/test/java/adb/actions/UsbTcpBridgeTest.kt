/*
 * Tests UsbTcpBridge over a UsbDeviceConnection whose bulkTransfer logs each write's offset and
 * length in writes and returns whatever count the test's lambda picks, so short and failed writes
 * can be forced. It then checks decodeCommand, the chunking done by writeToUsb, and how
 * UsbTcpRelayTask forwards ADB messages read from a TCP stream.
 */
package adb.actions

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.io.DataInputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsbTcpBridgeTest {
    /** The USB writes the bridge made: offset and length of each. */
    private val writes = mutableListOf<Pair<Int, Int>>()

    /** A bridge whose USB connection answers the n-th write (from 1) of a given length with [sent]. */
    private fun bridge(maxPacketSize: Int, sent: (n: Int, length: Int) -> Int): UsbTcpBridge {
        val connection = object : UsbDeviceConnection(null) {
            override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
                writes += offset to length
                // The write is logged before sent is asked, so n is 1 for the first write.
                return sent(writes.size, length)
            }
        }
        val bulk = { address: Int -> UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, maxPacketSize, 0) }
        return UsbTcpBridge(connection, bulk(0x81), bulk(0x01))
    }

    @Test
    fun decodeCommandReadsTheCommandWord() {
        assertEquals("?", UsbTcpBridge.decodeCommand(byteArrayOf(0x43, 0x4e, 0x58)))
        assertEquals("CNXN", UsbTcpBridge.decodeCommand("CNXN\u0000\u0000\u0000\u0001".toByteArray()))
    }

    @Test
    fun writeToUsbSendsChunksOfAtLeast512AndResendsShortWrites() {
        // Chunks stay at 512 even though the max packet is 64. The first write reports only 100
        // bytes, so the next one starts at 100, then 612, then 1124 with the last 176 of the 1300.
        val bridge = bridge(64) { n, length -> if (n == 1) 100 else length }
        assertEquals(1300, bridge.writeToUsb(ByteArray(1300), 1300))
        assertEquals(listOf(0 to 512, 100 to 512, 612 to 512, 1124 to 176), writes)
        assertEquals(-1, bridge(64) { _, _ -> -1 }.writeToUsb(ByteArray(10), 10))
    }

    @Test
    fun tcpToUsbRelaySendsHeaderThenPayloadInBlocksAndStopsOnAFailedWrite() {
        val bridge = bridge(16384) { n, length -> if (n == 8) -1 else length }
        bridge.running = true
        bridge.socket = Socket()
        // Builds a 24-byte little-endian header (command, arg0, arg1, payload size, with checksum
        // and magic left zero) followed by size zero bytes; the command is the value AdbPhone
        // names WRTE.
        val message = { size: Int ->
            ByteBuffer.allocate(24 + size).order(ByteOrder.LITTLE_ENDIAN).putInt(0x45545257).putInt(1).putInt(2).putInt(size).array()
        }
        val tcp = DataInputStream((message(3) + message(40000) + message(8) + message(0)).inputStream())
        UsbTcpRelayTask(1, bridge, tcp).run()
        // Each header goes out alone, and 40000 splits into 16384, 16384 and 7232. The eighth
        // write, the 8-byte payload, fails, so the empty fourth message is never sent and the
        // socket ends up closed.
        assertEquals(listOf(24, 3, 24, 16384, 16384, 7232, 24, 8), writes.map { it.second })
        assertTrue(bridge.socket.isClosed)
    }
}
