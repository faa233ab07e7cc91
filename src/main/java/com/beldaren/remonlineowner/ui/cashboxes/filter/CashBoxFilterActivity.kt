/*
 * Builds a checklist of cash boxes from the store that CashBoxesViewModel holds, grouped by branch
 * with the company-wide boxes last. checkBoxes maps each shown id to its checkbox. checkedIds is
 * the set the checkboxes write into as they toggle, and it outlives a reload of the list. Done
 * compares the checked ids with every shown id and stores them, marking the filter active only
 * when some box is left out.
 */
package com.beldaren.remonlineowner.ui.cashboxes.filter

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.enums.CashType
import com.beldaren.remonlineowner.extentions.dpToInt
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.common.Success
import com.beldaren.remonlineowner.model.sources.remote.entities.CashBoxStore
import com.beldaren.remonlineowner.model.sources.remote.entities.response.CashBoxResponse
import com.beldaren.remonlineowner.ui.BaseActivity
import com.beldaren.remonlineowner.ui.cashboxes.CashBoxesViewModel

import timber.log.Timber

/**
 * Chooses the cash boxes that the cash boxes tab shows. Done stores the choice; back and up leave
 * the filter as it was.
 */
class CashBoxFilterActivity : BaseActivity() {

    private lateinit var cashBoxesViewModel: CashBoxesViewModel
    private lateinit var listLayout: LinearLayout
    private lateinit var selectAllButton: TextView
    /** Every cash box shown, by id, with its checkbox. */
    private val checkBoxes = LinkedHashMap<Int, CheckBox>()
    /** The ids checked on screen; null until the cash boxes are first shown. */
    private var checkedIds: HashSet<Int>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cash_box_filter)
        setStatusBar()
        val toolbar: Toolbar = findViewById(R.id.cash_box_filter_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.cashbox_filter_title)
        toolbar.navigationIcon?.setColorFilter(resources.getColor(R.color.blue_primary), PorterDuff.Mode.SRC_ATOP)

        listLayout = findViewById(R.id.cash_box_filter_list)
        selectAllButton = findViewById(R.id.cash_box_filter_select_all)
        selectAllButton.setOnClickListener {
            // Everything checked turns into nothing checked; any other state into everything.
            val check = checkBoxes.values.any { !it.isChecked }
            // Setting isChecked fires each changed row's listener, which updates checkedIds and
            // the button text.
            checkBoxes.values.forEach { it.isChecked = check }
        }
        findViewById<TextView>(R.id.cash_box_filter_done).setOnClickListener {
            saveResults()
            finish()
            // Slides the screen down on leaving; up and back use the same pair.
            overridePendingTransition(R.transition.no_animation_transition, R.transition.transition_up_down)
        }

        cashBoxesViewModel = ViewModelProvider(this, viewModelFactory).get(CashBoxesViewModel::class.java)
        cashBoxesViewModel.cashBoxes.observe(this, CashBoxesObserver())
        // The observer gets any value already held once the screen starts, so a load starts only
        // when that value is not a Success, such as null or a failure.
        if (cashBoxesViewModel.cashBoxes.value !is Success) {
            cashBoxesViewModel.loadCashBoxes()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        overridePendingTransition(R.transition.no_animation_transition, R.transition.transition_up_down)
        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.transition.no_animation_transition, R.transition.transition_up_down)
    }

    private fun saveResults() {
        // Nothing shown means nothing to choose from, so the stored filter stays as it is.
        if (checkBoxes.isEmpty()) return
        // Example: boxes 1, 2 and 3 are shown with 1 and 3 checked, which gives chosen {1, 3};
        // that differs from the keys {1, 2, 3}, so the filter is stored as active.
        val chosen = HashSet(checkBoxes.filterValues { it.isChecked }.keys)
        Timber.d("Cash box filter chosen: $chosen")
        cashBoxesViewModel.setFilter(chosen, chosen != checkBoxes.keys)
    }

    private fun showCashBoxes(store: CashBoxStore) {
        // Both are rebuilt on every Success, so a reload replaces all rows.
        listLayout.removeAllViews()
        checkBoxes.clear()
        // Branch groups keep the store's order; the company-wide boxes come last under one label,
        // and a null list counts as empty.
        val groups = (store.cashboxBranches ?: emptyList()).map { it.name to it.cashBoxes } +
            listOf(getString(R.string.label_company_cashbox) to (store.globalCashBox?.cashBoxes ?: emptyList()))
        // Every shown id, used as the default when no filter is stored.
        val allIds = groups.flatMap { group -> group.second.map { it.id } }
        // The first time, the stored filter decides; later loads keep what is checked on screen.
        val checked = checkedIds ?: HashSet(cashBoxesViewModel.filterLiveData.value ?: allIds)
        // This is the same set the row listeners change, so a later load starts from what is on
        // screen.
        checkedIds = checked
        for ((name, cashBoxes) in groups) {
            // A group with no boxes gets no heading.
            if (cashBoxes.isEmpty()) continue
            listLayout.addView(TextView(this).apply {
                text = name
                textSize = 18f
                setPadding(16.dpToInt, 12.dpToInt, 16.dpToInt, 4.dpToInt)
            })
            cashBoxes.forEach { addRow(it, checked) }
        }
        updateSelectAllText()
    }

    private fun addRow(cashBox: CashBoxResponse, checked: HashSet<Int>) {
        val row = LayoutInflater.from(this)
            .inflate(R.layout.item_location_with_checkbox, listLayout, false) as LinearLayout
        // Any type other than cash is shown as cashless, as on the cash boxes tab.
        row.findViewById<ImageView>(R.id.item_location_icon).setImageResource(
            (CashType.findByValue(cashBox.type) ?: CashType.CARD).cashBoxIcon
        )
        row.findViewById<TextView>(R.id.item_location_name).text = cashBox.name
        val checkBox = row.findViewById<CheckBox>(R.id.item_location_checkbox)
        // Set before the listener is attached, so the first state does not write to checked.
        checkBox.isChecked = checked.contains(cashBox.id)
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) checked.add(cashBox.id) else checked.remove(cashBox.id)
            updateSelectAllText()
        }
        // A tap anywhere on the row toggles the box and so runs the listener above.
        row.setOnClickListener { checkBox.toggle() }
        checkBoxes[cashBox.id] = checkBox
        listLayout.addView(row)
    }

    private fun updateSelectAllText() {
        // With no boxes shown, all is true, so the button offers select none.
        selectAllButton.text = getString(
            if (checkBoxes.values.all { it.isChecked }) R.string.cashbox_filter_select_none
            else R.string.cashbox_filter_select_all
        )
    }

    inner class CashBoxesObserver : Observer<ApiResponse<CashBoxStore>> {
        override fun onChanged(t: ApiResponse<CashBoxStore>?) {
            // Loading and failure results are ignored, so the last list shown stays.
            if (t is Success) showCashBoxes(t.data)
        }
    }
}
