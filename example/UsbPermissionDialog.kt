// Stand-in for Android's USB service and its permission dialog (listed in
// src/test/resources/robolectric.properties): a device opens only with the user's permission, and
// each permission request waits in [shown] until the user (ChannelExample) answers it.
package example

import android.app.PendingIntent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import java.util.concurrent.ConcurrentLinkedQueue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class UsbPermissionDialog : ShadowUsbManager() {
    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        shown.add(device to pi)
    }

    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection {
        if (!hasPermission(device)) throw SecurityException("User has not given permission to device ${device.deviceName}")
        return super.openDevice(device)
    }

    companion object {
        /** The dialogs on screen: the device asked for and where the answer goes. */
        val shown = ConcurrentLinkedQueue<Pair<UsbDevice, PendingIntent>>()
    }
}
