// Stands in for Unity's Android player (com.unity3d.player.UnityPlayer); it renders nothing.
// Tests read the commands sent to Unity with UnityPlayer.sentCommands() and clear them with UnityPlayer.clearSentCommands().
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    public static Context currentContext;

    /** One UnitySendMessage call: the game object, its method and the message string. */
    public static final class Command {
        public final String gameObject;
        public final String method;
        public final String message;

        Command(String gameObject, String method, String message) {
            this.gameObject = gameObject;
            this.method = method;
            this.message = message;
        }

        @Override
        public String toString() {
            return gameObject + "." + method + "(" + message + ")";
        }
    }

    private static final List<Command> commands = new ArrayList<>();

    /** Unity would hand the message to the game object's script; here it is kept, in order. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (commands) {
            commands.add(new Command(gameObject, method, message));
        }
    }

    /**
     * A test helper that Unity's player lacks: it returns a copy made under the lock, so later
     * sends or clears leave an already returned list unchanged.
     */
    public static List<Command> sentCommands() {
        synchronized (commands) {
            return new ArrayList<>(commands);
        }
    }

    public static void clearSentCommands() {
        synchronized (commands) {
            commands.clear();
        }
    }
}
