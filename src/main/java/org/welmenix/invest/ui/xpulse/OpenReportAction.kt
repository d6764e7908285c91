package org.welmenix.invest.ui.xpulse

import android.content.Context
import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import org.welmenix.invest.data.Document
import org.welmenix.invest.data.ServiceLocator

/** 打开日报：加载文档后回调 onOpenReport，失败时记录日志并提示 */
class OpenReportAction(
    private val docId: String,
    private val onOpenReport: (Document, String) -> Unit,
    private val conv: String,
    private val context: Context,
    private val zh: Boolean,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Only the document load is guarded; an exception thrown inside onOpenReport is not caught
        // here and propagates to the caller.
        runCatching { ServiceLocator.docs.document(docId) }
            .onSuccess { onOpenReport(it, conv) }
            .onFailure {
                Log.e("XPulse", "打开日报失败 docId=$docId", it)
                Toast.makeText(context, xt(zh, "x.openDocFail"), Toast.LENGTH_SHORT).show()
            }
    }
}
