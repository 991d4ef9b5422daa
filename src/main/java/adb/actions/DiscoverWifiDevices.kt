/*
 * Finds wireless ADB devices within a timeout and returns them to a Flutter method-channel result
 * as a list of maps. It ensures the activity has a connection manager before running
 * WirelessDiscoveryTask on the IO dispatcher.
 */
package adb.actions

import android.util.Log
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.pjsoft.pj_connect.MainActivity

class DiscoverWifiDevices(
    private val activity: MainActivity,
    private val callback: MethodResult,
    private val timeoutMillis: Long,
) {
    suspend fun execute(){
         try {
                if (activity.connection == null) {
                    activity.connection = AdbConnectionManager(activity)
                }
                val devices = withContext(Dispatchers.IO) {
                    WirelessDiscoveryTask(activity, timeoutMillis, null).invokeSuspend(Unit) as List<Map<String, Any?>>?
                }
                // A null task result becomes an empty list, so the caller always gets a list on
                // success; each device map is passed on as a copy made by toMap.
                callback.success(devices?.map { it.toMap() } ?: emptyList<Any>())
            } catch (e: Exception) {
                Log.e("MainActivity", "Error discovering wireless devices", e)
                // Unlike ConnectWifi, failures here surface as a channel error with code
                // DISCOVER_ERROR.
                callback.error("DISCOVER_ERROR", e.message, null)
            }
    }
}
