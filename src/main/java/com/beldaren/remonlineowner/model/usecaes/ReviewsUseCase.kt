/*
 * Passes a filled ReviewsRequest to the repository and returns the ApiResponse as it comes; no
 * paging or filtering is done here.
 */
package com.beldaren.remonlineowner.model.usecaes

import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.remote.entities.request.ReviewsRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReviewsResponse
import javax.inject.Inject

class ReviewsUseCase @Inject constructor(private val repository: IRepository) {

    suspend fun getReviewsFiltered(request: ReviewsRequest): ApiResponse<ReviewsResponse> =
        repository.getReviews(request)
}
