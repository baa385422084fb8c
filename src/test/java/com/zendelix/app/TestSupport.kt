package com.zendelix.app

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.zendelix.app.di.AppContainer
import com.zendelix.app.domain.User
import com.zendelix.stub.BackendStub
import kotlinx.coroutines.runBlocking
import java.util.UUID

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
