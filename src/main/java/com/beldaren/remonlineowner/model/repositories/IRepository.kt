package com.beldaren.remonlineowner.model.repositories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.sources.local.entities.EmployeeEntity
import com.beldaren.remonlineowner.model.sources.remote.entities.CashBoxStore
import com.beldaren.remonlineowner.model.sources.remote.entities.request.ReportsRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.request.ReviewsRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.response.AuthResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.CheckVersionResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config
import com.beldaren.remonlineowner.model.sources.remote.entities.response.LatestLoginsListResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReportsResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReviewsResponse

/**
 * The app's data: the session, the company config and what each tab shows.
 */
interface IRepository {

    /** The config of the signed-in company; null until it has been loaded. */
    fun getConfig(): Config?

    /**
     * Sign-in by login and password, by a scanned QR uuid, or with what the fingerprint prompt
     * decrypted. A Success has stored the tokens, loaded the config and registered the device
     * token.
     */
    suspend fun signIn(login: String, password: String): ApiResponse<AuthResponse>
    suspend fun signInByQR(uuid: String): ApiResponse<AuthResponse>
    suspend fun signInRestored(): ApiResponse<AuthResponse>

    /** Rotates the stored token pair and reloads the config; false when the server refuses. */
    suspend fun refreshToken(): Boolean

    suspend fun checkVersion(): ApiResponse<CheckVersionResponse>
    fun checkUpdateOffered(): Boolean
    fun setUpdateOffered()
    fun checkForceUpdate(): Boolean
    fun setForceUpdate()

    /** Emits true when a two-factor answer could not reach the server. */
    fun getPushListener(): LiveData<Boolean>
    /** Emits true once the session has ended. */
    fun getAuthListener(): LiveData<Boolean>
    suspend fun confirmTwoFactorLogin(accepted: Boolean)
    suspend fun updateTwoFactorLogin(accepted: Boolean, enabled: Boolean)
    /** Answers the pending two-factor push by the kind of request it holds. */
    suspend fun answerPush(accepted: Boolean)

    suspend fun loadReportFiltered(
        data: MutableLiveData<ApiResponse<ReportsResponse>>,
        loading: MutableLiveData<Boolean>,
        request: ReportsRequest
    )

    val cashBoxes: LiveData<ApiResponse<CashBoxStore>>
    val cashBoxesLoadingStatus: LiveData<Boolean>
    suspend fun loadCashBoxes()

    suspend fun getReviews(request: ReviewsRequest): ApiResponse<ReviewsResponse>

    /** The stored list, kept for offline use. */
    val employees: LiveData<List<EmployeeEntity>>
    val employeesResult: LiveData<ApiResponse<LatestLoginsListResponse>>
    val loadingEmployeesStatus: LiveData<Boolean>
    suspend fun loadEmployees()

    /** true while logging out, then false once the session, filters and cached data are gone. */
    val loadingLogoutStatus: LiveData<Boolean>
    suspend fun logout()
}
