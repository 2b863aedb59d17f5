// Stand-in for Flutter's engine and embedding, which no registry reachable here serves: just
// the members this app calls, so that its Android side builds and runs under Robolectric.
package io.flutter.app

import android.app.Application

/**
 * Its onCreate is the plain Application one, unlike Flutter's FlutterApplication, which starts the
 * Flutter loader's initialization there.
 */
open class FlutterApplication : Application()
