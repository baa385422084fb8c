/*
 * OkHttp interceptor that adds a bearer token to outgoing requests when one is stored.
 */
package com.zendelix.app.data.remote

import com.zendelix.app.data.local.TokenStore
import okhttp3.Interceptor
import okhttp3.Response

/** 在每个请求上注入 `Authorization: Bearer <token>`。 */
class AuthInterceptor(
    private val tokenStore: TokenStore,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Read again for each request, so a token saved or cleared later applies to the next call.
        val token = tokenStore.tokenBlocking()
        // A null or empty token sends the request out unchanged.
        val request = if (token.isNullOrEmpty()) {
            chain.request()
        } else {
            chain.request().newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
        }
        return chain.proceed(request)
    }
}
