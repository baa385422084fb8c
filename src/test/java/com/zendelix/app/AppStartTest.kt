package com.zendelix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1: the app starts from its launcher activity, passes the splash and lands on home against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() { TestSupport.backend.offerUpdates = true }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsToHomeWithTabsRegistersDeviceAndPromptsUpdate() {
        rule.waitUntil(15_000) { rule.onAllNodesWithText("我的").fetchSemanticsNodes().isNotEmpty() }
        // The closed drawer holds some of the same words, so one shown node of each is enough.
        listOf("首页", "解析", "工具", "我的").forEach { tab ->
            val nodes = rule.onAllNodesWithText(tab)
            assertTrue(tab, (0 until nodes.fetchSemanticsNodes().size).any { runCatching { nodes[it].assertIsDisplayed() }.isSuccess })
        }
        rule.waitUntil(10_000) { TestSupport.backend.devices.isNotEmpty() }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("发现新版本", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
