// Stand-in for url_launcher's WebViewActivity (not served): while it is open, the
// "close action" broadcast finishes it through UsbReceiver(this, 1).
package io.flutter.plugins.urllauncher

import adb.actions.UsbReceiver
import android.app.Activity
import android.content.IntentFilter
import android.os.Bundle

class WebViewActivity : Activity() {
    private val closeReceiver = UsbReceiver(this, 1)

    /**
     * Shows no WebView and loads no URL, unlike url_launcher's activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerReceiver(closeReceiver, IntentFilter("close action"), RECEIVER_EXPORTED)
    }

    override fun onDestroy() {
        unregisterReceiver(closeReceiver)
        super.onDestroy()
    }
}
