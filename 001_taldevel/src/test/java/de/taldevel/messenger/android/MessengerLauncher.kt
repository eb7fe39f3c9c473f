/*
 * main runs the class through JUnitCore, prints each failure's trace and exits with 0 only when
 * nothing failed. launch renders the activity's decor view into a bitmap and then overlays each
 * showing dialog, because a dialog is not part of that view. The fixed qualifiers give the screen
 * a known size, and native graphics mode makes the drawing produce real pixels.
 */
package de.taldevel.messenger.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import de.taldevel.stubs.homeserver.Homeserver
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start of the app (not a test; surefire's default includes skip it): starts the homeserver
 * stand-in on 127.0.0.1 (port from -Dhomeserver.port), launches MessengerActivity under
 * Robolectric, prints the text of the screen and writes it to -Dlaunch.out as PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
class MessengerLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        val homeserver = Homeserver().start()
        println("homeserver stand-in at ${homeserver.baseUrl}")
        MessengerHost.startService()
        ActivityScenario.launch(MessengerActivity::class.java).use { scenario ->
            compose.waitForIdle()
            // useUnmergedTree prints every node, not only merged ones. Each window has its own
            // root, so dialogs show up as separate roots.
            val roots = compose.onAllNodes(isRoot(), useUnmergedTree = true)
            roots.fetchSemanticsNodes().indices.forEach { println(roots[it].printToString()) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the decor view's size. For the configured 400 × 720 dp at
                // xhdpi, with a density of 2, that is 800 × 1440 pixels.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                view.draw(canvas)
                // dialogs have windows of their own; they are drawn on top, centred
                ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
                    val dialogView = dialog.window!!.decorView
                    // save and restore reset the translation, so each dialog is centred from the
                    // origin again.
                    canvas.save()
                    // Centres the dialog: an 800-pixel window and a 600-pixel dialog give x = (800
                    // − 600) / 2 = 100.
                    canvas.translate((view.width - dialogView.width) / 2f, (view.height - dialogView.height) / 2f)
                    dialogView.draw(canvas)
                    canvas.restore()
                }
                // Without -Dlaunch.out the path is target/launch/messenger.png, relative to the
                // working directory.
                val out = File(System.getProperty("launch.out", "target/launch/messenger.png"))
                // A bare file name has no parent, so parentFile can be null and nothing is
                // created.
                out.parentFile?.mkdirs()
                // PNG is lossless, so the quality value of 100 has no effect.
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screen written to ${out.absolutePath}")
            }
        }
        homeserver.stop()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(MessengerLauncher::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit status mirrors the result, so a calling script can tell success from
            // failure.
            kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
