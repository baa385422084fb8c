package com.zendelix.app

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.zendelix.app.di.AppContainer
import com.zendelix.app.domain.User
import com.zendelix.stub.BackendStub
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.util.UUID
import kotlin.math.abs

/** Starts the backend stand-in once per test JVM and points the app's base URL setting at it. */
object TestSupport {

    /** Offers no update unless a test turns [BackendStub.offerUpdates] back on, so no prompt covers the screens. */
    val backend: BackendStub by lazy {
        BackendStub.start().also {
            it.offerUpdates = false
            System.setProperty(AppContainer.BASE_URL_PROPERTY, it.baseUrl)
        }
    }

    /** Registers a fresh user through the app's own AuthRepository, which keeps the token in TokenStore. */
    fun signIn(password: String = "secret123"): User? = runBlocking {
        backend
        val name = "u" + UUID.randomUUID().toString().take(8)
        ZendelixApp.container.authRepository.register("$name@example.com", password, name)
    }
}

/** Opens a tool the way a user does: the tools tab, then the tool's entry in the catalogue. */
internal fun AndroidComposeTestRule<*, *>.openTool(name: String) {
    waitUntil(15_000) { onAllNodesWithText("工具").fetchSemanticsNodes().isNotEmpty() }
    onAllNodesWithText("工具").onFirst().performClick()
    waitUntil(15_000) { onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(name))
    onAllNodesWithText(name).onFirst().performClick()
    waitForIdle()
}

/** Presses the system back button. */
internal fun AndroidComposeTestRule<*, *>.back() {
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}

internal fun AndroidComposeTestRule<*, *>.waitForText(text: String, timeout: Long = 15_000) =
    waitUntil(timeout) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Opens the bottom bar's parse tab (not the closed drawer's entry of the same name). */
internal fun AndroidComposeTestRule<*, *>.openParseTab() {
    val parseTab = hasText("解析") and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected) and
        SemanticsMatcher("on screen (not the closed drawer's entry)") { it.positionInRoot.x >= 0f }
    waitUntil(15_000) { onAllNodes(parseTab).fetchSemanticsNodes().isNotEmpty() }
    onNode(parseTab).performClick()
    waitForText("开始解析")
}

/** Where a test has the app save a document it asked the system to create. */
internal val OUT: Uri = Uri.parse("content://com.zendelix.test/out")

/** A file as the system picker hands it over: a content Uri whose stream gives [bytes]. */
internal fun picked(name: String, bytes: ByteArray): Uri =
    Uri.parse("content://com.zendelix.test/$name").also { u ->
        shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver).registerInputStreamSupplier(u) { ByteArrayInputStream(bytes) }
    }

/** Answers the system picker (open one or many, pick a folder, or create a document) the app has just started. */
internal fun AndroidComposeTestRule<*, *>.answer(vararg uris: Uri) {
    val started = shadowOf(activity).nextStartedActivityForResult
    val data = Intent().setData(uris[0])
    if (uris.size > 1) data.clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
    waitForIdle()
}

/** Each of red, green and blue within 12 of the expected colour's (lossy encoders shift them a little). */
internal fun isClose(expected: Int, actual: Int) =
    listOf(Color::red, Color::green, Color::blue).all { abs(it(expected) - it(actual)) <= 12 }
