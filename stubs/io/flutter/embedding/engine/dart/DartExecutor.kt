// Stand-in for Flutter's engine and embedding, which no registry reachable here serves: just
// the members this app calls, so that its Android side builds and runs under Robolectric.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

/**
 * Built with no arguments, unlike Flutter's DartExecutor, which needs the engine's JNI bridge and
 * an AssetManager.
 */
class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
