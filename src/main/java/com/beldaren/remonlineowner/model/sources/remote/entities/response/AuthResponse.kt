/*
 * Token pair from sign-in and refresh; either may be null.
 */
package com.beldaren.remonlineowner.model.sources.remote.entities.response

data class AuthResponse(val accessToken: String?, val refreshToken: String?)
