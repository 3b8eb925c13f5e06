/*
 * Launches MainActivity without giving consent, checks that the privacy dialog shows, and saves
 * the screen as a PNG. Each window root, activity and dialog alike, is drawn into one bitmap at
 * its on-screen position.
 */
package com.example.myapplication

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The README's start command: MainActivity under Robolectric, its screen saved as a PNG (path in the property "screenshot"). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "en-w411dp-h891dp-xhdpi")
class StartScreenshot {
    private val service = ServiceRule()
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * No consent rule in the chain, so the dialog appears.
     */
    @get:Rule val chain = appRules(service, rule)

    @Test
    fun startShowsConsentDialogOverTheApp() {
        rule.onNodeWithText("Privacy Policy & Terms").assertExists()
        val global = WindowManagerGlobal.getInstance()
        val roots = global.viewRootNames.map { global.getRootView(it) }
        // The first root sets the bitmap size, and roots drawn after it paint over it.
        val main = roots.first()
        val bitmap = Bitmap.createBitmap(main.width, main.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots.forEach { v ->
            val pos = IntArray(2).also { v.getLocationOnScreen(it) }
            // Each root is shifted to its screen position; save and restore stop one shift from
            // carrying into the next.
            canvas.save(); canvas.translate(pos[0].toFloat(), pos[1].toFloat()); v.draw(canvas); canvas.restore()
        }
        // The relative default resolves against the working directory.
        val out = File(System.getProperty("screenshot") ?: "target/start.png").absoluteFile
        out.parentFile?.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
