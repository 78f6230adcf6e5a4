/*
 * Checks that the discover and profile tabs show what the backend returns and what Session stores.
 * On discover, tapping an ad records it at the front of the recent-apps list and opens its link.
 * On profile, subscription usage is formatted, trial dates are shown and the user can sign out.
 */
package com.renvarix.accelerator

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** The tabs that show what the backend serves: discover and profile. */
class ScreensTest : AppTest() {
    @Test
    fun discoverShowsTheEntriesAndATapOpensItAndRecordsItFirst() {
        // A recent entry is seeded before launch, so the new tap must go in front of it.
        session.pushRecentApp("音乐")
        // The image URL points at the mock server, which answers it with 404 since no route is
        // set.
        ok("GET /api/v1/ads", """[{"title":"视频","image_url":"${server.url("/img.png")}","link_url":"https://video.test/app"}]""")
        launch()
        click("发现")
        click("视频")
        val opened = startedActivity()
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://video.test/app", opened.dataString)
        // Most recent first.
        assertEquals(listOf("视频", "音乐"), session.getRecentApps())
        // The recent list is displayed joined with 、.
        waitFor("视频、音乐")
    }

    @Test
    fun discoverSaysSoWhenTheListCannotBeHad() {
        launch()
        click("发现")
        waitFor("暂无推荐内容")
    }

    @Test
    fun profileShowsUsageAndTrialAndSignsOut() {
        signIn()
        session.trialSubUrl = "http://sub.test/s/tr"
        session.trialExpiredAt = "2026-12-20 10:00:00"
        ok("GET /api/v1/subscription", """{"status":"active","used_bytes":536870912,"traffic_limit_bytes":2147483648,
            "remaining_bytes":1610612736,"expired_at":"2027-01-01 00:00:00"}""")
        launch()
        click("我的")
        waitFor("2.00 GB")
        for (text in listOf("active", "512.00 MB", "1.50 GB", "2027-01-01 00:00:00", "2026-12-20 10:00:00", "me@example.com")) {
            compose.onNodeWithText(text).assertExists()
        }
        click("退出登录")
        waitFor("登录后查看订阅与用量")
        // After signing out, the profile shows the signed-out prompt and the session has no login.
        assertFalse(session.loggedIn)
    }

    @Test
    fun profileSaysLoadFailedWhenTheUsageIsRefused() {
        signIn()
        // Any refusal of the usage route shows 加载失败 in place of the numbers.
        fail("GET /api/v1/subscription", "服务暂不可用")
        launch()
        click("我的")
        waitFor("加载失败")
    }
}
