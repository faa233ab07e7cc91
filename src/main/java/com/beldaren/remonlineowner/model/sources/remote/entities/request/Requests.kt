package com.beldaren.remonlineowner.model.sources.remote.entities.request

data class AuthRequest(val login: String, val password: String)

/**
 * Sign-in by the uuid that the web account's QR code holds.
 */
data class OtpAuthRequest(val uuid: String)

data class RefreshTokenRequest(val refreshToken: String)

/**
 * The device's push token.
 */
data class FCMRequest(val token: String)

/**
 * The answer to a two-factor push: [enabled] only when the push asked to switch two-factor sign-in
 * on or off.
 */
data class OtpRequest(val accepted: Boolean, val enabled: Boolean? = null, val otp: String)

/**
 * Report query; empty lists mean every branch or order type.
 */
data class ReportsRequest(
    val branches: List<Int>,
    val start: String,
    val end: String,
    val orderTypes: List<Int>
)

data class ReviewsRequest(
    val markFrom: Int,
    val markTo: Int,
    val start: String,
    val end: String,
    val branches: List<Int>,
    val page: Int,
    val pageSize: Int
)
