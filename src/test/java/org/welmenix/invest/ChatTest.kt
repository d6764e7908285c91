/*
 * Drives the ticker workbench chat end to end against the stub server, using the Robolectric and
 * Compose helpers inherited from AppTest. Each test first builds a user whose watchlist holds
 * us.AAPL through ServiceLocator. It then launches NativeMainActivity as that user and opens the
 * AAPL chat. Replies are read from the last TextView in the decor view, because answers render
 * through a TextView rather than Compose text. slowReplies changes the stub's task settings so a
 * reply is still running when a test acts on it, and restores them afterwards.
 */
package org.welmenix.invest

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.widget.TextView
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayInputStream
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.welmenix.invest.data.ServiceLocator

/** J9: the chat of a ticker's workbench. */
class ChatTest : AppTest() {
    /**
     * Covers attaching a file through the system picker, sending, copying, sharing and following
     * the document link in the answer.
     */
    @Test fun sendAttachCopyShareAndOpenDocLink() {
        val (user, _) = userWithAapl()
        launch(user).use { s ->
            click("AAPL")
            // The content resolver shadow serves these bytes for the uri, so the picker result
            // below resolves to a readable file without a real provider.
            val file = Uri.parse("content://org.welmenix.invest.test/notes")
            shadowOf(app.contentResolver).registerInputStream(file, ByteArrayInputStream("营收同比增长 8%".toByteArray()))
            click("附件")
            // The attach button must have started a GET_CONTENT picker for result; answering it
            // with RESULT_OK and the uri hands the file back as if the user had chosen it.
            s.onActivity { a ->
                val picker = shadowOf(a).nextStartedActivityForResult.intent
                assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
                shadowOf(a).receiveResult(picker, Activity.RESULT_OK, Intent().setData(file))
            }
            // The attachment chip shows first; waiting until the upload label is gone keeps the
            // send below from racing the upload, so the answer can cite the file.
            node("file")
            gone("上传中…")
            type("AAPL 的风险？")
            click("发送")
            node("AAPL 的风险？")
            // The stub's answer ends with the disclaimer, so its presence marks a complete reply;
            // the prefix check then shows the reply quotes the question.
            until { "不构成投资建议" in s.reply() }
            assertTrue(s.reply().startsWith("关于「AAPL 的风险？」"))

            // Back at the top (the answer may have landed with the list already at its end), the
            // arrow scrolls to the answer's end (复制 · 分享).
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            click("回到最新")
            click("复制")
            var clip = ""
            // The copied text is the answer's raw markdown, which is why the check looks for link
            // syntax rather than rendered text.
            s.onActivity { clip = it.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString() }
            assertTrue(clip.endsWith("不构成投资建议。") && "参考《[file](aya-doc://" in clip)
            // The header's share comes first; the answer's is the last one.
            compose.onAllNodes(hasContentDescription("分享"), useUnmergedTree = true).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
            var chooser: Intent? = null
            // Started activities are drained one per check until the chooser appears, skipping any
            // that were queued before it.
            until { chooser = shadowOf(app as Application).nextStartedActivity; chooser?.action == Intent.ACTION_CHOOSER }
            // The chooser wraps the real send intent in EXTRA_INTENT, so the text is read from
            // that inner intent.
            val text = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            assertTrue(text.startsWith("我在 Aya 上看到一段不错的解读，分享给你：\nhttps://app.example/share/m/"))

            // The answer cites the uploaded file as an aya-doc:// link; tapping it opens the reader.
            s.onActivity { a ->
                val tv = a.window.decorView.textViews().last()
                (tv.text as Spanned).getSpans(0, tv.text.length, URLSpan::class.java).first { it.url.startsWith("aya-doc://") }.onClick(tv)
            }
            // The reader's back button shows and the chat input is gone, proving the link left the
            // chat screen.
            node("返回")
            gone("输入你的问题…")
        }
    }

    /**
     * Checks three send rules: blank input sends nothing, stop keeps the partial reply and stops
     * the task, and a reply failed on the server can be resent.
     */
    @Test fun emptyIsNotSentStopKeepsPartialRetryAfterFailure() {
        val (user, cid) = userWithAapl()
        launch(user).use { s ->
            click("AAPL")
            // Sending with an empty and then a whitespace-only field must do nothing; running the
            // main looper three seconds ahead lets any queued send surface before the header count
            // and stored history are checked.
            click("发送")
            type("   ")
            click("发送")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            node("AAPL · 苹果 · 0 条消息")
            assertTrue(runBlocking { ServiceLocator.chat.history(cid) }.isEmpty())
            // Clears the spaces so the next type() starts from an empty field.
            compose.onAllNodes(hasSetTextAction())[0].performTextClearance()

            slowReplies {
                type("AAPL 走势如何")
                click("发送")
                until { s.reply().isNotEmpty() }
                // After stop the send button returns, and the shown text must stay the same even
                // with the looper run ten seconds ahead, so no later poll appends to it.
                click("停止")
                node("发送")
                val shown = s.reply()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
                assertEquals(shown, s.reply())
                // The server is told to stop: it keeps the partial answer.
                compose.waitUntil(TIMEOUT) { runBlocking { ServiceLocator.chat.history(cid) }.map { it.role } == listOf("user", "assistant") }

                // Stopped before the send's task id came back: nothing goes on once it comes.
                stub.slow["api/chat$"] = 2_000
                type("AAPL 估值贵吗")
                click("发送")
                click("停止")
                node("发送")
                // The conversation's draft must not appear within four seconds, so the late task
                // id starts no polling.
                assertFalse(within(4_000) { ServiceLocator.chatDraft[cid] != null })
                // Clearing the delays before the next send keeps them from slowing the failure
                // case below.
                stub.slow.clear()

                // A reply that fails (stopped on the server before any text): error row, then 重试 resends.
                type("AAPL 还能涨吗")
                click("发送")
                // Idling the main looper on each check lets the send finish and record its draft,
                // whose taskId is needed to stop the task on the server.
                compose.waitUntil(TIMEOUT) { shadowOf(Looper.getMainLooper()).idle(); ServiceLocator.chatDraft[cid] != null }
                // Stopping through the repository rather than the button ends the task on the
                // server before any text, which the app shows as a failed reply.
                runBlocking { ServiceLocator.chat.stop(ServiceLocator.chatDraft[cid]!!.taskId) }
            }
            // Outside slowReplies the stub's saved task settings apply again, so the retry below
            // can finish.
            until { compose.onAllNodes(hasText("回答已停止")).fetchSemanticsNodes().isNotEmpty() }
            click("重试")
            until { "关于「AAPL 还能涨吗」" in s.reply() && "不构成投资建议" in s.reply() }
            gone("回答已停止")
        }
    }

    /**
     * An answer left mid-stream by closing the activity continues when the workbench is opened in
     * a new launch that keeps the session.
     */
    @Test fun leavingMidAnswerAndComingBackResumesTheDraft() {
        val (user, _) = userWithAapl()
        slowReplies {
            launch(user).use { s ->
                click("AAPL")
                type("苹果的股息率")
                click("发送")
                until { s.reply().isNotEmpty() }
            }
            // launch() without a user keeps the signed-in session; the question bubble and the
            // finished disclaimer show the draft was carried over.
            launch().use { s ->
                click("AAPL")
                node("苹果的股息率")
                until { "不构成投资建议" in s.reply() }
            }
        }
    }

    /** A new user whose watchlist holds us.AAPL, and the id of AAPL's conversation. */
    private fun userWithAapl(): Pair<String, String> = newUser().let { u ->
        u to runBlocking {
            // Login comes first so the watchlist calls carry the session; the new user's list
            // holds only AAPL, so single() finds its entry and its detail gives the conversation
            // id.
            ServiceLocator.auth.login(u, PASSWORD)
            ServiceLocator.watchlist.add("us.AAPL")
            ServiceLocator.watchlist.detail(ServiceLocator.watchlist.list().single().id).conversationId
        }
    }

    /** Replies that advance only with polls (8 of them), so a test can catch one running. */
    private fun slowReplies(block: () -> Unit) {
        // Both stub settings are saved and restored in finally, so a failing block does not leave
        // later tests with slow replies.
        val (polls, millis) = stub.taskPolls to stub.taskMillis
        stub.taskPolls = 8; stub.taskMillis = 3_600_000
        try { block() } finally { stub.taskPolls = polls; stub.taskMillis = millis }
    }

    private fun type(text: String) {
        // Waits for the input placeholder so the field exists; the first node with a set-text
        // action is taken as the chat input.
        node("输入你的问题…")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(text)
    }

    /** The last answer's text: assistant replies render in a TextView (MarkdownText). */
    private fun ActivityScenario<NativeMainActivity>.reply(): String {
        var text = ""
        // Empty when no TextView is on screen yet, so callers can poll until it is non-empty.
        onActivity { a -> text = a.window.decorView.textViews().lastOrNull()?.text?.toString().orEmpty() }
        return text
    }
}
