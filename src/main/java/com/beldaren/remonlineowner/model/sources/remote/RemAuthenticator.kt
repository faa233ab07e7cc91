/*
 * Answers OkHttp 401 challenges by refreshing the token pair through RemTokenService and retrying
 * the failed request with the new access token. Tokens are read from and saved to
 * SettingsDataSource, the same store RemAuthInterceptor reads when it adds the bearer header. If
 * the refresh call throws, fails or returns an empty token, the user is sent to LoginActivity in a
 * new, cleared task. It then returns null, so OkHttp stops retrying and hands the 401 back to the
 * caller.
 */
package com.beldaren.remonlineowner.model.sources.remote

import android.content.Context
import android.content.Intent
import com.beldaren.remonlineowner.model.sources.local.SettingsDataSource
import com.beldaren.remonlineowner.model.sources.remote.entities.request.RefreshTokenRequest
import com.beldaren.remonlineowner.ui.login.LoginActivity
import javax.inject.Inject
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import timber.log.Timber

class RemAuthenticator @Inject constructor(
        private val settingsDataSource: SettingsDataSource,
        private val remTokenService: RemTokenService,
        private val context: Context
) : Authenticator {

    // One refresh at a time: a request that failed with a token another thread has since replaced
    // is retried with the new one, as the server takes each refresh token once.
    override fun authenticate(route: Route?, response: Response): Request? = synchronized(this) {
        val accessToken = settingsDataSource.getAccessToken()
        // A request with no Authorization header skips this check and goes straight to a refresh.
        // If the header was "Bearer A" but storage now holds B, the request is retried with B and
        // no refresh is made.
        response.request.header("Authorization")?.let {
            if (it != "Bearer $accessToken") return response.request.newBuilder().header("Authorization", "Bearer $accessToken").build()
        }
        val refreshTokenRequest = RefreshTokenRequest(settingsDataSource.getRefreshToken())
        try {
            // execute() runs synchronously on the calling OkHttp thread, so the lock stays held
            // until the new pair is stored.
            val tokenResponse = this.remTokenService.refreshToken(refreshTokenRequest).execute()
            Timber.e("Refresh token headers: " + tokenResponse.headers())
            val refreshData = tokenResponse.body()
            // A non-2xx status, a missing body, or an empty access or refresh token all count as a
            // lost session. Passing these null checks lets both tokens be used as non-null values
            // below.
            if (!tokenResponse.isSuccessful || refreshData == null || refreshData.accessToken.isNullOrEmpty() || refreshData.refreshToken.isNullOrEmpty()) {
                context.startActivity(Intent(context, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                return null
            }
            Timber.e("refresh Data: " +
                    tokenResponse.code() + " \n --- " +
                    tokenResponse.errorBody() + " \n --- " +
                    tokenResponse.message() + " \n}")
            this.settingsDataSource.setTokensPair(refreshData.accessToken, refreshData.refreshToken)
            // Removing the header before adding it leaves exactly one Authorization header,
            // carrying the new token.
            return response.request.newBuilder().removeHeader("Authorization").
                    addHeader("Authorization", "Bearer " + refreshData.accessToken).build()
        } catch (ex: Exception) {
            context.startActivity(Intent(context, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            return null
        }

    }

    companion object {
        val UNAUTHORIZED_CODE = -1
    }
}
