package org.welmenix.invest.ui.docs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

// 预览页：PDF 按页渲染；其它格式按单张图片解码，解码失败时返回空列表。
private suspend fun loadPreviewBitmaps(isPdf: Boolean, context: Context, docId: String, bytes: ByteArray): List<Bitmap> {
    // Only PDFs use docId; the image path never reads it.
    if (isPdf) return renderPdfPages(context, docId, bytes)
    return listOfNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
}
