package com.beldaren.remonlineowner.model.sources.remote.entities.response

/**
 * One page of reviews, newest first; [count] is the number of reviews over all pages.
 */
data class ReviewsResponse(val page: Int, val count: Int, val data: List<Data>) {
    /**
     * [createdAt] in ISO form, UTC; [mark] on the company's RankType scale.
     */
    data class Data(
        val id: Int,
        val createdAt: String?,
        val clientName: String?,
        val mark: Int?,
        val comment: String?,
        val branchName: String?
    )
}
