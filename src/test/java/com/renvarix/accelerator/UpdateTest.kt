/*
 * Tests the update check against a version file served by the mock server. A published
 * version_code of 2 brings up the update dialog, and force removes the 稍后 choice. Updating
 * downloads the APK into external files and hands it to the installer through the FileProvider.
 * When installs are not allowed, the unknown-sources setting opens first.
 */
package com.renvarix.accelerator

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {
    private fun publish(code: Int, force: Boolean) {
        // The url points at the mock server, so the download is served from /app.apk.
        plain("GET /download/yali-version.json", """{"version_code":$code,"version_name":"2.0","url":"${server.url("/app.apk")}",
            "changelog":"修复问题","force":$force}""")
        // 9 bytes repeated 1000 times is 9000 bytes, the file length checked after the download.
        plain("GET /app.apk", "apk-bytes".repeat(1000))
    }

    @Test
    fun aForcedUpdateDownloadsAndHandsTheFileToTheInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        publish(2, force = true)
        launch()
        waitFor("发现新版本 2.0")
        compose.onNodeWithText("稍后").assertDoesNotExist()
        click("立即更新")
        val install = startedActivity()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.renvarix.accelerator.fileprovider", install.data!!.authority)
        // The downloaded file has exactly the served length.
        assertEquals(9000L, File(app.getExternalFilesDir(null), "yali-update.apk").length())
        // The installer is granted read access to the content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Backing out of the installer leaves the update to be tried again.
        waitFor("立即更新")
    }

    @Test
    fun withoutInstallPermissionItLeadsToTheSettingAndCanBePutOff() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        publish(2, force = false)
        launch()
        click("立即更新")
        // Without install permission, tapping 立即更新 opens the setting instead of the installer.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, startedActivity().action)
        click("稍后")
        compose.onNodeWithText("发现新版本 2.0").assertDoesNotExist()
    }

    @Test
    fun theSameVersionShowsNothing() {
        publish(1, force = false)
        launch()
        // Waits for the version request first, so the absence check runs after the answer could
        // have arrived.
        compose.waitUntil(5000) { requests.any { it.path == "/download/yali-version.json" } }
        compose.waitForIdle()
        compose.onNodeWithText("发现新版本 2.0").assertDoesNotExist()
    }
}
