/*
 * Lets the user pick a star range on a two-thumb slider and mirrors both ends in two text fields.
 * The starting range comes from a FilterStarsViewModel scoped to the activity, so the host
 * activity and this fragment share one instance. A reset button shows only while the range differs
 * from 1 to 5, and tapping it puts the range back to 1 to 5. getResult reads the slider's current
 * thumbs, so the host must call it while the view exists.
 */
package com.beldaren.remonlineowner.ui.filters

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.google.android.material.slider.RangeSlider
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.ui.BaseFragment

import timber.log.Timber

class FilterStarFragment : BaseFragment() {
	private lateinit var filterStarsViewModel: FilterStarsViewModel

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		// Scoped to requireActivity rather than to this fragment; viewModelFactory must be
		// non-null here or the !! throws.
		filterStarsViewModel = ViewModelProvider(requireActivity(), viewModelFactory!!).get(FilterStarsViewModel::class.java)
		return inflater.inflate(R.layout.fragment_filter_star, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		val initialValues = filterStarsViewModel.starsValues
		Timber.d("Initial values got : $initialValues")

		// Both thumbs are set from the saved pair; for example (2, 4) gives slider values 2.0 and
		// 4.0 and the texts "2" and "4".
		requireView().findViewById<RangeSlider>(R.id.filter_star_slider).values = listOf(initialValues.first.toFloat(), initialValues.second.toFloat())
		requireView().findViewById<TextView>(R.id.filter_star_input_from).text = (initialValues.first.toString())
		requireView().findViewById<TextView>(R.id.filter_star_input_to).text = (initialValues.second.toString())

		requireView().findViewById<RangeSlider>(R.id.filter_star_slider).addOnChangeListener { slider, _, _ ->
			Timber.d("Values changed: ${slider.valueFrom} ${slider.valueTo} ${slider.values}")
			requireView().findViewById<TextView>(R.id.filter_star_input_from).text = slider.values[0].toInt().toString()
			requireView().findViewById<TextView>(R.id.filter_star_input_to).text = slider.values[1].toInt().toString()
			// Exact float comparison against the full range: values [1.0, 5.0] hide the reset
			// button, while anything else, such as [1.0, 4.0], shows it.
			if (slider.values[0] == 1.0f && slider.values[1] == 5.0f) {
				requireView().findViewById<FrameLayout>(R.id.filter_star_button_reset).visibility = View.GONE
			} else {
				requireView().findViewById<FrameLayout>(R.id.filter_star_button_reset).visibility = View.VISIBLE
			}
		}

		// The same visibility rule, applied once for the initial values because the change
		// listener has not fired yet.
		if (initialValues.first == 1 && initialValues.second == 5) {
			requireView().findViewById<FrameLayout>(R.id.filter_star_button_reset).visibility = View.GONE
		} else {
			requireView().findViewById<FrameLayout>(R.id.filter_star_button_reset).visibility = View.VISIBLE
		}

		requireView().findViewById<FrameLayout>(R.id.filter_star_button_reset).setOnClickListener {
			requireView().findViewById<TextView>(R.id.filter_star_input_from).text = ("1")
			requireView().findViewById<TextView>(R.id.filter_star_input_to).text = ("5")
			requireView().findViewById<RangeSlider>(R.id.filter_star_slider).values = listOf(1f, 5f)
			// it is the reset frame itself, hidden directly because the range is now 1 to 5.
			it.visibility = View.GONE
		}
	}

	fun getResult(): Pair<Int, Int> {
		val slider = requireView().findViewById<RangeSlider>(R.id.filter_star_slider)
		// Thumbs are truncated to ints, so 3.0 becomes 3; index 0 is the lower end and index 1 the
		// upper.
		return Pair(slider.values[0].toInt(), slider.values[1].toInt())
	}
}
