/*
 * Retrofit description of the owner API: each suspend function maps to one GET or POST path,
 * resolved against the client's base URL, and returns the raw Response so the caller checks the
 * status and body itself. The three sign-in and refresh calls answer with an AuthResponse token
 * pair and the four device and two-factor POSTs with Response<Unit>. The reviews and report GETs
 * take their filters as query strings.
 */
package com.beldaren.remonlineowner.model.sources.remote

import com.beldaren.remonlineowner.model.sources.remote.entities.request.AuthRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.request.FCMRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.request.OtpAuthRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.request.OtpRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.request.RefreshTokenRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.response.AuthResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.CashBoxResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.CheckVersionResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config
import com.beldaren.remonlineowner.model.sources.remote.entities.response.EmployeesListResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.LatestLoginsListResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReportsResponse
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReviewsResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The owner API. Paths holding "/login" go without the bearer token (RemAuthInterceptor).
 */
interface RemOnlineService {

    @POST("auth/login")
    suspend fun doLogin(@Body request: AuthRequest): Response<AuthResponse>

    /**
     * The body is only the QR uuid, and the path holds /login, so this call also goes without the
     * bearer token.
     */
    @POST("auth/login/qr")
    suspend fun doQRLogin(@Body request: OtpAuthRequest): Response<AuthResponse>

    /**
     * The body carries only the refresh token; RemTokenService posts to the same path as a
     * blocking Call.
     */
    @POST("auth/refresh")
    suspend fun refreshToken(@Body request: RefreshTokenRequest): Response<AuthResponse>

    @GET("config")
    suspend fun getConfigs(): Response<Config>

    @GET("version")
    suspend fun checkVersion(): Response<CheckVersionResponse>

    @GET("employees")
    suspend fun getEmployees(): Response<EmployeesListResponse>

    /**
     * Sign-ins are matched to employees by employeeId and are not nested inside the employees
     * list.
     */
    @GET("employees/entrances")
    suspend fun getLogins(): Response<LatestLoginsListResponse>

    /**
     * The body is a bare JSON array and is not wrapped in a data field like the employee lists.
     */
    @GET("cashboxes")
    suspend fun getCashBoxes(): Response<List<CashBoxResponse>>

    /**
     * [start] and [end] in ISO form; [branches] like "[1, 2]"; [page] from 1.
     */
    @GET("reviews")
    suspend fun getReviews(
        @Query("start") start: String,
        @Query("end") end: String,
        @Query("branches") branches: String,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int
    ): Response<ReviewsResponse>

    /**
     * A null list asks for every branch or order type.
     */
    @GET("reports/daily")
    suspend fun getDailyReportFiltered(
        @Query("branches") branches: String?,
        @Query("start") start: String,
        @Query("end") end: String,
        @Query("order_types") orderTypes: String?
    ): Response<ReportsResponse>

    /**
     * Response<Unit> leaves only the status code to tell whether the server took the token.
     */
    @POST("devices/register")
    suspend fun registerFCM(@Body request: FCMRequest): Response<Unit>

    @POST("devices/unregister")
    suspend fun unregisterFCM(@Body request: FCMRequest): Response<Unit>

    @POST("two-factor/update")
    suspend fun updateTwoFactorLogin(@Body request: OtpRequest): Response<Unit>

    /**
     * Sends the same OtpRequest body as the update call; only the path differs.
     */
    @POST("two-factor/confirm")
    suspend fun confirmTwoFactorLogin(@Body request: OtpRequest): Response<Unit>
}
