/*
 * Runs a shell command on the activity's ADB connection off the main thread and returns its result
 * to a Flutter method-channel result. No connection manager is created here.
 */
package adb.actions

import android.util.Log
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.pjsoft.pj_connect.MainActivity

class RunCommand (
    private val callback: MethodResult,
    private val activity: MainActivity,
    private val command: String
){
    suspend fun execute(){
         try {
                  val result = withContext(Dispatchers.IO) {
                      connectionOf(activity).runShellCommand(command)
                  }
                  callback.success(result)
              } catch (e: Exception) {
                  Log.e("MainActivity", "Error running command", e)
                  // Failures reach the caller as a channel error with code RUN_COMMAND_ERROR.
                  callback.error("RUN_COMMAND_ERROR", e.message, null)
              }
    }
}
