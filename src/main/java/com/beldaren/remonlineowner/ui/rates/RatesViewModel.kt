/*
 * Backs the reviews screen by loading filtered reviews through ReviewsUseCase and publishing the
 * result and a loading flag as LiveData. Date range, star range and page changes go to
 * FilterUseCase, which also supplies the filter and filter-active state. Loaded pages are merged
 * into one set, so callers must clear it before starting a new list. It also serves as the
 * adapter's NextLoader, turning page requests into filter page updates.
 */
package com.beldaren.remonlineowner.ui.rates

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldaren.remonlineowner.enums.TimeFormat
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.entities.ReviewsFilterEntity
import com.beldaren.remonlineowner.model.sources.remote.entities.request.ReviewsRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReviewsResponse
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase
import com.beldaren.remonlineowner.model.usecaes.ReviewsUseCase
import com.beldaren.remonlineowner.ui.report.calendar.DateInfo
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber
import javax.inject.Inject

class RatesViewModel @Inject constructor(
    internal val reviewsUseCase: ReviewsUseCase,
    private val filterUseCase: FilterUseCase,
    private val repository: IRepository
) : ViewModel(), RatesAdapter.NextLoader {

    val reviewsLiveData = MutableLiveData<ApiResponse<ReviewsResponse>>()

    /**
     * Posts true, waits for the use case, then posts the response before false, so observers see
     * the data before loading ends; the returned Job lets callers cancel or wait.
     */
    fun loadReviews(request: ReviewsRequest): Job {
        return viewModelScope.launch {
            Timber.d("Prepare Loading new reviews $request")
            Timber.d("Loading new reviews")
            mutableLoading.postValue(true)
            val data = reviewsUseCase.getReviewsFiltered(request)
            reviewsLiveData.postValue(data)
            mutableLoading.postValue(false)
        }
    }

    val filterLiveData: LiveData<ReviewsFilterEntity> =
        filterUseCase.reviewsFilterLiveData
    /**
     * This flag is false before any load; it is set only through postValue in loadReviews.
     */
    private val mutableLoading = MutableLiveData(false)
    val loadingLiveData: LiveData<Boolean> = mutableLoading
    val filterActiveLiveData: LiveData<Boolean>
        get() = filterUseCase.reviewsFilterActiveLiveData

    var dateRange: DateInfo
        get() = filterUseCase.getFilterDateInfo()
        set(value) {
            filterUseCase.setDateRange(value)
        }

    /**
     * Reviews gathered from all loaded pages, without duplicates, in load order
     */
    private val savedReviewData = mutableSetOf<ReviewsResponse.Data>()
    /**
     * Assigning appends rather than replaces: a page with two items already held adds only the new
     * ones, judged by Data equality.
     */
    var reviewData: List<ReviewsResponse.Data>
        get() = savedReviewData.toList()
        set(value) {
            savedReviewData.addAll(value)
        }

    /**
     * This empties the set so a fresh load does not mix with earlier pages.
     */
    fun clearReviewData() {
        savedReviewData.clear()
    }

    fun setStarsRange(fromStars: Int, toStars: Int) {
        filterUseCase.setMarksRange(fromStars, toStars)
    }

    /**
     * This only stores the page in the filter and does not itself start a load.
     */
    override fun markNextPage(currentPage: Int) {
        Timber.d("Marking page: $currentPage")
        filterUseCase.setPage(currentPage)
    }

    fun getDateFormat(): String? {
        return repository.getConfig()?.company?.dateFormat
    }

    /**
     * A missing config or time format is still passed to findByValue as null, which picks the
     * pattern.
     */
    fun getTimeFormat(): String {
        return repository.getConfig()?.company?.timeFormat.run {
            TimeFormat.findByValue(this).pattern
        }
    }
}
