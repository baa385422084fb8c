/*
 * Launches MainActivity against TestSupport.backend, waits for the main screen, prints every text
 * on it, and saves a screenshot of the window as a PNG.
 */
package com.zendelix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: the host's part only. Starts the backend stand-in, points the app at it, launches
 * MainActivity under Robolectric, lets the splash pass, prints the screen's text and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    /**
     * Runs when the test instance is created, before the rule launches the activity, so touching
     * the backend starts it and sets the base URL first.
     */
    init { println("Backend stand-in at " + TestSupport.backend.baseUrl) }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitUntil(15_000) { rule.onAllNodesWithText("我的").fetchSemanticsNodes().isNotEmpty() }
        // Moves the Compose test clock forward three seconds without waiting in real time.
        rule.mainClock.advanceTimeBy(3_000)
        rule.waitForIdle()
        // Walks the unmerged semantics tree one level at a time. takeIf returns null when a level
        // has no children, which ends the sequence.
        val texts = rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }
                .flatten().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }.toList()
        }
        println("Screen text:\n" + texts.joinToString("\n"))
        val file = File("target/start.png")
        val view = rule.activity.window.decorView
        // The bitmap is sized to the decor view, and the drawing runs on the UI thread that owns
        // the view.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + file.absolutePath)
    }
}
