package net.pjsoft.pj_connect

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun channelAnswersWithNoPhoneAttached() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val answers = mutableListOf<Any?>()
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { answers.add(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers.add(errorCode) }
            override fun notImplemented() { answers.add("notImplemented") }
        }
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        messenger.deliver(MainActivity.CHANNEL, MethodCall("getDevices", null), result)
        messenger.deliver(MainActivity.CHANNEL, MethodCall("noSuchMethod", null), result)
        assertEquals(listOf(emptyList<Any>(), "notImplemented"), answers)
    }
}
