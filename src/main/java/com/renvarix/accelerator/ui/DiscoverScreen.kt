/*
 * Shows the backend's recommendation list below a line of recently opened titles. Tapping an entry
 * records its title as recent in the session, refreshes the local copy and opens its link with an
 * ACTION_VIEW intent. The list itself is fetched once when the screen enters composition.
 */
package com.renvarix.accelerator.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.renvarix.accelerator.data.Ad
import com.renvarix.accelerator.data.Backend
import com.renvarix.accelerator.data.Session

/**
 * These colours are private to this file. Each screen keeps its own copy.
 */
private val Green = Color(0xFF22C55E)
private val Ink = Color(0xFF10233A)
private val Bg = Color(0xFFEFF8F0)

/** 发现页：后台下发的推荐列表（图片 + 标题），点击打开链接并记入最近使用。 */
@Composable
fun DiscoverScreen(session: Session) {
    val context = LocalContext.current
    // null means the list is still loading, and an empty list means there is nothing to show. The
    // when block below keeps these two cases apart: a spinner for the first, a placeholder for the
    // second.
    var ads by remember { mutableStateOf<List<Ad>?>(null) }
    // recent is a snapshot taken from the session and is re-read only inside open. Changes made
    // elsewhere appear only when this screen is composed again.
    var recent by remember { mutableStateOf(session.getRecentApps()) }
    // Because the key is Unit, the fetch runs once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { ads = Backend.fetchAds() }

    fun open(ad: Ad) {
        // The title is recorded before the link is opened, so a link that fails to open still
        // counts as recent.
        session.pushRecentApp(ad.title)
        recent = session.getRecentApps()
        // runCatching turns a failing startActivity, for example when no app can handle the link,
        // into a toast instead of a crash.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ad.linkUrl))) }
            .onFailure { toast(context, "无法打开链接") }
    }

    Column(Modifier.fillMaxSize().background(Bg).verticalScroll(rememberScrollState())) {
        Text("发现", color = Ink, fontSize = 22.sp, fontWeight = FontWeight.Black,
            modifier = Modifier.padding(start = 16.dp, top = 46.dp, bottom = 12.dp))
        if (recent.isNotEmpty()) {
            Column(Modifier.card()) {
                Text("最近使用", color = Ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text(recent.joinToString("、"), color = TextGrey, fontSize = 12.sp)
            }
            Spacer(Modifier.height(12.dp))
        }
        // Copying the state into a local val lets the compiler smart-cast it after the null check.
        val list = ads
        when {
            list == null -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Green)
            }
            list.isEmpty() -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                Text("暂无推荐内容", color = TextGrey, fontSize = 13.sp)
            }
            else -> list.forEach { ad ->
                Row(Modifier.card().clickable { open(ad) }, verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(ad.imageUrl, ad.title, Modifier.size(56.dp).clip(RoundedCornerShape(12.dp)))
                    Spacer(Modifier.width(12.dp))
                    Text(ad.title, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}
