// Stand-in for an Android phone attached by USB: the USB end of it. A Robolectric shadow of
// UsbDeviceConnection (listed in src/test/resources/robolectric.properties) that connects each
// opened connection to the AdbPhone attached under its device's name.
package usbphone

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(UsbDeviceConnection::class)
class ShadowUsbDeviceConnection {
    @RealObject
    private lateinit var real: UsbDeviceConnection

    /** The phone of the device this connection was opened for. */
    private val link by lazy {
        val device = UsbDeviceConnection::class.java.getDeclaredField("mDevice").apply { isAccessible = true }.get(real) as UsbDevice
        AdbPhone.attached.getValue(device.deviceName).Link()
    }

    /**
     * Claiming and releasing always report true here, whereas Android's calls return false when
     * the kernel refuses them.
     */
    @Implementation
    fun claimInterface(intf: UsbInterface, force: Boolean) = true

    @Implementation
    fun releaseInterface(intf: UsbInterface) = true

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    /** IN reads what the phone sends; OUT feeds the phone. */
    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int) =
        if (endpoint.direction == UsbConstants.USB_DIR_IN) link.read(buffer, offset, length, timeout)
        else link.write(buffer, offset, length)
}
