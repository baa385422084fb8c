package com.zendelix.app

import android.os.Looper
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.core.view.allViews
import androidx.media3.ui.PlayerView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.zendelix.app.ui.screens.PlayerEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

/** J7: the video player on a parsed video; J8: the records screen from the drawer. */
@RunWith(RobolectricTestRunner::class)
class PlayerRecordsTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() { TestSupport.backend }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val container get() = ZendelixApp.container
    private val backend get() = TestSupport.backend
    private val videoPage get() = backend.sharePages.getValue("demo-video")
    private val videoUrl get() = "${backend.origin}/media/demo-video.mp4"

    private var userId: Int? = null

    @Before fun freshQueue() {
        runBlocking { container.parseRepository.clearAll() }
        userId = TestSupport.signIn()?.id
    }

    /** The uri of the media item in the screen's PlayerView. */
    private fun playingUri(): String? = player()?.currentMediaItem?.localConfiguration?.uri?.toString()

    /** The screen's PlayerView's player, read on the main thread the player lives on. */
    private fun player(): Player? {
        rule.waitForIdle()
        return rule.activity.window.decorView.allViews.filterIsInstance<PlayerView>().firstOrNull()?.player
    }

    @Test
    fun resultSheetOpensThePlayerOnTheParsedVideo() {
        rule.openParseTab()
        rule.onNode(hasSetTextAction()).performTextInput(videoPage)
        rule.onNodeWithText("开始解析").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("全屏播放").fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithContentDescription("全屏播放").performClick()
        rule.waitUntil(15_000) { playingUri() == videoUrl }

        // The host decodes no video, so the length stays unknown: a drag to the right still seeks forward.
        rule.onRoot().performTouchInput { swipe(percentOffset(0.3f, 0.3f), percentOffset(0.8f, 0.3f), 300) }
        rule.waitUntil(5_000) { (player()?.currentPosition ?: 0L) > 0L }

        // Leaving the screen releases its player.
        val released = AtomicBoolean(false)
        val shown = player() as ExoPlayer
        rule.runOnUiThread {
            shown.addAnalyticsListener(object : AnalyticsListener {
                override fun onPlayerReleased(eventTime: AnalyticsListener.EventTime) = released.set(true)
            })
        }
        rule.back()
        rule.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); released.get() }
    }

    /**
     * The listener the player screen installs, on a player built like the screen's: a dead link of a queue entry is
     * re-parsed through ParseRepository and playback moves to the fresh link. (The screen's own route reaches this
     * only when a link dies after the result sheet's check, which the stand-in's links don't do.)
     */
    @Test
    fun playerListenerReparsesAnExpiredLinkThroughItsQueueEntry() {
        val id = runBlocking {
            container.parseRepository.enqueue(listOf(videoPage))
            container.parseRepository.queue.first().single { it.url == videoPage }.id
        }
        val error = mutableStateOf<String?>(null)
        lateinit var player: ExoPlayer
        rule.runOnUiThread {
            player = ExoPlayer.Builder(rule.activity).build()
            player.addListener(
                PlayerEventListener(
                    mutableStateOf(false), player, mutableStateOf(false), mutableLongStateOf(0L), mutableStateOf(true),
                    id, CoroutineScope(Dispatchers.Main), mutableStateOf(false), error, AtomicBoolean(false),
                ),
            )
            player.setMediaItem(MediaItem.fromUri(backend.missingMediaUrl))
            player.prepare()
        }
        // The player's clock is Robolectric's: let it run while waiting.
        rule.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            player.currentMediaItem?.localConfiguration?.uri?.toString() == videoUrl
        }
        assertEquals("success", runBlocking { container.parseRepository.queue.first().single { it.id == id }.status })
        rule.runOnUiThread { player.release() }
    }

    @Test
    fun drawerRecordsListTheUsersRecordsAndDeleteOne() {
        runBlocking {
            container.parseRepository.parse(videoPage).getOrThrow()
            container.parseRepository.parse(backend.sharePages.getValue("demo-gallery")).getOrThrow()
        }
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("菜单").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("菜单").performClick()
        rule.onNodeWithText("记录").performClick()
        rule.waitForText("城市夜景延时摄影")
        rule.waitForText("春日花园图集")

        // The newest record (the gallery) comes first.
        rule.onAllNodesWithText("删除").onFirst().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("春日花园图集").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("城市夜景延时摄影").assertExists()
        val mine = backend.parseRecords.filter { it["user_id"]?.jsonPrimitive?.content == userId.toString() }
        assertEquals(listOf("城市夜景延时摄影"), mine.map { it["title"]?.jsonPrimitive?.content })
    }
}
