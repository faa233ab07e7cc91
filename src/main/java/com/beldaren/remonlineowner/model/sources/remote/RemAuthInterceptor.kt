/*
 * Adds headers to each request that passes through this OkHttp interceptor, choosing the header
 * set by the URL path. Requests whose path contains "/login" get only the client-agent header. All
 * other requests also get a bearer token, read fresh from SettingsDataSource on every call, plus
 * JSON Accept and Content-Type headers.
 */
package com.beldaren.remonlineowner.model.sources.remote

import com.beldaren.remonlineowner.model.sources.local.SettingsDataSource
import java.io.IOException
import javax.inject.Inject
import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber

class RemAuthInterceptor @Inject constructor(
        private val settingsDataSource: SettingsDataSource
) : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        Timber.e("Encoded path: " + chain.request().url.encodedPath)
        // The match ignores case and can fall anywhere in the encoded path, so a path like
        // "/api/LOGIN/qr" also counts as a login request.
        return when (chain.request().url.encodedPath.contains("/login", true)) {
            false -> chain.proceed(
                    chain.request().newBuilder()
                            .addHeader("Authorization", "Bearer " + settingsDataSource.getAccessToken())
                            .addHeader("X-Client-Agent", "beldaren-mobile-boss/Android/1.8.5")
                            .addHeader("Accept", "application/json")
                            .addHeader("Content-Type", "application/json")
                            .build())
            // Login requests are sent without the bearer token
            true -> chain.proceed(
                    chain.request().newBuilder()
                            .addHeader("X-Client-Agent", "beldaren-mobile-boss/Android/1.8.5")
                            .build())
        }
    }
}
