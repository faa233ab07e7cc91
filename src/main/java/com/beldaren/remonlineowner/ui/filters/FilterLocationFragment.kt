/*
 * Shows the view model's branches as a checkable list with one button that checks or clears them
 * all; the host reads the checked ids through getLocations. onViewCreated fills the adapter from
 * the branches and checked branches. It then sets the select-all label and a Boolean tag on the
 * button from those two sizes. The click listener reads that tag and flips the label and the tag
 * together.
 */
package com.beldaren.remonlineowner.ui.filters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.ui.BaseFragment

import timber.log.Timber

class FilterLocationFragment : BaseFragment() {

    private lateinit var filterLocationsViewModel: FilterLocationsViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view model is taken from the activity's provider, so its branch state outlives this
        // fragment's view and is shared with others that use the same factory. viewModelFactory
        // must be set by now, or the !! throws.
        filterLocationsViewModel =
            ViewModelProvider(requireActivity(), viewModelFactory!!)
                .get(FilterLocationsViewModel::class.java)

        return inflater.inflate(R.layout.fragment_filter_location, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val locationsFilterAdapter = LocationsFilterAdapter(requireContext())

        Timber.d("Locations got: " + filterLocationsViewModel.branches)
        filterLocationsViewModel.branches.apply {
            val checkedBranches = filterLocationsViewModel.checkedBranches
            locationsFilterAdapter.setData(this, checkedBranches)

            // The select-all button's tag tracks whether every location is selected
            if (this.size == checkedBranches.size) {
                // Only the sizes are compared, not the ids. For example, 5 branches with 5 checked
                // ids set the tag true and show the turn-off label. 5 branches with 3 checked set
                // it false and show the turn-on label.
                requireView().findViewById<TextView>(R.id.filter_location_select_all_text).text =
                    resources.getString(R.string.button_turn_off_all)
                requireView().findViewById<FrameLayout>(R.id.filter_location_button_select_all).tag =
                    true
            } else {
                requireView().findViewById<TextView>(R.id.filter_location_select_all_text).text =
                    resources.getString(R.string.button_turn_on_all)
                requireView().findViewById<FrameLayout>(R.id.filter_location_button_select_all).tag =
                    false
            }
        }

        Timber.d("Locations checked got: " + filterLocationsViewModel.checkedBranches)

        requireView().findViewById<RecyclerView>(R.id.filter_location_recycler)
            .also { mFilterList ->
                mFilterList.layoutManager = LinearLayoutManager(requireContext())
                mFilterList.adapter = locationsFilterAdapter
            }

        requireView().findViewById<FrameLayout>(R.id.filter_location_button_select_all)
            .setOnClickListener { v ->
                if (v.tag as Boolean) {
                    // The cast relies on onViewCreated having stored a Boolean tag. A true tag
                    // means everything was selected, so this click clears the adapter and switches
                    // to the turn-on label.
                    locationsFilterAdapter.deselectAll()
                    v.tag = false
                    requireView().findViewById<TextView>(R.id.filter_location_select_all_text).text =
                        resources.getString(R.string.button_turn_on_all)
                } else {
                    locationsFilterAdapter.selectAll()
                    v.tag = true
                    requireView().findViewById<TextView>(R.id.filter_location_select_all_text).text =
                        resources.getString(R.string.button_turn_off_all)
                }
            }

    }

    fun getLocations(): ArrayList<Int> {
        // Gets the adapter from the recycler rather than holding a reference, so requireView
        // throws if this is called before onViewCreated or after the view is destroyed.
        return (requireView().findViewById<RecyclerView>(R.id.filter_location_recycler).adapter as LocationsFilterAdapter).getCheckedLocations()
    }
}
