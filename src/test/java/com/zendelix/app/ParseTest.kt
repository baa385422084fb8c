package com.zendelix.app

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.semantics.SemanticsProperties
import com.zendelix.app.data.local.ParseQueueEntity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J6: share links pasted on the parse tab are queued, parsed one by one through the stand-in, and shown. */
@RunWith(RobolectricTestRunner::class)
class ParseTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() { TestSupport.backend }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val container get() = ZendelixApp.container
    private val pages get() = TestSupport.backend.sharePages

    // The queue lives in Room, whose database outlives a test; each test starts from an empty queue, logged in.
    @Before fun freshQueue() {
        runBlocking { container.parseRepository.clearAll() }
        TestSupport.signIn()
    }

    /** Idles the main looper (where the parse results arrive) between looks at the stored queue. */
    private fun waitQueue(done: (List<ParseQueueEntity>) -> Boolean) = rule.waitUntil(20_000) {
        rule.waitForIdle()
        done(runBlocking { container.parseRepository.queue.first() })
    }

    private fun scrollTo(text: String) =
        rule.onNode(hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToNode(hasText(text))

    @Test
    fun pastedLinksAreParsedOneByOneAndDownloadedWithTheirFileNames() {
        val video = pages.getValue("demo-video")
        val gallery = pages.getValue("demo-gallery")
        rule.runOnUiThread {
            rule.activity.getSystemService(ClipboardManager::class.java)!!
                .setPrimaryClip(ClipData.newPlainText("links", "$video\n$gallery"))
        }
        rule.openParseTab()
        rule.waitForText("已从剪贴板读取链接，可直接解析")
        rule.onNodeWithText("开始解析").performClick()
        waitQueue { q -> q.count { it.status == "success" } == 2 }

        // The last result opens by itself; then each row opens its own result.
        for ((url, title) in listOf(gallery to "春日花园图集", video to "城市夜景延时摄影")) {
            rule.waitForText("关闭")
            rule.onNodeWithText("关闭").performScrollTo().performClick()
            rule.waitUntil(5_000) { rule.onAllNodesWithText("关闭").fetchSemanticsNodes().isEmpty() }
            scrollTo(url)
            rule.onNodeWithText(url).performClick()
            rule.waitForText(title)
        }
        // The video's sheet is open: its video and its cover go to the downloads queue under the title.
        rule.onNodeWithText("下载视频").performScrollTo().performClick()
        rule.onNodeWithText("下载封面").performScrollTo().performClick()
        rule.waitUntil(10_000) {
            rule.waitForIdle()
            val names = runBlocking { container.database.downloadDao().observeAll().first() }.map { it.filename }
            names.containsAll(listOf("城市夜景延时摄影.mp4", "城市夜景延时摄影_封面.png"))
        }
    }

    @Test
    fun linkWithNothingToParseFailsWithTheStandInsMessageAndIsClearedAsDone() {
        val text = pages.getValue("demo-text")
        rule.openParseTab()
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithText("开始解析").performClick()
        waitQueue { q -> q.any { it.status == "error" } }
        scrollTo(text)
        rule.waitForText("页面中没有找到可解析的视频或图片")
        rule.onNodeWithText("失败").assertExists()
        rule.onNodeWithText("重试").assertExists()

        scrollTo("移除已完成")
        rule.onNodeWithText("移除已完成").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
        rule.waitForText("队列为空，粘贴链接后点击「开始解析」")
    }
}
