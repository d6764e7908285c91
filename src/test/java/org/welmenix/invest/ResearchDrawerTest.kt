/*
 * Exercises the research drawer of a ticker's chat tab. The test starts a deep research task and
 * waits for it to finish, generates an earnings review, uploads a file through the picker, toggles
 * whether a document is used in chat, swipes a report away and opens one. The Picked provider
 * answers the app's queries for the picked file's type and name, while its bytes come from the
 * content resolver shadow. The drawer's periodic re-listing is driven by idling the main looper
 * forward.
 */
package org.welmenix.invest

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.welmenix.invest.data.ServiceLocator

/** J10: the research drawer in a ticker's Chat tab. */
class ResearchDrawerTest : AppTest() {
    /** List, deep research pending → ready (an empty topic starts nothing), earnings, upload, chat toggle, swipe delete, open. */
    @Test fun drawerStartsUploadsTogglesDeletesAndOpens() {
        val u = newUser()
        runBlocking { ServiceLocator.auth.login(u, PASSWORD); ServiceLocator.watchlist.add("us.AAPL") }
        // Registers Picked under the picked authority, which the uri below names, before launch.
        Robolectric.setupContentProvider(Picked::class.java, "picked")
        launch(u).use { sc ->
            click("AAPL")
            click("研究资料")
            node("还没有报告或资料")

            click("深度研究")
            // Start stays disabled while the topic is empty or holds only spaces.
            button("开始").assertIsNotEnabled()
            field("研究主题").performTextInput("   ")
            button("开始").assertIsNotEnabled()
            field("研究主题").performTextInput("苹果服务业务")
            field("补充要求（可选）").performTextInput("关注毛利率")
            val millis = stub.taskMillis
            stub.taskMillis = 4_000 // long enough to see it in flight
            // Only the click and the appearance of the new entry run under the four-second task
            // time.
            try { click("开始"); node("苹果服务业务") } finally { stub.taskMillis = millis }
            compose.waitUntil(TIMEOUT) { has("排队中…") || has("生成中…") }
            // Adds a pattern matching the re-list request so one of them fails; the wait below
            // passes only if later re-lists still arrive.
            stub.failOnce += "api/documents\\?conversationId" // one re-list fails: the next ones still come
            // the drawer re-lists every 5 s of the main looper's clock, which runs on only when idled forward
            compose.waitUntil(TIMEOUT) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); !has("排队中…") && !has("生成中…") }

            click("季报点评")
            click("开始")
            node("AAPL 季报点评")

            val file = Uri.parse("content://picked/notes.txt")
            shadowOf(app.contentResolver).registerInputStream(file, "苹果服务收入同比增长 12%".byteInputStream())
            click("上传")
            sc.onActivity { a ->
                val req = shadowOf(a).peekNextStartedActivityForResult().intent
                shadowOf(a).receiveResult(req, Activity.RESULT_OK, Intent().setData(file))
            }
            // The list is found as the scrollable node holding the earnings entry, which ties it
            // to the drawer rather than another scroller.
            val list = compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("AAPL 季报点评")))
            // Scrolling fails until the upload is listed; runCatching turns each failure into
            // another try.
            compose.waitUntil(TIMEOUT) { runCatching { list.performScrollToNode(hasText("notes.txt")) }.isSuccess }
            // The chat toggle is the toggleable node with that description whose parent holds the
            // file name, which ties it to the uploaded row.
            val chat = compose.onNode(isToggleable() and hasContentDescription("对话") and hasParent(hasText("notes.txt")))
            // The upload starts switched on; the new state is awaited after each click.
            chat.assertIsOn().performClick()
            compose.waitUntil(TIMEOUT) { runCatching { chat.assertIsOff() }.isSuccess }
            chat.performClick()
            compose.waitUntil(TIMEOUT) { runCatching { chat.assertIsOn() }.isSuccess }

            // Swiping the row left deletes it.
            compose.onNode(hasText("AAPL 季报点评")).performTouchInput { swipeLeft() }
            gone("AAPL 季报点评")

            // Opening the report shows the reader at its first version, and the drawer's title is
            // no longer on screen.
            click("苹果服务业务")
            node("返回")
            node("v1")
            gone("研究资料")
        }
    }

    /** The picker's provider: the file's type and display name (its bytes are registered per test). */
    class Picked : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "text/plain"
        /**
         * Returns one row whose display name is the uri's last segment, notes.txt here, whatever
         * columns are asked for.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
        /**
         * Writes are not supported: insert gives null, and delete and update report zero rows.
         */
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
