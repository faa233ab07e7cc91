/*
 * Lets the user narrow the reviews list by branch. The activity observes the view model's filter,
 * keeps the branch ids from the first emission as a baseline, and holds the pending selection in
 * locationsToChange. A location pick returns through FilterLocationsContract to
 * processLocationsResult, which compares it with the baseline, pushes it to the view model and
 * refreshes the hint text and the reset button. Done marks the filter active when fewer than all
 * branches are chosen, and applies changes only if something differed. Back with pending changes
 * asks before discarding them.
 */
package com.beldaren.remonlineowner.ui.rates.filter

import android.app.Activity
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
import com.beldaren.remonlineowner.model.sources.local.entities.ReviewsFilterEntity
import com.beldaren.remonlineowner.ui.BaseActivity
import com.beldaren.remonlineowner.ui.filters.FilterParameterActivity
import timber.log.Timber

class FilterReviewsActivity : BaseActivity() {

    private var ratesFilterViewModel: FilterReviewsViewModel? = null
    /**
     * Branch ids from the first filter the observer receives. Later emissions never overwrite it,
     * so it stays the baseline for change detection.
     */
    private var oldLocations: ArrayList<Int>? = null
    /**
     * Captured once, together with oldTo, from the first observed filter.
     */
    private var oldFrom: Int? = null
    private var oldTo: Int? = null
    private var locationsToChange = ArrayList<Int>()
    private var changesMadeLocations = false
    private var changesMadeMarks = false

    /**
     * A null result means the pick was cancelled and is ignored, so the current selection stays.
     */
    private val locationsFilterLauncher = registerForActivityResult(FilterLocationsContract()) { result: IntArray? -> result?.let { processLocationsResult(it) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter_reviews)

        setStatusBar()

        ratesFilterViewModel = ViewModelProvider(this, viewModelFactory).get(FilterReviewsViewModel::class.java)
        ratesFilterViewModel?.reviewsFilterLiveData?.observe(this, FilterObserver())

        findViewById<LinearLayout>(R.id.rates_filter_button_location).setOnClickListener {
            locationsFilterLauncher.launch(FilterParameterActivity.PARAMETER_LOCATION)
            overridePendingTransition(R.transition.transition_right_left, R.transition.no_animation_transition)
        }
        findViewById<TextView>(R.id.rates_filter_button_done).setOnClickListener {
            saveResults()
            finish()
            overridePendingTransition(R.transition.no_animation_transition, R.transition.transition_up_down)
        }
        findViewById<FrameLayout>(R.id.rates_filter_reset).setOnClickListener {
            // Reset selects every branch the view model knows. If branches is null, an empty array
            // is passed, which counts as nothing selected.
            val allLocations = ratesFilterViewModel?.branches?.map { it.id }?.toIntArray() ?: intArrayOf()
            processLocationsResult(allLocations)
            // Hides the button right away, after checkReset inside processLocationsResult has
            // already set its visibility.
            it.visibility = View.GONE
        }
    }

    private fun processLocationsResult(result: IntArray) {
        locationsToChange = arrayListOf<Int>().also { it.addAll(result.asList()) }
        // The selection counts as changed when there is no baseline yet or the sizes differ.
        // Otherwise both lists are sorted and compared element by element: old [3,1] and new [1,3]
        // both become [1,3], so no change is found.
        changesMadeLocations = if (oldLocations == null || locationsToChange.size != oldLocations?.size) {
            true
        } else {
            // Sorting is done in place, so the baseline list is reordered too; only membership
            // matters for the comparison.
            oldLocations?.sort()
            locationsToChange.sort()
            oldLocations?.indices?.any { oldLocations?.get(it) != locationsToChange[it] } == true
        }
        ratesFilterViewModel?.setBranches(locationsToChange)
        // -1 signals that all branches are chosen. With 4 branches, picking 4 shows the "all"
        // label, and picking 2 shows "2".
        if (locationsToChange.size == ratesFilterViewModel?.branches?.size) {
            setLocationsHintText(-1)
        } else {
            setLocationsHintText(locationsToChange.size)
        }
        checkReset()
    }

    /**
     * Maps -1 to the "all" label, 0 to the "not selected" label, and any other count to its
     * number.
     */
    private fun setLocationsHintText(locations: Int) {
        findViewById<TextView>(R.id.rates_filter_location_text).text = when (locations) {
            -1 -> resources.getString(R.string.label_all)
            0 -> resources.getString(R.string.label_not_selected)
            else -> {
                locations.toString()
            }
        }
    }

    override fun onBackPressed() {
        // Leaves without a prompt only when neither change flag is set.
        if (!changesMadeMarks && !changesMadeLocations) {
            super.onBackPressed()
            overridePendingTransition(R.transition.no_animation_transition, R.transition.transition_up_down)
        } else {
            showWarning()
        }
    }

    private fun checkReset() {
        // The reset button is hidden while every branch is selected and shown otherwise. It is
        // also shown when branches is null, since the size comparison then fails.
        if (locationsToChange.size == ratesFilterViewModel?.branches?.size) {
            findViewById<FrameLayout>(R.id.rates_filter_reset).visibility = View.GONE
        } else {
            findViewById<FrameLayout>(R.id.rates_filter_reset).visibility = View.VISIBLE
        }
    }

    private fun showWarning() {
        AlertDialog.Builder(this)
                .setTitle(R.string.label_close_filter_alert_title)
                .setMessage(R.string.label_close_filter_alert_subtitle)
                .setNegativeButton(R.string.button_cancel) { dialog, _ -> dialog.dismiss() }
                .setPositiveButton(R.string.button_close) { _, _ ->
                    ratesFilterViewModel?.discardChanges()
                    // Calls discardChanges before finishing so the view model drops the pending
                    // selection.
                    finish()
                }
                .show()
        
    }

    private fun saveResults() {

        // The filter is active when the selection count differs from the total branch count. It is
        // also active when branches is null.
        val isActive = locationsToChange.size != ratesFilterViewModel?.branches?.size
        ratesFilterViewModel?.setFilterActive(isActive)

        // setFilterActive is always called, but pending changes are applied only when a flag shows
        // a difference from the baseline.
        if (changesMadeMarks || changesMadeLocations) {
            ratesFilterViewModel?.applyChanges()
        }
    }


    /**
     * Launches the parameter screen for a star range. Missing extras default to 0 and 5, and a
     * cancelled or empty result yields Pair(0, 5).
     */
    class FilterStarsContract : ActivityResultContract<Int, Pair<Int, Int>>() {
        override fun createIntent(context: Context, input: Int): Intent {
            val intent = Intent(context, FilterParameterActivity::class.java)
            intent.putExtra(FilterParameterActivity.PARAMETER_KEY, input)
            return intent
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Pair<Int, Int> {
            return if (resultCode == Activity.RESULT_OK && intent != null) {
                val markFrom = intent.getIntExtra(FilterParameterActivity.RETURN_FIRST_RATE_KEY, 0)
                val markTo = intent.getIntExtra(FilterParameterActivity.RETURN_SECOND_RATE_KEY, 5)
                val result = Pair(markFrom, markTo)
                Timber.d("Filter stars returned: $result")
                result
            } else {
                Pair(0, 5)
            }
        }
    }

    /**
     * Launches the same parameter screen, passing the parameter id as input.
     */
    class FilterLocationsContract : ActivityResultContract<Int, IntArray?>() {
        override fun createIntent(context: Context, input: Int): Intent {
            val intent = Intent(context, FilterParameterActivity::class.java)
            intent.putExtra(FilterParameterActivity.PARAMETER_KEY, input)
            return intent
        }

        /**
         * An empty result yields an empty array, which processLocationsResult treats as zero
         * branches selected; a cancelled pick yields null and leaves the selection as it is.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): IntArray? {
            return if (resultCode == Activity.RESULT_OK && intent != null) {
                intent.getIntArrayExtra(FilterParameterActivity.RETURN_LOCATIONS_KEY) ?: intArrayOf()
            } else {
                null
            }
        }
    }

    /**
     * On each emission, fills the baselines if they are still unset, updates the hint text, and
     * resets the pending selection to the entity's branch ids.
     */
    inner class FilterObserver : Observer<ReviewsFilterEntity> {

        override fun onChanged(filter: ReviewsFilterEntity) {

            if (oldLocations == null) {
                oldLocations = arrayListOf<Int>().also { it.addAll(filter.branchIds) }
            }

            if (oldFrom == null) {
                oldFrom = filter.markFrom
                oldTo = filter.markTo
            }

            if (filter.branchIds.size == ratesFilterViewModel?.branches?.size) {
                setLocationsHintText(-1)
            } else {
                setLocationsHintText(filter.branchIds.size)
            }
            // Copies the ids so that later sorting or edits don't touch the entity's list.
            locationsToChange = ArrayList(filter.branchIds)

            checkReset()
        }
    }
}
