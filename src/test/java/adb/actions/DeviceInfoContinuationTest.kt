package adb.actions

import net.pjsoft.pj_connect.ChannelTestBase
import org.junit.Assert.assertEquals
import org.junit.Test

class DeviceInfoContinuationTest : ChannelTestBase() {
    @Test
    fun blankPropertiesAndANonNumericSdkBecomeNull() {
        attach(XIAOMI, true, "ro.product.manufacturer" to " ", "ro.product.model" to "Pixel 8", "ro.build.version.sdk" to "VanillaIceCream")
        assertEquals(mapOf(
            "manufacturer" to null, "model" to "Pixel 8", "sdkVersion" to null,
            "isMiui" to false, "miuiVersion" to null, "isColorOs" to false
        ), (call("getDeviceInfo") as Map<*, *>)["info"])
    }
}
