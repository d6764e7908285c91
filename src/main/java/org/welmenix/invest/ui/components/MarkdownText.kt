package org.welmenix.invest.ui.components

import android.content.Intent
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.MarkwonConfiguration
import io.noties.markwon.ext.tables.TablePlugin
import io.noties.markwon.linkify.LinkifyPlugin
import io.noties.markwon.core.MarkwonTheme
import org.welmenix.invest.ui.theme.Ink

/**
 * Renders a string as markdown using Markwon with the TablePlugin, so Markdown
 * tables become real tables.
 *
 * Link taps are hijacked via MarkwonConfiguration.linkResolver:
 *   - `aya-cite://<n>` invokes [onCiteClick] with the numeric citation index.
 *   - `aya-doc://<id>` invokes [onDocClick] with the document id.
 *   - any other scheme is delegated back to the OS (http, tel, mailto, etc.) so a
 *     plain external link still works.
 */
@Composable
fun MarkdownText(
    markdown: String,
    modifier: Modifier = Modifier,
    color: Color = Ink,
    fontSize: TextUnit = 16.sp,
    onCiteClick: ((Int) -> Unit)? = null,
    onDocClick: ((docId: String) -> Unit)? = null,
) {
    val context = LocalContext.current
    // The Markwon instance is remembered per context, so the link resolver reads
    // the latest click callbacks through updated state instead of capturing the
    // ones from the first composition.
    val currentOnCiteClick by rememberUpdatedState(onCiteClick)
    val currentOnDocClick by rememberUpdatedState(onDocClick)

    // Keyed only on context, so the plugins and the resolver are built once per context. Anything
    // else they need must come through updated state, as the callbacks above do.
    val markwon = remember(context) {
        Markwon.builder(context)
            .usePlugin(TablePlugin.create(context))
            .usePlugin(LinkifyPlugin.create())
            .usePlugin(object : AbstractMarkwonPlugin() {
                override fun configureTheme(builder: MarkwonTheme.Builder) {
                    builder.linkColor(LINK_COLOR).isLinkUnderlined(true)
                    // Markwon border colors stay default.
                }

                override fun configureConfiguration(builder: MarkwonConfiguration.Builder) {
                    builder.linkResolver { view, link ->
                        val uri = runCatching { Uri.parse(link) }.getOrNull()
                        when {
                            uri?.scheme == "aya-cite" -> {
                                val n = uri.host?.toIntOrNull()
                                if (n != null) currentOnCiteClick?.invoke(n)
                            }
                            uri?.scheme == "aya-doc" -> {
                                // An empty host is dropped, so the doc callback never receives an
                                // empty id.
                                val docId = uri.host?.takeIf { it.isNotEmpty() }
                                if (docId != null) currentOnDocClick?.invoke(docId)
                            }
                            uri != null -> {
                                // External link (http, tel, mailto): hand off to OS.
                                runCatching {
                                    view.context.startActivity(
                                        Intent(Intent.ACTION_VIEW, uri),
                                    )
                                }
                            }
                        }
                    }
                }
            })
            .build()
    }

    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            TextView(ctx).apply {
                setTextColor(color.toArgb())
                setLinkTextColor(LINK_COLOR)
                // TextView.textSize is in sp, matching a TextUnit given in sp.
                textSize = fontSize.value
                setTextIsSelectable(true)
                // Set after setTextIsSelectable, which installs its own movement method that would
                // not follow link taps.
                movementMethod = LinkMovementMethod.getInstance()
            }
        },
        update = { tv ->
            tv.setTextColor(color.toArgb())
            markwon.setMarkdown(tv, markdown)
            tv.movementMethod = LinkMovementMethod.getInstance()
        },
    )
}

/**
 * Fully opaque ARGB. toInt keeps the bit pattern, so the value is negative as an Int.
 */
private const val LINK_COLOR = 0xFF2467C2.toInt()
