// Stand-in for Flutter's FlutterActivity (the embedding is not served): it makes the engine
// and hands it to configureFlutterEngine when the activity is created.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine(this).also { configureFlutterEngine(it) }
    }

    /**
     * Empty here; Flutter's default registers the generated plugins.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
