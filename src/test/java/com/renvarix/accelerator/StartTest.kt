/*
 * Checks the crash handler. An uncaught exception is written to last_crash.txt. The next start
 * shows it once in a dialog over the five tabs, and the dialog does not return after 知道了 and a
 * relaunch.
 */
package com.renvarix.accelerator

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun aCrashIsSavedAndShownOnceAtTheNextStartWithTheFiveTabs() {
        // Calling the installed default handler directly records the crash without throwing
        // anything in the test.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        // The file starts with the message, a blank line, then the stack trace.
        assertTrue(File(app.filesDir, "last_crash.txt").readText().startsWith("boom\n\njava.lang.IllegalStateException: boom"))
        launch()
        waitFor("上次运行崩溃")
        for (tab in listOf("连接", "发现", "会员", "邀请", "我的")) compose.onAllNodesWithText(tab).onFirst().assertIsDisplayed()
        compose.onNodeWithText("boom", substring = true).assertIsDisplayed()
        click("知道了")
        compose.onNodeWithText("上次运行崩溃").assertDoesNotExist()
        // A second launch shows no dialog, because the saved crash was dropped once it had been
        // seen.
        launch()
        compose.waitForIdle()
        compose.onNodeWithText("上次运行崩溃").assertDoesNotExist()
    }
}
