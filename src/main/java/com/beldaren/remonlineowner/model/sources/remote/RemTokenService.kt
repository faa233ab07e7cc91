package com.beldaren.remonlineowner.model.sources.remote

import com.beldaren.remonlineowner.model.sources.remote.entities.request.RefreshTokenRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.response.AuthResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Token refresh for RemAuthenticator: a blocking call on a client of its own, so a refused
 * refresh can't start another one.
 */
interface RemTokenService {
    @POST("auth/refresh")
    fun refreshToken(@Body request: RefreshTokenRequest): Call<AuthResponse>
}
