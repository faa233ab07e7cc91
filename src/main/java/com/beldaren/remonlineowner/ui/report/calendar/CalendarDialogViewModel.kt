/*
 * Thin view model over FilterUseCase for the calendar dialog: date ranges are read and written
 * straight through the use case, while filterDate is a separate LiveData that updateFilterData
 * posts to from an IO coroutine.
 */
package com.beldaren.remonlineowner.ui.report.calendar

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beldaren.remonlineowner.model.usecaes.FilterUseCase
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class CalendarDialogViewModel @Inject constructor(
    private val filterUseCase: FilterUseCase
) : ViewModel() {

    val filterDate = MutableLiveData<DateInfo>()

    fun setDateRange(dateInfo: DateInfo) {
        filterUseCase.setDateRange(dateInfo)
    }

    fun getCurrentRange() = filterUseCase.getFilterDateInfo()

    fun updateFilterData(dateInfo: DateInfo): Job = viewModelScope.launch(Dispatchers.IO) {
            filterDate.postValue(dateInfo)
        }

    /**
     * Falls back to "Monday" when the config, its company or its weekStart is null.
     */
    fun getWeekStart() = filterUseCase.getConfig()?.company?.weekStart ?: "Monday"
}
