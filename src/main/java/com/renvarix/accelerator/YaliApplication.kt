/*
 * Installs a process-wide crash handler that saves the exception message and stack trace to a
 * file, toasts crashes off the main thread, then passes them to the prior handler. It also gives
 * Coil an OkHttp client with the backend's DNS and timeouts. readLastCrash returns that saved text
 * once, deleting the file.
 */
package com.renvarix.accelerator

import android.app.Application
import android.os.Handler
import android.util.Log
import android.widget.Toast
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.renvarix.accelerator.data.Backend
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class YaliApplication : Application(), ImageLoaderFactory {

    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient {
                OkHttpClient.Builder()
                    .dns(Backend.ipv4Dns)
                    .connectTimeout(12, TimeUnit.SECONDS)
                    .callTimeout(30, TimeUnit.SECONDS)
                    .build()
            }
            .crossfade(true)
            .build()

    override fun onCreate() {
        super.onCreate()
        val default = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                val stack = Log.getStackTraceString(e)
                File(filesDir, "last_crash.txt").writeText("${e.message}\n\n$stack")
                // A crash on the main thread has stopped its looper: the toast could never show there.
                if (t !== mainLooper.thread) {
                    Handler(mainLooper).post {
                        Toast.makeText(this, "崩溃：${e.message}", Toast.LENGTH_LONG).show()
                    }
                    // Holds the crashing thread about 1.8 s so the posted toast can appear before
                    // the prior handler runs.
                    Thread.sleep(1800)
                }
            }
            // Runs even when saving or toasting failed, because runCatching swallows those errors.
            default?.uncaughtException(t, e)
        }
    }

    companion object {
        fun readLastCrash(app: Application): String? {
            val f = File(app.filesDir, "last_crash.txt")
            if (!f.exists()) return null
            val text = runCatching { f.readText() }.getOrNull()
            // A failed read still deletes the file and returns null.
            runCatching { f.delete() }
            return text
        }
    }
}
