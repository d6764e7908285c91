/*
 * Turns a document's bytes into preview bitmaps. PDFs are rendered page by page through the
 * platform PdfRenderer on the IO dispatcher. Any other format is decoded as one image on the
 * caller's context.
 */
package org.welmenix.invest.ui.docs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 预览页：PDF 按页渲染；其它格式按单张图片解码，解码失败时返回空列表。
internal suspend fun loadPreviewBitmaps(isPdf: Boolean, context: Context, docId: String, bytes: ByteArray): List<Bitmap> {
    if (isPdf) return renderPdfPages(context, docId, bytes)
    return listOfNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
}

/** 用系统 PdfRenderer 把每页渲染成 2 倍尺寸的白底位图（PdfRenderer 只读文件，先写到 cacheDir）。 */
internal suspend fun renderPdfPages(context: Context, docId: String, bytes: ByteArray): List<Bitmap> = withContext(Dispatchers.IO) {
    // The cache file name comes from docId, so previewing the same id again overwrites the earlier
    // file.
    val file = File(context.cacheDir, "preview_$docId.pdf").apply { writeBytes(bytes) }
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
        PdfRenderer(fd).use { renderer ->
            (0 until renderer.pageCount).map { i ->
                renderer.openPage(i).use { page ->
                    Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888).apply {
                        // A new ARGB_8888 bitmap starts transparent, so white is filled first to
                        // give pages a solid background. For example, a 600×800 page becomes a
                        // 1200×1600 bitmap.
                        eraseColor(Color.WHITE)
                        page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                }
            }
        }
    }
}
