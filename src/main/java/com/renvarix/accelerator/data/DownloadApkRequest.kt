/*
 * Streams the body of any URL into dest through downloadClient, in 64 KiB reads, and reports
 * whole-percent progress as it goes.
 */
package com.renvarix.accelerator.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** 下载 APK 到 [dest]，逐块读流边写边上报进度（0..100）。在 IO 线程执行。 */
suspend fun Backend.downloadApkRequest(url: String, dest: File, onProgress: (Int) -> Unit) = withContext(Dispatchers.IO) {
    val req = Request.Builder().url(url).get().build()
    downloadClient.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) throw BackendException("下载失败 HTTP ${resp.code}")
        val body = resp.body ?: throw BackendException("下载内容为空")
        // OkHttp reports -1 when the size is unknown. In that case the file is still written, but
        // onProgress is never called.
        val total = body.contentLength()
        dest.outputStream().use { out ->
            body.byteStream().use { stream ->
                val buf = ByteArray(64 * 1024)
                var done = 0L
                var lastPct = -1
                while (true) {
                    val n = stream.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    if (total > 0) {
                        // Integer division floors the value: with total 1,000 and done 655, pct is
                        // 65. The callback fires only when pct changes, so reads that leave the
                        // percentage unchanged cause no callback.
                        val pct = ((done * 100) / total).toInt()
                        if (pct != lastPct) {
                            onProgress(pct)
                            lastPct = pct
                        }
                    }
                }
            }
        }
    }
}
