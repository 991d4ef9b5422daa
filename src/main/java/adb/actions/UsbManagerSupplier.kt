/*
 * Supplies a value on each invoke: for kind 0, the USB system service from an AdbConnectionManager
 * source's context; otherwise the source itself, cast to Throwable.
 */
package adb.actions

import android.hardware.usb.UsbManager

class UsbManagerSupplier(val kind: Int, val source: Any) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val source = source as AdbConnectionManager
                return source.context.getSystemService("usb") as UsbManager
            }
            else -> {
                val source = source as Throwable
                return source
            }
        }
    }
}
