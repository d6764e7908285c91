/*
 * Shows a swipeable intro carousel built from SLIDES, then reports completion through onDone. One
 * pager state drives everything on screen: the pager itself, the dot row, the button label and the
 * button's action all read its current page. The screen keeps no other state. onDone is reached
 * either by the skip button on any page or by the main button on the last page.
 */
package org.welmenix.invest.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.welmenix.invest.R
import org.welmenix.invest.ui.theme.jetBrainsMono
import org.welmenix.invest.ui.theme.newsreader

/**
 * Order here is the pager order. Adding or removing entries changes the page count, dots and
 * counter with no other edits. The first slide has no image and acts as a cover, so it is left out
 * of the numbered counter.
 */
internal val SLIDES = listOf(
    Slide("Aya Invest", "你的 AI 投研工作台——自选、对话、深度报告，一处搞定。", null),
    Slide("全景报告，一键生成", "调取 SEC / 港交所 / 东财一手数据，生成 3～5 万字深度研报，覆盖财务、竞争、估值、风险全维度。", R.drawable.onb_01),
    Slide("追问到底，挖掘逻辑", "报告只是起点。继续提问，Aya 带你追溯数字背后的真实驱动力，多轮对话沉淀你自己的研究。", R.drawable.onb_02),
    Slide("导入研报，融合对比", "上传券商、机构三方报告（PDF/图片），Aya 读懂每一页，与你自己的研究无缝对比讨论。", R.drawable.onb_03),
    Slide("自然语言选股", "用你的话描述理想标的，AI 在美 / 港 / A 全市场精准定位，快筛 / 深筛两档。", R.drawable.onb_04),
    Slide("行业全景分析", "从宏观趋势到核心标的，梳理一个行业的完整脉络——空间、产业链、竞争格局、景气度。", R.drawable.onb_05),
)

private val ObBg = Color(0xFF110805)
/**
 * All three text colours share one RGB and differ only in alpha: about 94%, 60% and 22% opacity,
 * from primary to faint.
 */
internal val ObT1 = Color(0xF0FAF6F1)
internal val ObT2 = Color(0x99FAF6F1)
internal val ObT3 = Color(0x38FAF6F1)

@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    val state = rememberPagerState(pageCount = { SLIDES.size })
    val scope = rememberCoroutineScope()
    // This is recomputed on every recomposition from currentPage, so the button's label and click
    // action always follow the page the pager reports.
    val isLast = state.currentPage == SLIDES.lastIndex
    Box(Modifier.fillMaxSize().background(ObBg)) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 24.dp),
        ) {
            Row(Modifier.fillMaxWidth(), Arrangement.End, Alignment.Top) {
                // Skip finishes onboarding immediately from any page, without visiting the rest.
                TextButton(onClick = onDone) { Text("跳过", color = ObT3, fontSize = 14.sp) }
            }
            // weight(1f) gives the pager whatever height remains after the skip row, the dots and
            // the button are laid out.
            HorizontalPager(state = state, modifier = Modifier.weight(1f).fillMaxWidth()) { page ->
                val s = SLIDES[page]
                Column(
                    Modifier.fillMaxSize().padding(top = 8.dp, bottom = 24.dp, start = 16.dp, end = 16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The 200dp cap keeps tall images from pushing the text off screen.
                    // ContentScale.Fit shrinks them with their aspect ratio kept.
                    Box(
                        Modifier.fillMaxWidth().heightIn(max = 200.dp).clip(RoundedCornerShape(20.dp)).background(Color.White.copy(alpha = 0.07f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A slide with no image, such as the first one, shows the brand mark in the
                        // same capped box.
                        if (s.img != null) {
                            androidx.compose.foundation.Image(
                                painter = androidx.compose.ui.res.painterResource(s.img),
                                contentDescription = s.title,
                                contentScale = androidx.compose.ui.layout.ContentScale.Fit,
                                modifier = Modifier.fillMaxWidth().padding(8.dp),
                            )
                        } else {
                            androidx.compose.foundation.Image(
                                painter = androidx.compose.ui.res.painterResource(R.drawable.aya_mark),
                                contentDescription = "Aya Invest",
                                contentScale = androidx.compose.ui.layout.ContentScale.Fit,
                                modifier = Modifier.height(72.dp),
                            )
                        }
                    }
                    // The counter runs over the numbered slides only. With six slides, page 3
                    // shows "03 / 05", and page 0 shows an empty string.
                    Text(if (page > 0) String.format("%02d / %02d", page, SLIDES.size - 1) else "", color = ObT3, fontSize = 11.sp, fontFamily = jetBrainsMono, letterSpacing = 3.sp, modifier = Modifier.padding(top = 40.dp))
                    Text(s.title, color = ObT1, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, fontFamily = newsreader, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 10.dp))
                    Text(s.body, color = ObT2, fontSize = 14.sp, lineHeight = 22.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 14.dp))
                }
            }
            Row(Modifier.fillMaxWidth().padding(vertical = 18.dp), Arrangement.Center, Alignment.CenterVertically) {
                // There is one dot per slide. The active dot is stretched from 8dp to a 24dp pill
                // and drawn brighter.
                repeat(SLIDES.size) { i ->
                    val active = i == state.currentPage
                    Box(Modifier.padding(horizontal = 4.dp).height(8.dp).width(if (active) 24.dp else 8.dp).clip(CircleShape).background(if (active) ObT1 else ObT3))
                }
            }
            Button(
                onClick = {
                    if (isLast) onDone() else scope.launch { state.animateScrollToPage(state.currentPage + 1) }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0x14FAF6F1), contentColor = ObT1),
            ) { Text(if (isLast) "开始使用" else "下一步") }
        }
    }
}
