/*
 * Launches MainActivity with createAndroidComposeRule and no mock server. It waits for the first
 * composition, walks every semantics tree printing its texts, then copies the window into a bitmap
 * with PixelCopy and writes it out as a PNG. Native graphics mode lets the copy draw real pixels
 * under Robolectric.
 */
package com.renvarix.accelerator

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start (not one of the tests): MainActivity against the backend that the system
 * property yali.backend names; prints the texts on the screen and saves target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Waits up to 10 seconds for at least one compose root.
        rule.waitUntil(10_000) { rule.onAllNodes(isRoot()).fetchSemanticsNodes().isNotEmpty() }
        // A fixed two-second pause before settling, for content that arrives after the first
        // frame.
        Thread.sleep(2000)
        rule.waitForIdle()
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                // Only nodes with a Text property print. Children are visited depth first, so
                // texts appear in tree order.
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("screen: $it") }
                node.children.forEach(::walk)
            }
            walk(root)
        }
        val window = rule.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        // The callback is empty; the copy finishes when the main looper is drained right after.
        PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        // The target directory must already exist, since outputStream does not create it. Quality
        // 100 is ignored for PNG, which is lossless.
        File("target", "start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
    }
}
