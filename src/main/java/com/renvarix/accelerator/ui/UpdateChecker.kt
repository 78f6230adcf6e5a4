/*
 * Shows a one-time update dialog. On first composition it asks Backend for update info, and only
 * renders an AlertDialog when the offered versionCode is above the installed one and a URL is
 * present. Tapping update downloads the APK into app-specific external storage, publishes progress
 * into Compose state, then hands the file to the system installer through a FileProvider content
 * URI. The progress value, -1 or 0..100, decides which button shows and whether the dialog can be
 * closed. Forced updates never offer a way to close it.
 */
package com.renvarix.accelerator.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.renvarix.accelerator.data.Backend
import com.renvarix.accelerator.data.UpdateInfo
import java.io.File
import kotlinx.coroutines.launch

/** 下载进度条的绿色 */
private val Green = Color(0xFF22C55E)
internal val GreenDark = Color(0xFF16A34A)
private val Ink = Color(0xFF10233A)
internal val TextGrey = Color(0xFF6B7280)

/** 当前安装包的版本号,读取失败时按 0 处理 */
private fun currentVersionCode(context: Context): Int =
    runCatching {
        // Any failure yields 0, so any offered update with a positive versionCode counts as newer.
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    }.getOrDefault(0)

/**
 * 静默检查一次更新(不轮询);有新版弹窗。
 * 无新版时不显示任何内容。
 */
@Composable
fun UpdateGate() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var info by remember { mutableStateOf<UpdateInfo?>(null) }
    // -1 表示未在下载,0..100 为下载进度
    var progress by remember { mutableStateOf(-1) }
    val curCode = remember { currentVersionCode(context) }

    // Keyed on Unit, so the check runs once when this enters composition, not on each
    // recomposition; a null reply leaves info null and nothing is shown.
    LaunchedEffect(Unit) {
        val u = Backend.checkUpdate()
        if (u != null && u.versionCode > curCode && u.url.isNotBlank()) info = u
    }

    // An early return emits no UI while info is null; everything below works on this non-null
    // snapshot.
    val current = info ?: return

    val downloading = progress in 0..100

    fun startUpdate() {
        // Guards against launching a second download coroutine while one is running.
        if (downloading) return
        scope.launch {
            progress = 0
            // The same fixed file name is used on every attempt.
            val file = File(context.getExternalFilesDir(null), "yali-update.apk")
            try {
                Backend.downloadApk(current.url, file) { p -> progress = p }
                // The installer runs apart from this dialog: backing out of it must leave the button.
                installApk(context, file)
                // Progress resets whether or not the installer actually opened, so the dialog goes
                // back to showing the update button.
                progress = -1
            } catch (e: Exception) {
                // Failures in the download, and in building the content URI inside installApk,
                // land here; a null message falls back to the generic text.
                Toast.makeText(context, e.message ?: "下载失败",
                    Toast.LENGTH_SHORT).show()
                progress = -1
            }
        }
    }

    // Back presses and outside taps are also ignored during a download, not only for forced
    // updates.
    AlertDialog(
        // 重要更新:遮罩不可点击关闭
        onDismissRequest = {
            if (!current.force && !downloading) info = null
        },
        confirmButton = {
            if (downloading) {
                Text("下载中 $progress%", modifier = Modifier.padding(8.dp),
                    color = GreenDark, fontWeight = FontWeight.Bold)
            } else {
                TextButton(onClick = { startUpdate() }) {
                    Text("立即更新", color = GreenDark, fontWeight = FontWeight.Black)
                }
            }
        },
        dismissButton = {
            if (!current.force && !downloading) {
                TextButton(onClick = { info = null }) { Text("稍后", color = TextGrey) }
            }
        },
        title = { Text("发现新版本 ${current.versionName}", color = Ink, fontWeight = FontWeight.Black) },
        text = {
            Column {
                Text(current.changelog.ifBlank { "优化体验,建议更新到最新版本。" },
                    color = TextGrey, fontSize = 13.sp)
                if (downloading) {
                    Spacer(Modifier.height(14.dp))
                    // Maps 0..100 onto 0f..1f, e.g. 45 becomes 0.45f.
                    LinearProgressIndicator(
                        progress = { progress / 100f }, color = Green,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                if (current.force) {
                    Spacer(Modifier.height(8.dp))
                    Text("本次为重要更新,请完成后使用", color = Color(0xFFD9463E), fontSize = 11.sp)
                }
            }
        }
    )
}

/**
 * 调起系统安装器。需要"允许安装未知来源"权限,没开就引导去开。
 * 返回是否成功调起安装器。
 */
private fun installApk(context: Context, file: File): Boolean {
    // canRequestPackageInstalls only exists from API 26, so older releases skip the permission
    // check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (!context.packageManager.canRequestPackageInstalls()) {
            // If the settings screen cannot be opened, the failure is swallowed; the toast still
            // shows and the user must tap update again after granting.
            runCatching {
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}")
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            Toast.makeText(context, "请允许“安装未知应用”后再点更新", Toast.LENGTH_LONG)
                .show()
            return false
        }
    }
    // The authority must match a provider declared for this package; a file outside its configured
    // paths makes this throw.
    val uri = FileProvider.getUriForFile(
        context, "${context.packageName}.fileprovider", file
    )
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        // NEW_TASK is needed because the context may not be an Activity, and the read grant lets
        // the installer open the content URI.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // Returns false instead of throwing when no activity can handle the install intent.
    return runCatching { context.startActivity(intent); true }.getOrDefault(false)
}
