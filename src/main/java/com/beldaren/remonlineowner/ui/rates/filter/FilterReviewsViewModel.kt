/*
 * Gives the reviews filter screen its stored filter and the branch list. It forwards the branch
 * choice, the active flag and the apply or discard step to FilterUseCase, which holds the state.
 */
package com.beldaren.remonlineowner.ui.rates.filter

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.beldaren.remonlineowner.model.sources.local.entities.ReviewsFilterEntity
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase
import javax.inject.Inject

class FilterReviewsViewModel @Inject constructor(
    private val filterUseCase: FilterUseCase
) : ViewModel() {

    /** Fetching it makes the reviews filter the one that the shared selection edits. */
    val reviewsFilterLiveData: LiveData<ReviewsFilterEntity> = filterUseCase.reviewsFilterLiveData

    val branches get() = filterUseCase.getBranches()

    fun setBranches(branches: ArrayList<Int>) = filterUseCase.setBufferedLocations(branches)
    fun setFilterActive(active: Boolean) = filterUseCase.setReviewsFilterActive(active)
    fun applyChanges() = filterUseCase.applyChanges()
    fun discardChanges() = filterUseCase.discardChanges()
}
