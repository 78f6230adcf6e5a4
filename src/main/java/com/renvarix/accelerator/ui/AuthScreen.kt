/*
 * Renders one form for both modes, and registration adds a code field with a send button plus an
 * optional invite field. All network work goes through the local send helper, which allows one
 * request in flight, disables the buttons meanwhile and turns any failure into a toast. The
 * session is written only after every call in the chain has succeeded, and then onDone is invoked.
 */
package com.renvarix.accelerator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvarix.accelerator.data.Backend
import com.renvarix.accelerator.data.Session
import kotlinx.coroutines.launch

/**
 * These colours are private to this file. The other screens declare their own copies under the
 * same names.
 */
private val Green = Color(0xFF22C55E)
private val Ink = Color(0xFF10233A)
private val Bg = Color(0xFFEFF8F0)

/**
 * 登录 / 注册页。注册：邮箱 → 发送验证码 → 验证码、密码、邀请码（选填）→ 注册后用同一账号密码登录。
 * 成功后 session 保存 access / refresh token 与邮箱，再回调 onDone。
 */
@Composable
fun AuthScreen(session: Session, isRegister: Boolean, onCancel: () -> Unit, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Field state is held with remember. It survives recomposition but is lost when the screen
    // leaves composition.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var invite by remember { mutableStateOf("") }
    // busy gates send and also drives the enabled flag of both buttons.
    var busy by remember { mutableStateOf(false) }

    // One request at a time. A failure shows the backend's message; the typed fields stay.
    fun send(block: suspend () -> Unit) {
        // The check runs on the main thread before launch, so a second tap during a request is
        // dropped rather than queued.
        if (busy) return
        busy = true
        scope.launch {
            // finally clears busy on both success and failure. A failure toast shows the exception
            // message, or a generic text when the message is null.
            try { block() } catch (e: Exception) { toast(context, e.message ?: "请求失败") } finally { busy = false }
        }
    }

    Column(Modifier.fillMaxSize().background(Bg).verticalScroll(rememberScrollState())) {
        Text("‹ 返回", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 8.dp, top = 46.dp).clickable { onCancel() }.padding(8.dp))
        Text(if (isRegister) "注册账号" else "账号登录", color = Ink, fontSize = 22.sp, fontWeight = FontWeight.Black,
            modifier = Modifier.padding(16.dp))
        Column(Modifier.card(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(email, { email = it }, label = { Text("邮箱") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
            if (isRegister) Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(code, { code = it }, label = { Text("验证码") }, singleLine = true,
                    modifier = Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                Spacer(Modifier.width(10.dp))
                // The code is requested for the trimmed email. Empty input is not checked locally,
                // so any rejection comes back from the backend as a toast.
                OutlinedButton({ send { Backend.sendRegisterCode(email.trim()); toast(context, "验证码已发送") } },
                    enabled = !busy, shape = RoundedCornerShape(12.dp)) { Text("发送验证码", fontSize = 12.sp) }
            }
            OutlinedTextField(password, { password = it }, label = { Text("密码") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(), visualTransformation = PasswordVisualTransformation())
            if (isRegister) OutlinedTextField(invite, { invite = it }, label = { Text("邀请码（选填）") },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(4.dp))
            Button(
                onClick = {
                    send {
                        // Registration and login run in sequence inside one send. If register
                        // throws, login is never attempted and the session is left untouched.
                        if (isRegister) Backend.register(email.trim(), password, code.trim(), invite.trim())
                        // The email is trimmed for every request and for the stored value, while
                        // the password is sent exactly as typed.
                        val tokens = Backend.login(email.trim(), password)
                        // The tokens and email are written before onDone, so whatever onDone shows
                        // next can already read them from the session.
                        session.accessToken = tokens.accessToken
                        session.refreshToken = tokens.refreshToken
                        session.email = email.trim()
                        onDone()
                    }
                },
                enabled = !busy, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Green),
            ) { Text(if (isRegister) "注册" else "登录", fontWeight = FontWeight.Bold) }
        }
    }
}
