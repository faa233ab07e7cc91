/*
 * Implements IRemoteDataSource as a thin layer over RemOnlineService. Each method builds the
 * request body or query values that the service expects. Most methods return the Retrofit Response
 * unchanged, so callers check the status and body themselves. The two-factor methods reduce the
 * response to a Boolean, and the FCM methods only log the outcome. The review and report filters
 * are flattened into bracketed, comma-separated id strings before they are sent.
 */
package com.beldaren.remonlineowner.model.sources.remote

import com.beldaren.remonlineowner.model.sources.local.SettingsDataSource
import com.beldaren.remonlineowner.model.sources.remote.entities.request.AuthRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.request.FCMRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.request.OtpAuthRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.request.OtpRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.request.RefreshTokenRequest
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
import javax.inject.Inject
import retrofit2.Response
import timber.log.Timber

class RemoteDataSource @Inject constructor(
    private val remonlineService: RemOnlineService,
    private val settingsDataSource: SettingsDataSource
) : IRemoteDataSource {

    override suspend fun doLogin(user: String, password: String): Response<AuthResponse> {
        // The pipes around the user name make stray leading or trailing spaces visible in the log.
        Timber.d("Creds: |$user|")
        return remonlineService.doLogin(AuthRequest(user, password))
    }

    override suspend fun doQRLogin(uuid: String): Response<AuthResponse> {
        return remonlineService.doQRLogin(OtpAuthRequest(uuid))
    }

    /**
     * The request is built from refreshToken alone.
     */
    override suspend fun refreshTokens(accessToken: String, refreshToken: String): Response<AuthResponse> =
        remonlineService.refreshToken(RefreshTokenRequest(refreshToken))

    override suspend fun getLogins(): Response<LatestLoginsListResponse> {
        return remonlineService.getLogins()
    }

    override suspend fun getEmployees(): Response<EmployeesListResponse> = remonlineService.getEmployees()

    override suspend fun checkVersion(): Response<CheckVersionResponse> = remonlineService.checkVersion()

    /**
     * A failed registration is only logged. An exception thrown by the service call is not caught
     * here and reaches the caller, unlike in unregiterFCM.
     */
    override suspend fun regiterFCM(token: String) {
        Timber.d("FCM register token: $token")

        val request = FCMRequest(token)

        val resp = remonlineService.registerFCM(request)
        if (resp.isSuccessful) Timber.d("FCM register response: ")
        else Timber.d("FCM register response: not success ")
    }

    override suspend fun unregiterFCM(token: String) {
        // Every Exception, including a network failure, is caught and logged, so unregistering
        // does not throw one to the caller.
        try {
            val request = FCMRequest(token)

            val resp = remonlineService.unregisterFCM(request)
            if (resp.isSuccessful) Timber.d("FCM unregister response: ")
            else Timber.d("FCM unregister response: not success ")
        } catch (ex: Exception) {
            Timber.e("Exception: $ex")
        }

    }

    /**
     * Returns true for any 2xx response and false otherwise. The response body is not read.
     */
    override suspend fun updateTwoFactor(otp: String, accepted: Boolean, enabled: Boolean): Boolean {
        val request = OtpRequest(accepted = accepted, enabled = enabled, otp = otp)

        val resp = remonlineService.updateTwoFactorLogin(request)
        if (resp.isSuccessful) {
            Timber.d("FCM update response: ${resp.message()}")
            return true
        } else {
            Timber.e("Fail:otp upfate")
            return false
        }
    }

    override suspend fun confirmTwoFactor(otp: String, accepted: Boolean, enabled: Boolean): Boolean {
        // Unlike updateTwoFactor, enabled is not passed in, so OtpRequest falls back to its own
        // default for that field.
        val request = OtpRequest(accepted = accepted, otp = otp)

        val resp = remonlineService.confirmTwoFactorLogin(request)
        if (resp.isSuccessful) {
            Timber.d("FCM confirm response: ${resp.message()}")
            return true
        } else {
            Timber.e("Fail: otp confirm")
            return false
        }
    }

    override suspend fun getConfigs(): Response<Config> {
        return remonlineService.getConfigs()
    }

    override suspend fun getCashBoxes(): Response<List<CashBoxResponse>> {
        Timber.d("Getting cashboxes ...")

        return remonlineService.getCashBoxes()
    }

    override suspend fun getReviews(filter: ReviewsRequest): Response<ReviewsResponse> {
        Timber.d("Getting reviews ...")
        // Unlike the report filter, an empty branch list is still sent, as "[]". The default ", "
        // separator stays in the string.
        val branches = filter.branches.joinToString(transform = { it.toString() })
        return remonlineService.getReviews(
            start = filter.start,
            end = filter.end,
            branches = "[${branches}]",
            page = filter.page, pageSize = filter.pageSize
        )
    }

    override suspend fun getDailyReportFiltered(filter: ReportsRequest): Response<ReportsResponse> {
        Timber.d("Getting filtered report ...")

        // An empty filter is passed as null rather than "[]", unlike getReviews. Otherwise ids
        // 3 and 5 become "[3, 5]".
        val branches = if (filter.branches.isEmpty()) null
        else "[${filter.branches.joinToString(transform = { it.toString() })}]"

        // Order types use the same encoding as branches, and an empty list becomes null rather
        // than an empty bracket pair.
        val orderTypes = if (filter.orderTypes.isEmpty()) null
        else "[${filter.orderTypes.joinToString(transform = { it.toString() })}]"

        // These arguments are positional (branches, start, end, orderTypes), so their order must
        // match the service signature.
        return remonlineService.getDailyReportFiltered(branches, filter.start, filter.end, orderTypes)
    }

}
