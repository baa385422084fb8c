/*
 * Exercises the music tool against TestSupport.backend: keyword search, a preview with lyrics,
 * download queueing, share-link parsing, and a search with no hits. It also tests Lrc.parse and
 * Lrc.indexAt directly. The UI test is one sequence on the same screen, switching between search
 * modes, so each step relies on the state the previous step left.
 */
package com.zendelix.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.zendelix.app.util.Lrc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** J22: music search, preview with lyrics, download and link parse against the stand-in, and the app's LRC rules. */
@RunWith(RobolectricTestRunner::class)
class MusicTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() { TestSupport.backend }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun searchPlaysWithLyricsDownloadsParsesALinkAndFindsNoneForAnUnknownWord() {
        rule.openTool("音乐解析")
        // Waits for the tool's first screen to show before typing into its search field.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("本地曲库").fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextReplacement("晨光")
        rule.onNodeWithText("搜索").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("晨光小调").fetchSemanticsNodes().isNotEmpty() }

        // Preview: resolve gives the audio and its LRC, shown with the translation line under the original.
        rule.onAllNodesWithContentDescription("试听").onFirst().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("风吹过早晨的窗").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("The wind blows past the morning window").assertExists()
        rule.onAllNodesWithContentDescription("下载").onFirst().performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("已加入下载队列", substring = true).fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithText("分享链接解析").performScrollTo().performClick()
        // The link sits inside surrounding words, so the app has to pick the URL out of the text.
        rule.onNode(hasSetTextAction()).performTextReplacement("分享歌曲 " + TestSupport.backend.songLinks.getValue("s2001") + " 快来听")
        rule.onNodeWithText("搜索").performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("浪花一朵朵").fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithText("关键词搜索").performScrollTo().performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("没有这首歌")
        rule.onNodeWithText("搜索").performScrollTo().performClick()
        // The empty result comes only as a toast. waitForIdle inside the loop lets the toast post
        // before it is read.
        rule.waitUntil(10_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == "没有找到相关歌曲" }
        // Results from the earlier link search must not remain on screen.
        rule.onNodeWithText("海边的晚风", substring = true).assertDoesNotExist()
    }

    @Test
    fun lrcWithTranslationLinesIsParsedAndIndexed() {
        val lines = Lrc.parse(
            "[ti:晨光小调]\n[00:00.00]晨光小调 - 示例乐队\n[00:05.20]风吹过早晨的窗\n[00:05.20]The wind blows past the morning window\n" +
                "[00:16.4]阳光落在你肩上\n[01:02.345][00:10.80]我们在路上慢慢走\n",
        )
        // [00:16.4] gives 16,400 ms, so a one-digit fraction counts as tenths, and [01:02.345]
        // gives 62,345 ms. The line with two stamps yields two entries, the [ti:] tag yields none,
        // and the entries come out sorted by time.
        assertEquals(listOf(0L, 5_200L, 10_800L, 16_400L, 62_345L), lines.map { it.timeMs })
        assertEquals("风吹过早晨的窗", lines[1].text)
        // The second line stamped 00:05.20 is merged into the first line with that stamp as its
        // translation rather than kept as a separate entry.
        assertEquals("The wind blows past the morning window", lines[1].translation)
        assertNull(lines[2].translation)
        // indexAt gives the last line whose time is at or before t, or -1 before the first line.
        // So 10,799 maps to 1 (the 5,200 line), 10,800 maps to 2, and 99,000 maps to the last
        // index, 4.
        assertEquals(listOf(-1, 0, 1, 1, 2, 4), listOf(-1L, 0L, 5_200L, 10_799L, 10_800L, 99_000L).map { Lrc.indexAt(lines, it) })
    }
}
