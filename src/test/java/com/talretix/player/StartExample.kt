/*
 * Acts as a scriptable driver rather than a test with assertions: the steps are read from a file,
 * MainActivity is launched, and the app is run step by step while all of its traffic is printed.
 * Each step goes through the DartMessenger or UnityHostTransport and then calls settle(). settle()
 * repeatedly idles the main looper, prints Unity commands not yet shown, and delivers any started
 * intent until none is left. The fields carry state between steps: the running controllers keyed
 * by activity class, how many commands have been printed, and the latest session id for $session.
 */
package com.talretix.player

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.farsitel.bazaar.referrerprovider.BazaarStoreRegistration
import com.farsitel.bazaar.referrerprovider.ReferrerProviderServiceImpl
import com.unity3d.player.UnityPlayer
import io.flutter.embedding.engine.dart.DartMessenger
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start command of the README (not part of the test suite): launches MainActivity as Android's launcher
 * does and plays the Dart side and Unity's side from the script named by -Dscript, one step a line:
 *   listen CHANNEL | cancel CHANNEL | call CHANNEL METHOD [JSON arguments] | unity JSON | wait MILLIS
 * and `referrer VALUE`, the install referrer that the store's stand-in holds when the app starts.
 * In a unity step, $session stands for the session id of the last game or avatar command sent to Unity.
 * It prints every reply, event, call towards Dart and command that reaches Unity, and starts each activity
 * that the app starts, with the same intent, as Android would.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    /**
     * Kept in insertion order, so the activity checked first for started intents is always
     * MainActivity.
     */
    private val activities = LinkedHashMap<Class<*>, ActivityController<out Activity>>()
    /**
     * This counts the entries of UnityPlayer's cumulative command log that have already been
     * printed, so each command is printed only once.
     */
    private var shownCommands = 0
    private var session = ""

    @Test
    fun run() {
        // Lines are trimmed here, so the prefix checks below also match lines that are indented.
        val steps = File(System.getProperty("script")).readLines().map { it.trim() }
        // The store holds the install referrer before the app starts.
        steps.filter { it.startsWith("referrer ") }.forEach { line ->
            val store = ReferrerProviderServiceImpl()
            // Only the text after the first space becomes the referrer. With several referrer
            // lines, each one installs a new store, in file order.
            store.referrer = Bundle().apply { putString("install_referrer", line.substringAfter(' ').trim()) }
            BazaarStoreRegistration.install(RuntimeEnvironment.getApplication(), store)
        }
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        activities[MainActivity::class.java] = controller
        val main = controller.get()
        println("started MainActivity")
        val dart = main.flutterEngine.dartExecutor.binaryMessenger as DartMessenger
        // Calls made during setup happened before the observer existed, so they are printed from
        // the recorded list first.
        dart.callsToDart.forEach { println("to Dart: $it") }
        dart.setObserver(object : DartMessenger.Observer {
            override fun onCallToDart(call: DartMessenger.DartCall) = println("to Dart: $call")
            override fun onEvent(channel: String, event: DartMessenger.DartEvent) = println("event $channel: $event")
        })
        settle()
        for (line in steps) {
            // Referrer lines were already used before the launch and are skipped here.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith("referrer ")) continue
            println("> $line")
            // limit = 4 keeps the JSON arguments of a call step in one piece even when they
            // contain spaces.
            val parts = line.split(Regex("\\s+"), limit = 4)
            when (parts[0]) {
                "listen" -> println("reply: ${dart.listen(parts[1], null).listenReply}")
                "cancel" -> println("reply: ${dart.cancel(parts[1])}")
                "call" -> {
                    // Without a fourth part, the method is called with null arguments.
                    val arguments = parts.getOrNull(3)?.let { JSONObject(it).toPlatformMap() }
                    val reply = dart.invokeMethod(parts[1], parts[2], arguments)
                    settle()
                    println("reply: $reply")
                }
                "unity" -> {
                    // The whole rest of the line is the message. Every $session is replaced with
                    // the last id seen; it is empty until a command carries one.
                    val message = line.substringAfter(' ').trim().replace("\$session", session)
                    println("sent to host: ${UnityHostTransport.sendToHost(message)}")
                }
                "wait" -> shadowOf(Looper.getMainLooper()).idleFor(parts[1].toLong(), TimeUnit.MILLISECONDS)
                else -> error("unknown step: $line")
            }
            // Steps such as listen and unity do not settle on their own, so this settle is needed
            // after every step.
            settle()
        }
    }

    /** Runs what is due on the main looper, prints new Unity commands and starts the activities the app asked for. */
    private fun settle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            UnityPlayer.sentCommands().drop(shownCommands).forEach {
                println("to Unity: $it")
                // Empty ids and "runtime" are skipped, so $session keeps the last real game or
                // avatar session.
                JSONObject(it.message).optString("sessionId").takeIf { id -> id.isNotEmpty() && id != "runtime" }?.let { id -> session = id }
                shownCommands++
            }
            // nextStartedActivity removes the intent it returns, so the loop moves forward and
            // returns once no activity has a started intent left.
            val intent = activities.values.firstNotNullOfOrNull { shadowOf(it.get()).nextStartedActivity } ?: return
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val running = activities[type]
            // A finishing instance is not reused; a new one is built and replaces it in the map.
            if (running != null && !running.get().isFinishing) {
                // The running instance gets the intent, as SINGLE_TOP and REORDER_TO_FRONT make Android do.
                println("new intent for ${type.simpleName}: ${intent.extras?.keySet()?.sorted()}")
                running.newIntent(intent)
            } else {
                println("started ${type.simpleName} with ${intent.extras?.keySet()?.sorted()}")
                activities[type] = Robolectric.buildActivity(type, intent).setup()
            }
        }
    }
}
