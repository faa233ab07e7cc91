/*
 * Screen for editing the report filter's two selections, locations and order types, each picked in
 * FilterParameterActivity through its own result contract. The first emission of the view model's
 * filter LiveData sets the snapshot lists, and the working lists start from each emission. Each
 * pick or reset replaces a working list, compares it with its snapshot to set a change flag,
 * pushes it to the view model, and refreshes the hint text and reset button. Done sets the active
 * flag and, only if something changed, applies the changes with RESULT_OK. Back with changes asks
 * before discarding them.
 */
package com.beldaren.remonlineowner.ui.report.filter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.model.sources.local.entities.OrderFilterEntity
import com.beldaren.remonlineowner.ui.BaseActivity
import com.beldaren.remonlineowner.ui.filters.FilterParameterActivity
import timber.log.Timber

class FilterReportActivity : BaseActivity() {
    private var reportfilterViewModel: FilterReportViewModel? = null
    private var changesMadeOrderTypes: Boolean = false
    private var changesMadeLocations: Boolean = false
    /**
     * Snapshots taken from the first observed filter; the change flags compare each pick against
     * these, and a null snapshot makes any pick count as a change.
     */
    private var oldLocations: ArrayList<Int>? = null
    private var oldOrderTypes: ArrayList<Int>? = null
    /**
     * Working selections, overwritten by every pick, reset or observer emission; their sizes
     * decide the hint text, the reset button and the active flag.
     */
    private var locationsToChange = arrayListOf<Int>()
    private var orderTypesToChange = arrayListOf<Int>()

    companion object {
        const val REPORT_FILTER_RESULT = 101
    }

    /**
     * A null result means the pick was cancelled, so the current selection is left as it is.
     */
    private val orderTypesFilterLauncher = registerForActivityResult(FilterOrdersContract()) {
        it?.let { processOrderTypesResult(it) }
    }

    private val locationsFilterLauncher = registerForActivityResult(FilterLocationsContract()) {
        it?.let { processLocationsResult(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter_report)
        setStatusBar()

        // The observer fills the snapshots and working lists; a pick handled before its first
        // emission finds null snapshots and is flagged as changed.
        reportfilterViewModel = ViewModelProvider(this, viewModelFactory)[FilterReportViewModel::class.java]
        reportfilterViewModel?.reportFilterLiveData?.observe(this, FilterObserver())

        findViewById<LinearLayout>(R.id.report_filter_button_location).setOnClickListener {
            locationsFilterLauncher.launch(FilterLocationsContract.FILTER_FOR_REPORT)
            @Suppress("DEPRECATION")
            overridePendingTransition(R.transition.transition_right_left, R.transition.no_animation_transition)
        }

        findViewById<LinearLayout>(R.id.report_filter_button_order_type).setOnClickListener {
            orderTypesFilterLauncher.launch(FilterOrdersContract.FILTER_FOR_REPORT_ORDER_TYPE)
            @Suppress("DEPRECATION")
            overridePendingTransition(R.transition.transition_right_left, R.transition.no_animation_transition)
        }

        findViewById<TextView>(R.id.report_filter_button_done).setOnClickListener {
            saveResults()
            finish()
            @Suppress("DEPRECATION")
            overridePendingTransition(R.transition.no_animation_transition, R.transition.transition_up_down)
        }

        // Reset selects every known branch and order type by id, which the process methods treat
        // as "all". The explicit hide afterwards keeps the button gone even when checkReset showed
        // it, for example when a full list is null and an empty array was applied.
        findViewById<FrameLayout>(R.id.report_filter_reset).setOnClickListener {
            processLocationsResult(reportfilterViewModel?.getBranches()?.map { it.id }?.toIntArray() ?: intArrayOf())
            processOrderTypesResult(reportfilterViewModel?.getAllOrderTypes()?.map { it.id }?.toIntArray() ?: intArrayOf())
            it.visibility = View.GONE

        }
    }

    /**
     * Handles a location pick or reset: recomputes the change flag, stores the list in the view
     * model, then refreshes the hint and the reset button.
     */
    private fun processLocationsResult(result: IntArray) {
        locationsToChange = ArrayList(result.asList())
        Timber.d("1")
        // Order is ignored: when sizes match, both lists are sorted in place and compared by
        // position. A snapshot of [3, 1] against a pick of [1, 3] is unchanged, while [1, 2]
        // against [1, 3] is changed.
        changesMadeLocations = if (oldLocations == null || (locationsToChange.size != oldLocations!!.size)) {
            Timber.d("2")
            Timber.d("3")
            true
        } else {
            Timber.d("4")
            oldLocations!!.sort()
            locationsToChange.sort()
            var changed = false
            for (i in oldLocations!!.indices) {
                Timber.d("5")
                if (oldLocations!![i] != locationsToChange[i]) {
                    Timber.d("6")
                    changed = true
                    break
                }
            }
            changed
        }
        Timber.d("7")
        reportfilterViewModel?.setBranches(locationsToChange)
        // Only the count is compared, not the ids. With 5 known branches, picking 5 shows "all"
        // and picking 2 shows "2". A null branch list falls through to the numeric hint.
        if (reportfilterViewModel?.getBranches() != null && locationsToChange.size == reportfilterViewModel?.getBranches()!!.size) {
            setLocationsHintText(-1)
        } else {
            setLocationsHintText(locationsToChange.size)
        }
        checkReset()
    }

    /**
     * Same steps as processLocationsResult, applied to order types and their own snapshot and
     * flag.
     */
    private fun processOrderTypesResult(result: IntArray) {
        orderTypesToChange = ArrayList(result.asList())
        changesMadeOrderTypes =
                if (oldOrderTypes == null || orderTypesToChange.size != oldOrderTypes!!.size) {
                    true
                } else {
                    oldOrderTypes!!.sort()
                    orderTypesToChange.sort()
                    var changed = false
                    for (i in oldOrderTypes!!.indices) {
                        if (oldOrderTypes!![i] != orderTypesToChange[i]) {
                            changed = true
                            break
                        }
                    }
                    changed
                }
        reportfilterViewModel?.setOrdersTypes(orderTypesToChange)


        // Same count-only rule as for locations; a null list of all order types gives the numeric
        // hint.
        if (reportfilterViewModel != null && reportfilterViewModel?.getAllOrderTypes() != null && orderTypesToChange.size == reportfilterViewModel?.getAllOrderTypes()!!.size) {
            setOrderTypesHintText(-1)
        } else {
            setOrderTypesHintText(orderTypesToChange.size)
        }
        checkReset()
    }

    /**
     * The button is hidden only when both selections match their full counts; if either full list
     * is null, it shows.
     */
    private fun checkReset() {
        if (reportfilterViewModel != null && reportfilterViewModel?.getAllOrderTypes() != null && orderTypesToChange.size == reportfilterViewModel?.getAllOrderTypes()!!.size && reportfilterViewModel?.getBranches() != null &&
            locationsToChange.size == reportfilterViewModel?.getBranches()!!.size) {
            findViewById<FrameLayout>(R.id.report_filter_reset).visibility = View.GONE
        } else {
            findViewById<FrameLayout>(R.id.report_filter_reset).visibility = View.VISIBLE
        }
    }

    /**
     * -1 shows the "all" label and 0 the "not selected" label; any other value is shown as the
     * count itself.
     */
    private fun setLocationsHintText(locations: Int) {
        findViewById<TextView>(R.id.report_filter_location_text).text = when (locations) {
            -1 -> resources.getString(R.string.label_all)
            0 -> resources.getString(R.string.label_not_selected)
            else -> locations.toString()
        }
    }

    private fun setOrderTypesHintText(orderTypes: Int) {
        findViewById<TextView>(R.id.report_filter_order_type_text).text = when (orderTypes) {
            -1 -> resources.getString(R.string.label_all)
            0 -> resources.getString(R.string.label_not_selected)
            else -> orderTypes.toString()
        }
    }

    /**
     * Unsaved differences from the snapshots bring up a confirmation instead of leaving; without
     * them, back closes with the slide-down transition.
     */
    override fun onBackPressed() {
        if (changesMadeOrderTypes || changesMadeLocations) {
            showWarning()
        } else {
            super.onBackPressed()
            @Suppress("DEPRECATION")
            overridePendingTransition(R.transition.no_animation_transition, R.transition.transition_up_down)
        }
    }

    /**
     * Confirming discards the view model's pending changes before finishing; cancel only dismisses
     * the dialog and keeps the screen open.
     */
    private fun showWarning() {
        val builder = AlertDialog.Builder(this)

        builder.apply {
            setTitle(R.string.label_close_filter_alert_title)
            setMessage(R.string.label_close_filter_alert_subtitle)
            setNegativeButton(R.string.button_cancel) { dialog, _ -> dialog.dismiss() }
            setPositiveButton(R.string.button_close) { _, _ ->
                reportfilterViewModel?.discardChanges()
                finish()
            }
        }
        builder.show()
    }

    /**
     * The filter is marked inactive only when both selections cover every known item by count, and
     * active otherwise. This flag is set even without changes, but RESULT_OK and applyChanges
     * happen only when a pick differed from its snapshot.
     */
    private fun saveResults() {
        if (reportfilterViewModel != null && reportfilterViewModel?.getBranches() != null && locationsToChange.size == reportfilterViewModel?.getBranches()!!.size && reportfilterViewModel?.getAllOrderTypes() != null && orderTypesToChange.size == reportfilterViewModel?.getAllOrderTypes()!!.size) {
            reportfilterViewModel?.setFilterActive(false)
        } else {
            reportfilterViewModel?.setFilterActive(true)
        }
        if (changesMadeOrderTypes|| changesMadeLocations) {
            setResult(RESULT_OK)
            reportfilterViewModel?.applyChanges()
        }
    }

    /**
     * Opens FilterParameterActivity in order-type mode and returns the picked order-type ids.
     */
    class FilterOrdersContract : ActivityResultContract<Int, IntArray?>() {
        companion object {
            const val FILTER_FOR_REPORT_ORDER_TYPE = FilterParameterActivity.PARAMETER_ORDER_TYPE
        }

        override fun createIntent(context: Context, input: Int): Intent {
            return Intent(context, FilterParameterActivity::class.java).also {
                it.putExtra(FilterParameterActivity.PARAMETER_KEY, input)
            }
        }

        /**
         * A missing extra yields an empty array, which the handler processes as zero selected; a
         * cancelled pick yields null and leaves the selection as it is.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): IntArray? {
            return if (resultCode == RESULT_OK && intent != null) {
                intent.getIntArrayExtra(FilterParameterActivity.RETURN_ORDER_TYPES_KEY) ?: intArrayOf()
            } else {
                null
            }
        }
    }

    /**
     * Opens FilterParameterActivity in location mode and returns the picked location ids.
     */
    class FilterLocationsContract : ActivityResultContract<Int, IntArray?>() {
        companion object {
            const val FILTER_FOR_REPORT = FilterParameterActivity.PARAMETER_LOCATION
        }

        override fun createIntent(context: Context, input: Int): Intent {
            return Intent(context, FilterParameterActivity::class.java).also {
                it.putExtra(FilterParameterActivity.PARAMETER_KEY, input)
            }
        }

        /**
         * A missing extra yields an empty array, which the handler processes as zero selected; a
         * cancelled pick yields null and leaves the selection as it is.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): IntArray? {
            return if (resultCode == RESULT_OK && intent != null) {
                intent.getIntArrayExtra(FilterParameterActivity.RETURN_LOCATIONS_KEY) ?: intArrayOf()
            } else {
                null
            }
        }
    }

    /**
     * Runs on every emission. The snapshots are set only on the first one, while the hints and
     * working lists are overwritten each time, so a later emission replaces unsaved picks. The
     * change flags keep their values.
     */
    inner class FilterObserver : Observer<OrderFilterEntity> {
        override fun onChanged(filter: OrderFilterEntity) {
            if (oldLocations == null) {
                oldLocations = ArrayList(filter.branchIds)
            }
            if (oldOrderTypes == null) {
                oldOrderTypes = ArrayList(filter.orderTypes)
            }

            // Uses the same count-only "all" rule as a pick, but on the incoming filter's branch
            // ids.
            if (reportfilterViewModel?.getBranches() != null && filter.branchIds.size == reportfilterViewModel?.getBranches()!!.size) {
                setLocationsHintText(-1)
            } else {
                setLocationsHintText(filter.branchIds.size)
            }

            locationsToChange = ArrayList(filter.branchIds)

            Timber.d("Incoming order types: $filter - \n ${reportfilterViewModel?.getAllOrderTypes()}")
            if (reportfilterViewModel != null && reportfilterViewModel?.getAllOrderTypes() != null && filter.orderTypes.size == reportfilterViewModel?.getAllOrderTypes()!!.size) {
                setOrderTypesHintText(-1)
            } else {
                setOrderTypesHintText(filter.orderTypes.size)
            }

            orderTypesToChange = ArrayList(filter.orderTypes)
            checkReset()
        }
    }
}
