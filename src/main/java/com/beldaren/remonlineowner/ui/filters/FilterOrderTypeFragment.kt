/*
 * Shows the view model's order types as a checkable list with one toggle that selects or clears
 * them all; the host collects the chosen ids with getOrderTypes. The view model comes from the
 * activity-scoped provider, so its lists are shared with the hosting activity. onViewCreated hands
 * both lists to the adapter. It sets the toggle's label and Boolean tag from whether the counts
 * are equal. Each click then flips the adapter, the tag and the label in step.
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

class FilterOrderTypeFragment : BaseFragment() {

    private lateinit var filterOrderTypesViewModel: FilterOrderTypesViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Because the scope is the activity, this needs viewModelFactory to be non-null before the
        // view is created, or the !! throws.
        filterOrderTypesViewModel =
            ViewModelProvider(requireActivity(), viewModelFactory!!)
                .get(FilterOrderTypesViewModel::class.java)

        return inflater.inflate(R.layout.fragment_filter_order_types, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val orderTypesFilterAdapter = OrderTypesFilterAdapter()

        Timber.d("OrderTypes got: " + filterOrderTypesViewModel.orderTypes)
        filterOrderTypesViewModel.orderTypes.apply {
            val checkedOrderTypes = filterOrderTypesViewModel.checkedOrderTypes
            // The adapter gets the full list and the checked ids together, so it starts with the
            // saved selection already applied.
            orderTypesFilterAdapter.setData(this, checkedOrderTypes)

            // The select-all button's tag tracks whether every order type is selected
            if (this.size == checkedOrderTypes.size) {
                // Equal sizes count as all selected. For example, 4 types with 4 checked give tag
                // true and the turn-off text. With 0 checked out of 4, the tag is false and the
                // text reads turn on.
                requireView().findViewById<TextView>(R.id.filter_order_types_select_all_text).text =
                    resources.getString(R.string.button_turn_off_all)
                requireView().findViewById<FrameLayout>(R.id.filter_order_types_button_select_all).tag =
                    true
            } else {
                requireView().findViewById<TextView>(R.id.filter_order_types_select_all_text).text =
                    resources.getString(R.string.button_turn_on_all)
                requireView().findViewById<FrameLayout>(R.id.filter_order_types_button_select_all).tag =
                    false
            }
        }

        Timber.d("Locations checked got: " + filterOrderTypesViewModel.checkedOrderTypes)

            requireView().findViewById<RecyclerView>(R.id.filter_order_types_recycler)
            .also { mFilterList ->
                mFilterList.layoutManager = LinearLayoutManager(requireContext())
                mFilterList.adapter = orderTypesFilterAdapter
            }

        requireView().findViewById<FrameLayout>(R.id.filter_order_types_button_select_all)
            .setOnClickListener { v ->
                if (v.tag as Boolean) {
                    // The tag was true, so everything is selected; clearing all sets the tag false
                    // so the next click selects all again.
                    orderTypesFilterAdapter.deselectAll()
                    v.tag = false
                    requireView().findViewById<TextView>(R.id.filter_order_types_select_all_text).text =
                        resources.getString(R.string.button_turn_on_all)
                } else {
                    orderTypesFilterAdapter.selectAll()
                    v.tag = true
                    requireView().findViewById<TextView>(R.id.filter_order_types_select_all_text).text =
                        resources.getString(R.string.button_turn_off_all)
                }
            }

    }

    fun getOrderTypes(): ArrayList<Int> {
        // The result comes from the adapter now attached to the recycler, so this works only while
        // the fragment's view exists; otherwise requireView throws.
        return (requireView().findViewById<RecyclerView>(R.id.filter_order_types_recycler).adapter as OrderTypesFilterAdapter).getCheckedOrderTypes()
    }
}
