/*
 * Hosts one filter editor, picked by the integer under PARAMETER_KEY in the starting intent:
 * location, star rating or order type. onCreate swaps the matching fragment into the frame, sets
 * the toolbar title and records the choice in currentFragment. When the user presses back or the
 * toolbar up arrow, setResultAndFinish reads that fragment's current selection. It puts the
 * selection in a result intent under the matching RETURN key, sets RESULT_OK and finishes. The
 * star editor returns two ints; the location and order type editors each return an int array.
 */
package com.beldaren.remonlineowner.ui.filters

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle

import com.google.android.material.appbar.MaterialToolbar
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.ui.BaseActivity

import timber.log.Timber

class FilterParameterActivity : BaseActivity() {
	/**
	 * Only the fragment for the chosen parameter is created; the other two stay null.
	 */
	private var filterStarFragment: FilterStarFragment? = null
	private var filterLocationFragment: FilterLocationFragment? = null
	private var filterOrderTypeFragment: FilterOrderTypeFragment? = null
	//FILTER PARAMETERS
	private var currentFragment: Int = 0
	companion object {
		const val PARAMETER_KEY = "parameterKey"
		const val PARAMETER_LOCATION = 1
		const val PARAMETER_STARS = 2
		const val PARAMETER_ORDER_TYPE = 3
		const val RETURN_FIRST_RATE_KEY = "returnFirstRateKey"
		const val RETURN_SECOND_RATE_KEY = "returnSecondRateKey"
		const val RETURN_LOCATIONS_KEY = "returnLocationsKey"
		const val RETURN_ORDER_TYPES_KEY = "returnOrderTypesKey"
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_filter_parameter)
		setStatusBar()
		//Init toolbar
		setSupportActionBar(findViewById(R.id.filter_parameter_toolbar))
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		// Tints the up arrow with the primary blue colour; the safe calls skip this when the
		// toolbar or its icon is missing.
		findViewById<MaterialToolbar>(R.id.filter_parameter_toolbar)?.navigationIcon?.setColorFilter(resources.getColor(R.color.blue_primary), PorterDuff.Mode.SRC_ATOP)

		Timber.d("Got intent with ${intent.getIntExtra(PARAMETER_KEY, 0)}")
		// A missing extra reads as 0, which matches no branch, so no fragment is shown and the
		// toolbar keeps its default title.
		when (intent.getIntExtra(PARAMETER_KEY, 0)) {
			PARAMETER_LOCATION -> {
				filterLocationFragment = FilterLocationFragment()
				supportFragmentManager.beginTransaction().replace(R.id.filter_parameter_fragment_frame, filterLocationFragment!!).commit()
				findViewById<MaterialToolbar>(R.id.filter_parameter_toolbar).title = resources.getString(R.string.label_location_filter)
				currentFragment = PARAMETER_LOCATION
			}
			PARAMETER_STARS -> {
				filterStarFragment = FilterStarFragment()
				supportFragmentManager.beginTransaction().replace(R.id.filter_parameter_fragment_frame, filterStarFragment!!).commit()
				findViewById<MaterialToolbar>(R.id.filter_parameter_toolbar).title = resources.getString(R.string.label_review_filter)
				currentFragment = PARAMETER_STARS
			}
			PARAMETER_ORDER_TYPE -> {
				filterOrderTypeFragment = FilterOrderTypeFragment()
				supportFragmentManager.beginTransaction().replace(R.id.filter_parameter_fragment_frame, filterOrderTypeFragment!!).commit()
				findViewById<MaterialToolbar>(R.id.filter_parameter_toolbar).title = resources.getString(R.string.label_order_type_filter)
				currentFragment = PARAMETER_ORDER_TYPE
			}
		}
	}

	/**
	 * Each branch reads from the fragment reference kept in onCreate; the star branch goes through
	 * getResult, which needs the fragment's view to still exist.
	 */
	private fun setResultAndFinish() {
		when (currentFragment) {
			PARAMETER_STARS -> {
				if (filterStarFragment != null) {
					Timber.d("Saving result for Stars: ${filterStarFragment!!.getResult().first} ${filterStarFragment!!.getResult().second}")
					val resultIntent = Intent()
					resultIntent.putExtra(RETURN_FIRST_RATE_KEY, filterStarFragment!!.getResult().first)
					resultIntent.putExtra(RETURN_SECOND_RATE_KEY, filterStarFragment!!.getResult().second)
					setResult(Activity.RESULT_OK, resultIntent)
					finish()
				}
			}
			PARAMETER_LOCATION -> {
				if (filterLocationFragment != null) {
					Timber.d("Saving result for Stars: ${filterLocationFragment!!.getLocations()}")
					val resultIntent = Intent()
					// The location list is converted to an IntArray so it travels as an int array
					// extra under RETURN_LOCATIONS_KEY.
					resultIntent.putExtra(RETURN_LOCATIONS_KEY, filterLocationFragment!!.getLocations().toIntArray())
					setResult(Activity.RESULT_OK, resultIntent)
					finish()
				}
			}
			PARAMETER_ORDER_TYPE -> {
				if (filterOrderTypeFragment != null) {
					Timber.d("Saving result for OrderTypes: ${filterOrderTypeFragment!!.getOrderTypes()}")
					val resultIntent = Intent()
					resultIntent.putExtra(RETURN_ORDER_TYPES_KEY, filterOrderTypeFragment!!.getOrderTypes().toIntArray())
					setResult(Activity.RESULT_OK, resultIntent)
					finish()
				}
			}
		}
	}

	override fun onSupportNavigateUp(): Boolean {
		setResultAndFinish()
		// Called after finish so the closing animation uses these two transitions instead of the
		// default.
		this.overridePendingTransition(
			R.transition.no_animation_transition,
			R.transition.transition_left_right)
		return true
	}

	/**
	 * Back does the same as the up arrow: the result is set first, then the exit transition is
	 * applied.
	 */
	override fun onBackPressed() {
		setResultAndFinish()
		this.overridePendingTransition(
			R.transition.no_animation_transition,
			R.transition.transition_left_right
		)
	}
}
