package org.welmenix.invest

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.welmenix.invest.data.ServiceLocator
import stubs.StubServer

/**
 * Base of the job tests: the app as the manifest joins it (AyaApp + NativeMainActivity) under
 * Robolectric, with the `aya.hosts` setting pointing at the stand-in server of stubs/.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()

    val app: Context get() = ApplicationProvider.getApplicationContext()

    /** Launches the app; [signedInAs] signs in (onboarding and tour already seen) before the start. */
    fun launch(signedInAs: String? = null, password: String = PASSWORD, tourSeen: Boolean = true): ActivityScenario<NativeMainActivity> {
        if (signedInAs != null) {
            app.getSharedPreferences("aya_auth", Context.MODE_PRIVATE).edit().putBoolean("onboarding_seen", true).commit()
            app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("tour_seen", tourSeen).commit()
            runBlocking { ServiceLocator.auth.login(signedInAs, password) }
        }
        return ActivityScenario.launch(NativeMainActivity::class.java)
    }

    /** A new user of the stand-in (empty watchlist, own conversations). */
    fun newUser(): String = "u${seq++}-${System.nanoTime()}@invest.example".also { stub.addUser(it, PASSWORD) }

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        val m = hasText(text, substring) or hasContentDescription(text, substring)
        compose.waitUntil(TIMEOUT) { compose.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(m, useUnmergedTree = true)[0]
    }

    fun click(text: String, substring: Boolean = false) { node(text, substring).performClick(); compose.waitForIdle() }

    fun gone(text: String, substring: Boolean = false) = compose.waitUntil(TIMEOUT) {
        compose.onAllNodes(hasText(text, substring) or hasContentDescription(text, substring), useUnmergedTree = true)
            .fetchSemanticsNodes().isEmpty()
    }

    companion object {
        const val PASSWORD = "demo1234"
        const val DEMO = "demo@invest.example"
        const val TIMEOUT = 15_000L
        private var seq = 0
        val stub: StubServer by lazy { StubServer.start().also { System.setProperty("aya.hosts", it.baseUrl) } }
    }

    init {
        stub
        // FileProvider keeps each authority's roots in a static cache: drop those of the last test's data dirs.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}
