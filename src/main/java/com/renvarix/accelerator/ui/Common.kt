/*
 * Provides the helpers shared by the screens: the white card modifier, a short toast and a byte
 * formatter. fmtBytes switches to GB at exactly 1 GiB, so 1,610,612,736 bytes prints 1.50 GB and
 * 536,870,912 prints 512.00 MB. Anything smaller stays in MB, so 524,288 bytes prints 0.50 MB.
 */
package com.renvarix.accelerator.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The white rounded card the screens are built from. */
internal fun Modifier.card(): Modifier =
    fillMaxWidth().padding(horizontal = 14.dp).clip(RoundedCornerShape(18.dp)).background(Color.White).padding(18.dp)

internal fun toast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

/** 字节数 → "1.50 GB" / "512.00 MB"（1024 进制） */
internal fun fmtBytes(bytes: Long): String =
    if (bytes >= 1L shl 30) "%.2f GB".format(bytes / 1073741824.0) else "%.2f MB".format(bytes / 1048576.0)
