/*
 * Implements the app's data access over the remote API, the settings store, the filter repository
 * and the employees table. Every sign-in path ends in startSession, which stores the token pair,
 * loads the config (and with it the filters' branch and order type ids) and registers the device
 * token; logout clears each of these. config is the only in-memory session state: null until
 * loadConfig succeeds and again after logout. Each load posts its result to a LiveData field or
 * returns an ApiResponse, with a loading flag set true before and false after.
 */
package com.beldaren.remonlineowner.model.repositories

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.extentions.toDateTimeNull
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.common.Failure
import com.beldaren.remonlineowner.model.common.Success
import com.beldaren.remonlineowner.model.sources.local.EmployeesDao
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource
import com.beldaren.remonlineowner.model.sources.local.entities.EmployeeEntity
import com.beldaren.remonlineowner.model.sources.remote.IRemoteDataSource
import com.beldaren.remonlineowner.model.sources.remote.entities.CashBoxStore
import com.beldaren.remonlineowner.model.sources.remote.entities.request.ReportsRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.request.ReviewsRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.response.AuthResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.CashBoxResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config
import com.beldaren.remonlineowner.model.sources.remote.entities.response.LatestLoginsListResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReportsResponse
import com.beldaren.remonlineowner.model.utils.handleApi
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Calls run off the main thread, so LiveData is set with postValue.
 */
class Repository @Inject constructor(
    private val remoteDataSource: IRemoteDataSource,
    private val settingsDataSource: ISettingsDataSource,
    private val filterRepository: IFilterRepository,
    private val employeesDao: EmployeesDao
) : IRepository {

    /**
     * Read by getConfig and toStore; written only by loadConfig and logout.
     */
    private var config: Config? = null
    private val pushListener = MutableLiveData<Boolean>()
    private val authListener = MutableLiveData<Boolean>()

    override val cashBoxes = MutableLiveData<ApiResponse<CashBoxStore>>()
    override val cashBoxesLoadingStatus = MutableLiveData(false)
    /**
     * Room's LiveData follows the table, so replaceAll in loadEmployees and deleteAll in logout
     * reach observers without a post.
     */
    override val employees: LiveData<List<EmployeeEntity>> = employeesDao.getAll()
    override val employeesResult = MutableLiveData<ApiResponse<LatestLoginsListResponse>>()
    override val loadingEmployeesStatus = MutableLiveData(false)
    /**
     * Starts with no value; startSession posts null to it, so the false left by an earlier logout
     * is not seen again by later observers.
     */
    override val loadingLogoutStatus = MutableLiveData<Boolean>()

    override fun getConfig() = config

    //region Session
    override suspend fun signIn(login: String, password: String): ApiResponse<AuthResponse> {
        // The login and password are kept for signInRestored only after the whole session start
        // succeeded, config included.
        val result = startSession(handleApi({ remoteDataSource.doLogin(login, password) }))
        if (result is Success) settingsDataSource.setTempLoginPass(login, password)
        return result
    }

    override suspend fun signInByQR(uuid: String) =
        startSession(handleApi({ remoteDataSource.doQRLogin(uuid) }))

    /**
     * After the fingerprint prompt: the stored pair while the server still takes it, else the
     * stored login and password.
     */
    override suspend fun signInRestored(): ApiResponse<AuthResponse> {
        // The stored refresh token is tried first. refreshToken has already stored the new pair
        // and loaded the config, and startSession then stores the same pair again, reloads the
        // config and registers the device.
        if (refreshToken()) {
            return startSession(
                Success(AuthResponse(settingsDataSource.getAccessToken(), settingsDataSource.getRefreshToken()))
            )
        }
        // With no stored login, the user is asked to sign in again instead of sending an empty
        // login.
        val (login, password) = settingsDataSource.getTempLoginPass()
        return if (login.isEmpty()) Failure("", stringId = R.string.label_sign_in_again)
        else signIn(login, password)
    }

    private suspend fun startSession(result: ApiResponse<AuthResponse>): ApiResponse<AuthResponse> {
        if (result !is Success) return result
        val access = result.data.accessToken
        val refresh = result.data.refreshToken
        // A Success missing either token becomes a common error before anything is stored.
        if (access.isNullOrEmpty() || refresh.isNullOrEmpty()) return Failure("", stringId = R.string.notify_error_common)
        settingsDataSource.setTokensPair(access, refresh)
        val configResult = loadConfig()
        // The tokens stay stored when the config fails; the caller gets the config Failure.
        if (configResult is Failure) return configResult
        val deviceToken = settingsDataSource.getDeviceToken()
        if (deviceToken.isNotEmpty()) {
            // A failed device registration is only logged; the sign-in still returns Success.
            try {
                remoteDataSource.regiterFCM(deviceToken)
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
        // false tells auth observers that a session is live.
        authListener.postValue(false)
        loadingLogoutStatus.postValue(null)
        return result
    }

    override suspend fun refreshToken(): Boolean {
        val refresh = settingsDataSource.getRefreshToken()
        // With no refresh token there is no call and the answer is false; otherwise both current
        // tokens are sent.
        if (refresh.isEmpty()) return false
        val result = handleApi({ remoteDataSource.refreshTokens(settingsDataSource.getAccessToken(), refresh) })
        if (result !is Success) return false
        val access = result.data.accessToken
        val newRefresh = result.data.refreshToken
        if (access.isNullOrEmpty() || newRefresh.isNullOrEmpty()) return false
        settingsDataSource.setTokensPair(access, newRefresh)
        // The new pair stays stored even when this config load fails and false is returned.
        return loadConfig() is Success
    }

    /**
     * Also tells the filters which branches and order types there are now.
     */
    private suspend fun loadConfig(): ApiResponse<Config> {
        val result = handleApi({ remoteDataSource.getConfigs() })
        if (result is Success) {
            config = result.data
            // A missing branch or order type list becomes an empty id list, so the filters are
            // told there are none.
            filterRepository.updateBranches(ArrayList(result.data.company.branches.orEmpty().map { it.id }))
            filterRepository.updateOrderTypes(ArrayList(result.data.company.orderTypes.orEmpty().map { it.id }))
        }
        return result
    }

    override suspend fun logout() {
        loadingLogoutStatus.postValue(true)
        val deviceToken = settingsDataSource.getDeviceToken()
        if (deviceToken.isNotEmpty()) remoteDataSource.unregiterFCM(deviceToken)
        // Settings go first, then filter state, the config, the cash box list and the employee
        // table; authListener hears true only after all of them.
        settingsDataSource.clearAll()
        filterRepository.resetData()
        config = null
        cashBoxes.postValue(null)
        employeesDao.deleteAll()
        authListener.postValue(true)
        loadingLogoutStatus.postValue(false)
    }

    override fun getAuthListener(): LiveData<Boolean> = authListener
    //endregion

    //region Version
    override suspend fun checkVersion() = handleApi({ remoteDataSource.checkVersion() })
    override fun checkUpdateOffered() = settingsDataSource.checkUpdateOffered()
    override fun setUpdateOffered() = settingsDataSource.setUpdateOffered()
    override fun checkForceUpdate() = settingsDataSource.checkForceUpdate()
    override fun setForceUpdate() = settingsDataSource.setForceUpdate()
    //endregion

    //region Two-factor push
    override fun getPushListener(): LiveData<Boolean> = pushListener

    override suspend fun confirmTwoFactorLogin(accepted: Boolean) = sendAnswer {
        remoteDataSource.confirmTwoFactor(settingsDataSource.getOldOTP(), accepted, false)
    }

    override suspend fun updateTwoFactorLogin(accepted: Boolean, enabled: Boolean) = sendAnswer {
        remoteDataSource.updateTwoFactor(settingsDataSource.getOldOTP(), accepted, enabled)
    }

    /**
     * A push kind that matches none of the three constants is ignored.
     */
    override suspend fun answerPush(accepted: Boolean) {
        when (settingsDataSource.checkPush()) {
            ISettingsDataSource.PUSH_CONFIRM_ENTRANCE -> confirmTwoFactorLogin(accepted)
            ISettingsDataSource.PUSH_CONFIRM_ENABLE -> updateTwoFactorLogin(accepted, true)
            ISettingsDataSource.PUSH_CONFIRM_DISABLE -> updateTwoFactorLogin(accepted, false)
        }
    }

    /**
     * The push listener hears true when the answer did not reach the server; then null, so that
     * screens opened later don't hear it again.
     */
    private suspend fun sendAnswer(call: suspend () -> Boolean) {
        // A thrown exception counts like a false return: the answer did not reach the server.
        val reached = try {
            call()
        } catch (e: Exception) {
            Timber.e(e)
            false
        }
        // Setting value on the main thread delivers true to current observers before null replaces
        // it. Two postValue calls in a row can merge, so only null would arrive.
        withContext(Dispatchers.Main) {
            pushListener.value = !reached
            pushListener.value = null
        }
    }
    //endregion

    override suspend fun loadReportFiltered(
        data: MutableLiveData<ApiResponse<ReportsResponse>>,
        loading: MutableLiveData<Boolean>,
        request: ReportsRequest
    ) {
        // The caller owns both LiveData objects, so each screen keeps its own report and loading
        // flag.
        loading.postValue(true)
        data.postValue(handleApi({ remoteDataSource.getDailyReportFiltered(request) }))
        loading.postValue(false)
    }

    override suspend fun getReviews(request: ReviewsRequest) =
        handleApi({ remoteDataSource.getReviews(request) })

    //region Cash boxes
    override suspend fun loadCashBoxes() {
        cashBoxesLoadingStatus.postValue(true)
        when (val result = handleApi({ remoteDataSource.getCashBoxes() })) {
            is Success -> {
                // The filters learn the current cash box ids before the grouped list is posted.
                filterRepository.updateCashBoxes(ArrayList(result.data.map { it.id }))
                cashBoxes.postValue(Success(toStore(result.data)))
            }
            is Failure -> cashBoxes.postValue(result)
        }
        cashBoxesLoadingStatus.postValue(false)
    }

    /**
     * Groups the boxes by branch, named from the config, in the order they come; boxes of no
     * branch are the company's.
     */
    private fun toStore(boxes: List<CashBoxResponse>): CashBoxStore {
        val company = config?.company
        // Example: boxes with branchId 3, 5, 3 and null give branch 3 with two boxes, then branch
        // 5 with one, in first-seen order, and a global group of one. A branch id the config lacks
        // gets a null name.
        val branches = boxes.filter { it.branchId != null }.groupBy { it.branchId }
            .map { (id, branchBoxes) ->
                CashBoxStore.CashBoxBranch(company?.branches?.find { it.id == id }?.name, branchBoxes)
            }
        // When every box has a branch, the store's global group is null.
        val global = boxes.filter { it.branchId == null }
        return CashBoxStore(
            branches,
            if (global.isEmpty()) null else CashBoxStore.GlobalCashBox(global),
            company?.currencySymbol
        )
    }
    //endregion

    /**
     * Joins each employee with the latest sign-in and keeps the list; the stored list stays when
     * either call fails.
     */
    override suspend fun loadEmployees() {
        loadingEmployeesStatus.postValue(true)
        // Both calls run, one after the other, even when the first fails.
        val employeesList = handleApi({ remoteDataSource.getEmployees() })
        val logins = handleApi({ remoteDataSource.getLogins() })
        if (employeesList is Success && logins is Success) {
            // associateBy keeps the last login listed for each employee; an employee with none
            // gets a null lastLogin and ip.
            val latest = logins.data.data.associateBy { it.employeeId }
            // replaceAll deletes and inserts in one transaction, so observers never see the table
            // emptied between the two steps.
            employeesDao.replaceAll(employeesList.data.data.map {
                EmployeeEntity(
                    it.id,
                    it.firstName.orEmpty(),
                    it.lastName.orEmpty(),
                    it.role,
                    it.phones.orEmpty().joinToString(","),
                    latest[it.id]?.createdAt.toDateTimeNull(),
                    latest[it.id]?.ip
                )
            })
        }
        // An employee Failure is reported first. Otherwise the logins result is posted, which is a
        // Success only when both calls succeeded.
        employeesResult.postValue(if (employeesList is Failure) employeesList else logins)
        loadingEmployeesStatus.postValue(false)
    }
}
