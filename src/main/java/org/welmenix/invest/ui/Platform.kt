/*
 * Android helpers that share text through the system chooser and open links in a Custom Tab or an
 * external app. Others build share-page links and queue downloads with the system DownloadManager.
 * The download helpers read the access token at call time and send it as a Bearer header, then
 * show a toast once the request is queued.
 */
package org.welmenix.invest.ui

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import androidx.browser.customtabs.CustomTabsIntent

/** 用系统分享 sheet 分享一段文本。 */
fun shareText(context: Context, text: String, subject: String = "") {
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        // The subject extra is added only when non-blank, so the default leaves it out.
        if (subject.isNotBlank()) putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, text)
    }
    context.startActivity(Intent.createChooser(send, ""))
}

/**
 * 在外部浏览器打开一个 URL，失败时静默忽略。
 */
fun openExternal(context: Context, url: String) {
    // runCatching swallows the exception startActivity throws when no app can handle the URL, so
    // nothing reaches the caller.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

/**
 * 用 Custom Tab 打开链接（内置浏览器，带返回键回到 App）。打开失败时降级
 * 到 ACTION_VIEW。
 */
fun openCustomTab(context: Context, url: String) {
    val ok = runCatching {
        CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(context, Uri.parse(url))
    }
    // Runs only when the Custom Tab launch threw; the fallback is itself silent if it fails too.
    if (ok.isFailure) openExternal(context, url)
}

/** 构造分享页链接。 */
fun shareUrl(token: String) = "https://app.example/".trimEnd('/') + "/share/$token"
/**
 * The base's trailing slash is trimmed before the path is added, so exactly one slash precedes
 * share. These links differ only by the c/ or m/ segment before the token.
 */
fun shareConvUrl(token: String) = "https://app.example/".trimEnd('/') + "/share/c/$token"
fun shareMsgUrl(token: String) = "https://app.example/".trimEnd('/') + "/share/m/$token"

/** 用系统下载器拉对话导出的 .md 文件（GET /api/conversations/{id}/export-md），完成后出通知。 */
fun downloadConversationMd(context: Context, conversationId: String, title: String) {
    val url = "https://app.example/".trimEnd('/') +
        "/api/conversations/${conversationId}/export-md"
    // A null token still queues the download, just without an Authorization header.
    val access = org.welmenix.invest.data.ServiceLocator.tokenStore.access()
    val request = DownloadManager.Request(Uri.parse(url)).apply {
        if (access != null) addRequestHeader("Authorization", "Bearer $access")
        setMimeType("text/markdown")
        setTitle(title)
        // Slashes in the title become underscores so it stays one file name in Downloads, e.g.
        // title A/B saves as A_B.md.
        setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "${title.replace('/', '_')}.md")
        setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
    }
    val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    // The id that enqueue returns is not kept, so progress and completion are left to the system
    // notification.
    dm.enqueue(request)
    android.widget.Toast.makeText(context, "已开始下载，完成后见通知栏", android.widget.Toast.LENGTH_SHORT).show()
}

/** 用系统下载器拉一份研报文件（GET /api/documents/{id}/file），完成后出通知。 */
fun downloadReport(context: Context, documentId: String, fileName: String) {
    // Unlike the conversation export, fileName is used as given for both title and saved name.
    val url = "https://app.example/".trimEnd('/') + "/api/documents/$documentId/file"
    val access = org.welmenix.invest.data.ServiceLocator.tokenStore.access()
    val request = DownloadManager.Request(Uri.parse(url)).apply {
        if (access != null) addRequestHeader("Authorization", "Bearer $access")
        // The file's own type by its extension (a PDF, an image); a report without one is markdown.
        setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substringAfterLast('.', "").lowercase()) ?: "text/markdown")
        setTitle(fileName)
        setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
    }
    val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    dm.enqueue(request)
    android.widget.Toast.makeText(context, "已开始下载，完成后见通知栏", android.widget.Toast.LENGTH_SHORT).show()
}
