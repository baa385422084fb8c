/*
 * Exercises the home screen and the tools tab through the Compose UI on a phone-sized Robolectric
 * screen: the daily sentence, the quick tools, the theme toggle, the drawer and the tool
 * catalogue. The backend behind TestSupport.backend is shared by every test, so its offerUpdates
 * and failAll switches are set per test and reset afterwards. Tool opening is checked from both
 * sides: the screen that appears and the backend's per-tool open counter rising by exactly one.
 * openToolsTab is the common entry to the catalogue, waiting for a category header before a test
 * goes on.
 */
package com.zendelix.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.zendelix.app.data.local.SettingsStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J4 (home: sentence, carousel, quick tools, theme toggle, drawer) and J5 (tool catalogue, fallback, tool host). */
// A phone-sized screen: the drawer's entries need more height than Robolectric's default 470dp.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeToolsTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() { TestSupport.backend }
        /**
         * The home screen shows one of these sentences, so the first test waits for any of them
         * rather than a particular one.
         */
        private val sentences = listOf("慢慢来，比较快。", "把复杂的事情做简单。", "今天也要好好吃饭。", "工具是为了省下时间去做喜欢的事。")
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // No update prompt over the screens under test; the backend is up unless a test turns it off.
    @Before fun quiet() { TestSupport.backend.offerUpdates = false }
    /**
     * Both switches go back to their defaults so that one test turning the backend off cannot leak
     * into the next.
     */
    @After fun restore() { TestSupport.backend.offerUpdates = true; TestSupport.backend.failAll = false }

    /**
     * A tool never opened counts as 0, so the "before + 1" checks also hold for a first open.
     */
    private fun opens(id: String) = TestSupport.backend.toolOpens[id] ?: 0

    @Test
    fun homeShowsSentenceAndCarouselAndOpensQuickTool() {
        rule.waitUntil(15_000) { sentences.any { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("粘贴分享链接，一键解析").fetchSemanticsNodes().isNotEmpty() }
        // Read before the click so opens made by earlier tests do not matter, only this one.
        val before = opens("image-compress")
        // Scrolls inside the scrollable container holding the "常用工具" section, waiting first
        // because the home screen fills in after start.
        rule.waitUntil(10_000) { rule.onAllNodes(hasScrollAction() and hasAnyDescendant(hasText("常用工具"))).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasScrollAction() and hasAnyDescendant(hasText("常用工具"))).performScrollToNode(hasText("图片压缩"))
        rule.onNodeWithText("图片压缩").performClick()
        rule.waitUntil(10_000) { opens("image-compress") == before + 1 }
        // The back button is only there once the tool host has opened.
        rule.onNodeWithContentDescription("返回").assertExists()
        rule.onAllNodesWithText("图片压缩").onFirst().assertExists()
    }

    @Test
    fun themeToggleWritesDarkAndDrawerOpensAnnouncements() {
        // The button is labelled with the mode it switches to, so seeing "浅色模式" after the click
        // shows dark mode is on.
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("深色模式").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("深色模式").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("浅色模式").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(SettingsStore.THEME_DARK, runBlocking { ZendelixApp.container.settingsStore.themeModeFlow.first() })

        // The drawer entries need the tall screen set in the class's Config to be reachable.
        rule.onNodeWithContentDescription("菜单").performClick()
        rule.onNodeWithText("公告").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("欢迎使用 Zendelix").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun toolsListsBackendToolsByCategoryAndOpensOne() {
        rule.openToolsTab()
        // The backend's list: its disabled-by-default tools are there, the offline banner is not.
        rule.onNodeWithText("图片工具").assertExists()
        // "短链生成" is off by default, so finding it shows the backend's list is in use, not the
        // built-in one.
        rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("短链生成"))
        rule.onAllNodesWithText("网络不可用", substring = true).assertCountEquals(0)
        rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("字数统计"))
        val before = opens("text-count")
        rule.onNodeWithText("字数统计").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("实时统计字符、汉字、单词与行数。").fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(10_000) { opens("text-count") == before + 1 }
    }

    @Test
    fun toolsFallBackToBuiltInListWhenBackendIsDownAndRetry() {
        // Set before the tab opens so its first fetch fails and the built-in list appears.
        TestSupport.backend.failAll = true
        rule.openToolsTab()
        rule.onNodeWithText("网络不可用，已显示内置工具").assertExists()
        rule.onNodeWithText("图片压缩").assertExists()
        // The built-in list leaves out the tools that are off by default.
        rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("其他工具"))
        rule.onAllNodesWithText("短链生成").assertCountEquals(0)

        // The backend comes back before "重试" is pressed, so the retry loads the full list and the
        // banner goes away.
        TestSupport.backend.failAll = false
        rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("重试"))
        rule.onNodeWithText("重试").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("网络不可用，已显示内置工具").fetchSemanticsNodes().isEmpty() }
        rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("短链生成"))
    }

    @Test
    fun videoParseToolOpensTheParseTab() {
        rule.openToolsTab()
        rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("视频解析"))
        rule.onNodeWithText("视频解析").performClick()
        // The video parse tool switches tabs instead of opening the tool host, so the back button
        // disappears.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("返回").fetchSemanticsNodes().isEmpty() }
        // Only nodes defining Selected are considered, which picks the "解析" tab rather than other
        // text containing that word.
        rule.onNode(hasText("解析") and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)).assertIsSelected()
    }
}

/**
 * Clicks the first "工具" node, then waits for the "图片工具" header, which both the backend list and
 * the built-in list show.
 */
private fun AndroidComposeTestRule<*, *>.openToolsTab() {
    waitUntil(15_000) { onAllNodesWithText("工具").fetchSemanticsNodes().isNotEmpty() }
    onAllNodesWithText("工具").onFirst().performClick()
    waitUntil(15_000) { onAllNodesWithText("图片工具").fetchSemanticsNodes().isNotEmpty() }
}
