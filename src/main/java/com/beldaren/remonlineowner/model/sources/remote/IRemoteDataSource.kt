/*
 * Declares the suspending remote calls: sign-in by password or QR uuid, token refresh, config,
 * version check, employees and their latest sign-ins, cash boxes, reviews, the daily report,
 * push-token registration and the two-factor answers. Ten of the fourteen return the Retrofit
 * Response, so the caller reads status and body itself; the two push-token calls return nothing
 * and the two two-factor calls return a Boolean.
 */
package com.beldaren.remonlineowner.model.sources.remote

import com.beldaren.remonlineowner.model.sources.remote.entities.request.ReportsRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.request.ReviewsRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.response.AuthResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.CashBoxResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.CheckVersionResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config
import com.beldaren.remonlineowner.model.sources.remote.entities.response.EmployeesListResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.LatestLoginsListResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReportsResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReviewsResponse
import retrofit2.Response

interface IRemoteDataSource {
    suspend fun doLogin(user: String, password: String): Response<AuthResponse>
    suspend fun doQRLogin(uuid: String): Response<AuthResponse>
    /**
     * Takes both current tokens, while RefreshTokenRequest holds only the refresh token.
     */
    suspend fun refreshTokens(accessToken: String, refreshToken: String): Response<AuthResponse>
    suspend fun getLogins(): Response<LatestLoginsListResponse>
    suspend fun getEmployees(): Response<EmployeesListResponse>
    suspend fun checkVersion(): Response<CheckVersionResponse>
    suspend fun regiterFCM(token: String)
    suspend fun unregiterFCM(token: String)
    suspend fun updateTwoFactor(otp: String, accepted: Boolean, enabled: Boolean): Boolean
    suspend fun confirmTwoFactor(otp: String, accepted: Boolean, enabled: Boolean): Boolean
    suspend fun getConfigs(): Response<Config>
    suspend fun getCashBoxes(): Response<List<CashBoxResponse>>
    /**
     * Takes the whole request, marks and page included, so turning it into query values is the
     * implementation's job.
     */
    suspend fun getReviews(filter: ReviewsRequest): Response<ReviewsResponse>
    suspend fun getDailyReportFiltered(filter: ReportsRequest): Response<ReportsResponse>
}
