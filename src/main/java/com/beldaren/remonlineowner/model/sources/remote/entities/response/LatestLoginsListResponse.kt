package com.beldaren.remonlineowner.model.sources.remote.entities.response

/**
 * The latest sign-in of each employee; [createdAt] in ISO form, UTC.
 */
data class LatestLoginsListResponse(val data: List<Login>) {
    data class Login(val employeeId: Int, val createdAt: String?, val ip: String?)
}
