/*
 * Renders one email and password form whose layout switches between login and signup on the view
 * model's isSignup flag. Every field reads its value from AuthViewModel and writes each edit
 * straight back, so the model holds all form state and this screen only redraws from it.
 * Submitting passes onLoggedIn to model.submit, which decides when to call it. While model.loading
 * is true, the submit and mode-toggle buttons are both disabled and the submit button shows a
 * spinner instead of its label. Signup mode adds a promotion panel, confirmation and invite
 * fields, and a hint line.
 */
package org.welmenix.invest.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import org.welmenix.invest.ui.theme.accent
import org.welmenix.invest.ui.theme.accentSoft
import org.welmenix.invest.ui.theme.danger
import org.welmenix.invest.ui.theme.ink2
import org.welmenix.invest.ui.theme.ink3

/**
 * Email + password login/signup.
 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit, model: AuthViewModel = viewModel()) {
    // Only the language of the first configured locale is checked. Any Chinese variant such as
    // zh-CN or zh-TW picks the Chinese promotion and hint text, while a locale list that starts
    // with English gets English even if Chinese comes later.
    val zh = LocalConfiguration.current.locales[0].language == "zh"
    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "AyaInvest",
            style = MaterialTheme.typography.headlineLarge,
        )
        // In signup mode the bottom gap drops from 28dp to 14dp, because the promotion panel
        // follows and leaves its own 14dp below itself before the email field.
        Text(
            text = if (model.isSignup) "创建你的研究台" else "登录你的研究台",
            modifier = Modifier.padding(top = 6.dp, bottom = if (model.isSignup) 14.dp else 28.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = ink2,
        )

        // New-user promotion — only on the signup form.
        if (model.isSignup) {
            // Modifier order matters here. The first bottom padding sits outside the clip and
            // background and forms the gap below the panel. The later padding lies inside the
            // tinted rounded box and only insets the text.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 14.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(accentSoft)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            ) {
                Text(
                    text = if (zh) "新用户专享" else "NEW-USER OFFER",
                    color = accent,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.2.sp,
                )
                // Both lists hold three items in the same order, so the loop below draws three
                // check-marked rows in either language. The dollar signs are escaped so Kotlin
                // does not treat them as string templates.
                val bullets = if (zh) listOf(
                    "注册即送 \$10 免费额度，无需信用卡",
                    "按量计费：输入 \$5 · 输出 \$15（每 Mtoken）",
                    "限时促销，充值额度享 7 折",
                ) else listOf(
                    "Sign up and get \$10 in free credits — no credit card required",
                    "Pay as you go — \$5 input · \$15 output per Mtoken",
                    "Limited-time promo: 30% off credit top-ups",
                )
                for (b in bullets) {
                    // Top alignment keeps the check mark level with the first line when a bullet's
                    // text wraps onto several lines.
                    Row(
                        modifier = Modifier.padding(top = 8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text("✓", color = accent, fontSize = 13.sp)
                        Text(
                            text = b,
                            modifier = Modifier.padding(start = 7.dp),
                            color = ink2,
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                    }
                }
            }
        }

        // Each keystroke is written into model.email, and the field shows whatever the model holds
        // on the next recomposition, so any change the model makes to the value appears here.
        OutlinedTextField(
            value = model.email,
            onValueChange = { model.email = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                imeAction = ImeAction.Next,
            ),
        )
        // The IME action is Next in signup mode because more fields follow, and Done in login mode
        // because the password is the last field there.
        OutlinedTextField(
            value = model.password,
            onValueChange = { model.password = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            label = { Text(if (model.isSignup) "密码（至少 8 位）" else "密码") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = if (model.isSignup) ImeAction.Next else ImeAction.Done,
            ),
        )
        if (model.isSignup) {
            // The confirmation and invite fields are composed only while isSignup is true. The
            // invite field ends the keyboard chain with Done.
            OutlinedTextField(
                value = model.confirmPassword,
                onValueChange = { model.confirmPassword = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                label = { Text("确认密码") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Next,
                ),
            )
            OutlinedTextField(
                value = model.inviteCode,
                onValueChange = { model.inviteCode = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                label = { Text("邀请码") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            )
            // This hint follows the same zh check as the promotion panel, so the two always appear
            // in the same language.
            Text(
                text = if (zh) "密码至少 8 位；无邀请码也可注册，同享新用户充值 7 折"
                else "Password ≥ 8 chars; no invite code needed — you still get the new-user 30% off.",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                color = ink3,
                fontSize = 11.sp,
                lineHeight = 15.sp,
            )
        }

        // A non-null model.error is shown in the danger color just above the submit button. A null
        // error renders nothing and adds no spacing.
        model.error?.let {
            Text(
                text = it,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                style = MaterialTheme.typography.labelLarge,
                color = danger,
            )
        }

        // The top padding is applied before the height, so the 24dp gap sits outside and the
        // button itself keeps the full 48dp.
        Button(
            onClick = { model.submit(onLoggedIn) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 24.dp)
                .height(48.dp),
            enabled = !model.loading,
        ) {
            // The spinner replaces the label while loading, and its 20dp height keeps it inside
            // the 48dp button.
            if (model.loading) {
                CircularProgressIndicator(
                    modifier = Modifier.height(20.dp),
                    color = accent,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(if (model.isSignup) "注册并登录" else "登录")
            }
        }

        // The toggle is disabled while a request runs, so the mode cannot flip between login and
        // signup in the middle of a submit.
        TextButton(
            onClick = { model.toggleMode() },
            modifier = Modifier.padding(top = 8.dp),
            enabled = !model.loading,
        ) {
            // The label names the other mode, the one a tap switches to.
            Text(
                text = if (model.isSignup) "已有账号？去登录" else "没有账号？注册",
                style = MaterialTheme.typography.labelLarge,
                color = ink2,
            )
        }
    }
}
