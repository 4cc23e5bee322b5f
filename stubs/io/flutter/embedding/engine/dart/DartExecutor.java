// Stands in for Flutter's Android embedding (io.flutter.embedding.engine.dart.DartExecutor): holds the messenger
// through which the app and the (played) Dart side talk.
package io.flutter.embedding.engine.dart;

/**
 * Unlike Flutter's, not a BinaryMessenger itself.
 */
public class DartExecutor {
    private final DartMessenger binaryMessenger = new DartMessenger();

    public DartMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
