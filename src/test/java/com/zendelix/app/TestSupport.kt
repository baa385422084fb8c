package com.zendelix.app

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
