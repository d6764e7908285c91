package org.welmenix.invest

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.welmenix.invest.data.ServiceLocator
import stubs.StubServer

/**
 * Base of the job tests: the app as the manifest joins it (AyaApp + NativeMainActivity) under
 * Robolectric, with the `aya.hosts` setting pointing at the stand-in server of stubs/.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * On a device, coroutines launched from composition run and resume on the main thread. The rule's
     * default (unconfined) dispatcher resumes them on whichever thread finished the awaited work, a
     * network call's for one; this one queues them, and [effectsRunner] runs the queue on the main
     * thread whenever the rule lets the main looper idle.
     */
    private val effects = StandardTestDispatcher()
    /**
     * Hands the rule [effects] without joining it to the effects' context: the rule wraps it in an
     * interceptor of its own there, and a context with two interceptors keeps one when a library
     * drops "the" interceptor (Room does, to run a transaction on its own thread).
     */
    private val effectContext = object : CoroutineContext {
        @Suppress("UNCHECKED_CAST")
        override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>) = (if (key == ContinuationInterceptor) effects else null) as E?
        override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R) = initial
        override fun plus(context: CoroutineContext) = context
        override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = EmptyCoroutineContext
    }
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext)
    private val effectsRunner = object : IdlingResource {
        override fun getName() = "effects"
        override fun isIdleNow() = true.also { effects.scheduler.runCurrent() }
        override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    }
    /**
     * Robolectric empties the main looper between tests: let it run what the UI dispatcher posted
     * first, or the dispatcher waits on that lost post, and no later test sees its state applied.
     */
    @get:Rule(order = -2) val drainMainLooper = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() = try { base.evaluate() } finally { shadowOf(Looper.getMainLooper()).idle() }
        }
    }
    @Before fun runEffects() { IdlingRegistry.getInstance().register(effectsRunner) }
    @After fun stopEffects() {
        IdlingRegistry.getInstance().unregister(effectsRunner)
        stub.slow.clear(); stub.failOnce.clear()
    }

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

    /** Waits up to [ms] for [cond] while the main looper's clock runs on (polls and watchers wait on it). */
    fun until(ms: Long = TIMEOUT, cond: () -> Boolean) = compose.waitUntil(ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); cond()
    }

    /** Whether [cond] comes true within [ms] (see [until]): a check that something doesn't happen. */
    fun within(ms: Long, cond: () -> Boolean) = runCatching { until(ms, cond) }.isSuccess

    fun has(text: String) = compose.onAllNodes(hasText(text), true).fetchSemanticsNodes().isNotEmpty()
    fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())
    fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** The TextViews under a view: answers and reports render their markdown in one (MarkdownText). */
    fun View.textViews(): List<TextView> = when (this) {
        is TextView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).textViews() }
        else -> emptyList()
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
