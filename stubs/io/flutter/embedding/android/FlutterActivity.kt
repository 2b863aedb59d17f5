// Stand-in for Flutter's engine and embedding, which no registry reachable here serves: just
// the members this app calls, so that its Android side builds and runs under Robolectric.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle

import io.flutter.embedding.engine.FlutterEngine

/** An Activity that makes its engine on create and hands it to [configureFlutterEngine]. */
open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This stub always makes a new engine, while Flutter's activity can reuse a cached engine
        // or one the host provides.
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    /** Where an app registers its channels; the stand-in has no plugins of its own to add. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
