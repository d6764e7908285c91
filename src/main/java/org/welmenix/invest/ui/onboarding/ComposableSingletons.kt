package org.welmenix.invest.ui.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.welmenix.invest.R
import org.welmenix.invest.ui.theme.jetBrainsMono
import org.welmenix.invest.ui.theme.newsreader

/** 跳过按钮标签。 */
internal val lambda1: @Composable RowScope.() -> Unit = {
    Text(text = "跳过", color = ObT2)
}

/** HorizontalPager 内的页面内容。 */
internal val lambda2: @Composable PagerScope.(Int) -> Unit = { pageIndex: Int ->
    val slide = SLIDES[pageIndex]
    Column(
        Modifier
            .fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 图片区（有图用图，无图用品牌字标）
        if (slide.img == null) {
            // Without a weight, the mark keeps a fixed 72dp height and the centered column stays
            // compact.
            Image(
                painter = painterResource(R.drawable.aya_mark),
                contentDescription = "Aya Invest",
                modifier = Modifier.height(72.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.height(28.dp))
        } else {
            // weight(1f) lets the image take whatever height the texts leave, so the column never
            // overflows the page.
            Image(
                painter = painterResource(slide.img),
                contentDescription = slide.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(bottom = 22.dp),
                contentScale = ContentScale.Fit,
            )
        }
        // Page 0 shows no counter. Later pages count from 1 and leave page 0 out of the total, so
        // with 4 slides page 2 reads "02 / 03".
        Text(
            text = (if (pageIndex > 0) String.format("%02d", pageIndex) + " / " + (SLIDES.size - 1) else "").orEmpty(),
            modifier = Modifier.padding(bottom = 10.dp),
            color = ObT3,
            fontSize = 11.sp,
            fontFamily = jetBrainsMono,
            letterSpacing = 3.sp,
        )
        // The first page gets a larger 36sp title than the others.
        Text(
            text = slide.title,
            color = ObT1,
            fontSize = if (pageIndex == 0) 36.sp else 24.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = newsreader,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = slide.body,
            modifier = Modifier.padding(horizontal = 4.dp),
            color = ObT2,
            fontSize = 14.sp,
            lineHeight = 22.sp,
            textAlign = TextAlign.Center,
        )
    }
}
