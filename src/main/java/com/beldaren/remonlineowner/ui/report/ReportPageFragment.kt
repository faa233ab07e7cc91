/*
 * Shows the report for one period of the pager as a column of inflated cards. Each branch gets a
 * header, its order counts and its income and outcome, and totals over all branches follow. The
 * page is tied to an index in the activity-scoped ReportViewModel, and a position LiveData says
 * when that index moves. bind then moves its observers to the LiveData at the new index and asks
 * for a load when there is no data and no load running. Numbers use the separators and currency
 * placement taken from the view model.
 */
package com.beldaren.remonlineowner.ui.report

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.extentions.formatCurrency
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.common.Failure
import com.beldaren.remonlineowner.model.common.Success
import com.beldaren.remonlineowner.model.sources.remote.RemAuthenticator
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReportsResponse
import com.beldaren.remonlineowner.ui.BaseActivity
import com.beldaren.remonlineowner.ui.BaseFragment

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

import timber.log.Timber

/**
 * One period of the report pager. The page follows its period's index in ReportViewModel, which
 * shifts when the view model slides its window of periods.
 */
class ReportPageFragment : BaseFragment() {

    /**
     * Fragments are created through newInstance, so the position is kept in the arguments bundle
     * and survives recreation.
     */
    companion object {
        private const val POSITION_KEY = "position"

        fun newInstance(position: Int): ReportPageFragment {
            return ReportPageFragment().apply {
                arguments = Bundle().apply { putInt(POSITION_KEY, position) }
            }
        }
    }

    private lateinit var reportViewModel: ReportViewModel
    private lateinit var valuesLayout: LinearLayout
    private lateinit var progress: ProgressBar

    /** The index this page shows now; -1 until it is bound. */
    private var index = -1
    /**
     * Kept so that bind can detach the observers of the previous index before it observes the new
     * one.
     */
    private var dataLiveData: LiveData<ApiResponse<ReportsResponse>>? = null
    private var loadingLiveData: LiveData<Boolean>? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Activity scope lets every page share one view model and its per-index data.
        reportViewModel = ViewModelProvider(
            requireActivity(),
            viewModelFactory!!
        ).get(ReportViewModel::class.java)

        val root = inflater.inflate(R.layout.fragment_report_page, container, false)
        valuesLayout = root.findViewById(R.id.report_page_values_layout)
        progress = root.findViewById(R.id.report_page_progress)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val position = requireArguments().getInt(POSITION_KEY)
        Timber.d("Report page created for: $position")
        // A position past the known dates binds nothing and observes no position changes.
        if (position >= reportViewModel.getDates().size) return
        bind(position)
        // The position LiveData is the one for the position given at creation; its later values
        // rebind the page to a new index.
        reportViewModel.getPositionLiveData(position).observe(viewLifecycleOwner, PositionObserver())
    }

    /**
     * Observes the data and loading status at [newIndex] and asks for the report when there is
     * none yet.
     */
    private fun bind(newIndex: Int) {
        // Rebinding the same index is skipped, which avoids duplicate observers and repeated
        // loads.
        if (newIndex == index || newIndex >= reportViewModel.getDates().size) return
        index = newIndex
        // Removing the old observers stops a late result for the previous index from drawing over
        // this page.
        dataLiveData?.removeObservers(viewLifecycleOwner)
        loadingLiveData?.removeObservers(viewLifecycleOwner)

        val loading = reportViewModel.getLoadingStatus(newIndex)
        val data = reportViewModel.getData(newIndex)
        loadingLiveData = loading
        dataLiveData = data
        loading.observe(viewLifecycleOwner, LoadingObserver())
        data.observe(viewLifecycleOwner, ReportObserver())
        // A load is asked for only when there is no value yet and none is loading; a Failure
        // counts as a value, so a failed page is not reloaded here.
        if (data.value == null && loading.value != true) {
            reportViewModel.loadReport(newIndex)
        }
    }

    inner class PositionObserver : Observer<Int> {
        override fun onChanged(t: Int?) {
            // Null values are ignored.
            if (t != null) bind(t)
        }
    }

    inner class LoadingObserver : Observer<Boolean> {
        override fun onChanged(t: Boolean?) {
            progress.visibility = if (t == true) View.VISIBLE else View.GONE
        }
    }

    inner class ReportObserver : Observer<ApiResponse<ReportsResponse>> {
        override fun onChanged(t: ApiResponse<ReportsResponse>?) {
            // Any other response kind leaves the screen as it is.
            when (t) {
                is Success -> applyReport(t.data)
                is Failure -> showFailure(t)
                else -> {
                }
            }
        }
    }

    /** As the other tabs show a failure: none for the unauthorized code, else on top. */
    private fun showFailure(failure: Failure) {
        // Without a context the fragment is detached, so there is nowhere to show the error.
        if (context == null || failure.code == RemAuthenticator.UNAUTHORIZED_CODE) return
        (requireActivity() as BaseActivity).processRequestError(failure, requireView())
    }

    private fun applyReport(report: ReportsResponse) {
        if (context == null) return
        // US symbols give a known DecimalFormat to start from, and both separators are then
        // replaced. Example: with a space as the group separator and a comma as the decimal
        // separator, 1234.5 becomes "1 234,50".
        val numberFormat = NumberFormat.getInstance(Locale.US) as DecimalFormat
        val symbols = numberFormat.decimalFormatSymbols
        symbols.groupingSeparator = reportViewModel.getRankSep()
        symbols.decimalSeparator = reportViewModel.getDecSep()
        numberFormat.decimalFormatSymbols = symbols
        // Always two fraction digits, so 7 shows with two zero decimals.
        numberFormat.minimumFractionDigits = 2
        numberFormat.maximumFractionDigits = 2
        val currency = reportViewModel.getCurrency() ?: ""
        val isLeft = reportViewModel.isCurrencyLeft()

        // Each new value rebuilds the whole page, so the cards of the previous report are cleared
        // first.
        valuesLayout.removeAllViews()
        for (branch in report.branches) {
            addHeader(branch.name ?: "")
            addTwoColumns(
                R.layout.report_card_subheader_2_columns,
                getString(R.string.label_report_orders),
                getString(R.string.label_report_count)
            )
            addRow(getString(R.string.label_report_orders_received), branch.ordersReceived.toString())
            addRow(getString(R.string.label_report_orders_closed), branch.ordersClosed.toString())
            // The currency is attached to the sum column heading, on the side that isCurrencyLeft
            // picks.
            addTwoColumns(
                R.layout.report_card_subheader_2_columns,
                getString(R.string.label_report_money),
                getString(R.string.label_sum).formatCurrency(currency, isLeft)
            )
            addRow(getString(R.string.label_report_income), numberFormat.format(branch.income))
            addRow(getString(R.string.label_report_outcome), numberFormat.format(branch.outcome))
            addSeparator(R.layout.report_separator)
        }

        // The totals are sums over report.branches; with no branches each total is zero.
        addHeader(getString(R.string.label_report_all_branches))
        addTwoColumns(
            R.layout.cashboxes_footer_2_columns,
            getString(R.string.label_report_orders_received),
            report.branches.sumOf { it.ordersReceived }.toString()
        )
        addSeparator(R.layout.report_separator_small)
        addTwoColumns(
            R.layout.cashboxes_footer_2_columns,
            getString(R.string.label_report_orders_closed),
            report.branches.sumOf { it.ordersClosed }.toString()
        )
        addSeparator(R.layout.report_separator_small)
        addTwoColumns(
            R.layout.cashboxes_footer_2_columns,
            getString(R.string.label_report_income).formatCurrency(currency, isLeft),
            numberFormat.format(report.branches.sumOf { it.income })
        )
        addSeparator(R.layout.report_separator_small)
        addTwoColumns(
            R.layout.cashboxes_footer_2_columns,
            getString(R.string.label_report_outcome).formatCurrency(currency, isLeft),
            numberFormat.format(report.branches.sumOf { it.outcome })
        )
    }

    /**
     * Inflated with no parent, so the card's size comes from the layout params that addCard sets.
     */
    private fun inflateCard(layoutId: Int): FrameLayout =
        LayoutInflater.from(context).inflate(layoutId, null) as FrameLayout

    /**
     * Each card is full width and wraps its height.
     */
    private fun addCard(card: View) {
        valuesLayout.addView(
            card,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
    }

    private fun addHeader(title: String) {
        val card = inflateCard(R.layout.report_card_header)
        (card.getChildAt(0) as TextView).text = title
        addCard(card)
    }

    private fun addRow(title: String, value: String) {
        val card = inflateCard(R.layout.cashboxes_values_2_columns)
        val childLayout = card.getChildAt(0) as ViewGroup
        // The row layout's first child is hidden; the title and the value go into children 1 and
        // 2.
        childLayout.getChildAt(0).visibility = View.GONE
        (childLayout.getChildAt(1) as TextView).text = title
        (childLayout.getChildAt(2) as TextView).text = value
        addCard(card)
    }

    /** A subheader or footer card: two texts side by side. */
    private fun addTwoColumns(layoutId: Int, title: String, value: String) {
        val card = inflateCard(layoutId)
        val childLayout = card.getChildAt(0) as ViewGroup
        (childLayout.getChildAt(0) as TextView).text = title
        (childLayout.getChildAt(1) as TextView).text = value
        addCard(card)
    }

    private fun addSeparator(layoutId: Int) {
        // Separators are added without explicit layout params, unlike cards.
        valuesLayout.addView(LayoutInflater.from(context).inflate(layoutId, null))
    }
}
