/*
 * Starts the stub server, points aya.hosts at it and runs one JUnit test that opens
 * NativeMainActivity under Robolectric. The test prints every text on the first screen and, when
 * native graphics are on, saves a screenshot. main picks the native variant only on x86_64 hosts
 * and exits with 0 or 1 by the result.
 */
package org.welmenix.invest

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer
import java.io.File

/** The start: the stand-in server, then AyaApp + NativeMainActivity under Robolectric (no *Test name). */
@RunWith(RobolectricTestRunner::class)
open class AppStart {
    @get:Rule val rule = createAndroidComposeRule<NativeMainActivity>()

    @Test fun launch() {
        rule.waitForIdle()
        // The unmerged tree lists text inside merged nodes separately; one node may carry several
        // text entries, hence flatMap.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
        println("SCREEN TEXTS: $texts")
        // Only AppStartNative carries the annotation, so only it draws the window to a PNG.
        if (javaClass.isAnnotationPresent(GraphicsMode::class.java)) {
            val v = rule.activity.window.decorView
            // The bitmap matches the decor view's laid-out size.
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            val png = File("target/screen.png")
            png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("SCREENSHOT: ${png.path}")
        }
    }
}

/** Native graphics (a picture of the screen) load on linux x86_64 only. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartNative : AppStart()

object RunApp {
    @JvmStatic fun main(args: Array<String>) {
        // Set before JUnit starts Robolectric, so the setting is in place when it loads.
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        val stub = StubServer.start()
        // Hosts routes requests by aya.hosts, so the property must be set before the test launches
        // the app.
        System.setProperty("aya.hosts", stub.baseUrl)
        println("stand-in server: ${stub.baseUrl}")
        // The JVM reports x86_64 as either amd64 or x86_64 in os.arch.
        val x86 = System.getProperty("os.arch") in setOf("amd64", "x86_64")
        val result = JUnitCore.runClasses(if (x86) AppStartNative::class.java else AppStart::class.java)
        result.failures.forEach { println(it.trace) }
        println("RunApp success=${result.wasSuccessful()}")
        System.exit(if (result.wasSuccessful()) 0 else 1)   // Robolectric leaves a non-daemon thread running
    }
}
