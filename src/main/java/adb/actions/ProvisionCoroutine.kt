package adb.actions

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.pjsoft.pj_connect.MainActivity

/**
 * Runs the provisioning work on the IO dispatcher and passes its result to Flutter.
 */
suspend fun provision(result: MethodChannel.Result, m: MainActivity) {
    // Unlike connect and installApk, exceptions from provisionWork are not caught here and
    // propagate out.
    val response = withContext<Map<String, Any?>>(Dispatchers.IO) { provisionWork(m) }
    result.success(response)
}
