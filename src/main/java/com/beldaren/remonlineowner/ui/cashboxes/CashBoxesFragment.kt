/*
 * Shows the balances of cash boxes as a report: a company-wide group, then one group per branch,
 * with totals for cash, cashless and everything together. The host activity owns the view model,
 * which supplies the loading flag, the last API response, the selected-id filter and the
 * filter-icon state. Each of these reaches the fragment through a LiveData observer. Every
 * response or filter change calls applyCashBoxes, which rebuilds the whole report. The menu opens
 * a separate filter activity, and pull-to-refresh or a first resume with no cached response starts
 * a load.
 */
package com.beldaren.remonlineowner.ui.cashboxes

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.view.get
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.snackbar.Snackbar
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.enums.CashType
import com.beldaren.remonlineowner.extentions.formatCurrency
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.common.Failure
import com.beldaren.remonlineowner.model.common.Success
import com.beldaren.remonlineowner.model.sources.remote.RemAuthenticator
import com.beldaren.remonlineowner.model.sources.remote.entities.CashBoxStore
import com.beldaren.remonlineowner.ui.BaseActivity
import com.beldaren.remonlineowner.ui.BaseFragment
import com.beldaren.remonlineowner.ui.cashboxes.filter.CashBoxFilterActivity

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

import timber.log.Timber

class CashBoxesFragment : BaseFragment() {

    /**
     * Obtained from the activity's ViewModelProvider. Its cached response outlives this fragment's
     * view, so onResume can skip reloading when a response already exists.
     */
    private lateinit var cashBoxesViewModel: CashBoxesViewModel
    private lateinit var valuesLayout: LinearLayout
    private lateinit var emptyDataFrame: LinearLayout
    private lateinit var scrollView: NestedScrollView
    private lateinit var swipeRefresh: SwipeRefreshLayout

    // Options
    private lateinit var toolbar: Toolbar
    /**
     * Ids of the cash boxes to draw. It stays null until the filter LiveData emits or the first
     * Success fills it with every id. An empty set shows the empty-data frame instead of the
     * report.
     */
    private var cashBoxesFilter: HashSet<Int>? = null
    /**
     * Read from shared preferences only when the filter emits. It switches the amounts between two
     * fraction digits and none.
     */
    private var showCoins = false

    /**
     * The observers are registered before the views are looked up. This is safe because LiveData
     * delivers only once viewLifecycleOwner is at least started, and by then every lateinit view
     * below is assigned. viewModelFactory!! throws if the base fragment has not provided a
     * factory.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        cashBoxesViewModel =
            ViewModelProvider(requireActivity(), viewModelFactory!!).get(CashBoxesViewModel::class.java)
        cashBoxesViewModel.cashBoxesLoadingStatus.observe(viewLifecycleOwner, LoadingObserver())
        cashBoxesViewModel.cashBoxes.observe(viewLifecycleOwner, CashBoxesObserver())

        val root = inflater.inflate(R.layout.fragment_cash_boxes, container, false)
        valuesLayout = root.findViewById(R.id.cashboxes_card_values_layout)
        // Stays hidden until a Success with data draws the report.
        valuesLayout.visibility = View.GONE
        emptyDataFrame = root.findViewById(R.id.cashboxes_default_frame)
        swipeRefresh = root.findViewById(R.id.cashboxes_swipe_refresh_layout)
        swipeRefresh.setColorSchemeColors(resources.getColor(R.color.blue_primary))
        // The refresh colour comes from resources. The listener both shows the spinner and asks
        // the view model to load.
        swipeRefresh.setOnRefreshListener(SwipeListener())
        scrollView = root.findViewById(R.id.cashboxes_scroll_frame)
        toolbar = root.findViewById(R.id.cashboxes_toolbar)
        toolbar.inflateMenu(R.menu.cashboxes_menu)
        toolbar.setOnMenuItemClickListener(ToolbarClickListener())
        return root
    }

    /**
     * The filter observers are tied to the view lifecycle, so they are re-registered each time the
     * view is recreated. LiveData redelivers the latest value on registration, which makes
     * FilterObserver redraw with the current selection.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        cashBoxesViewModel.filterLiveData.observe(viewLifecycleOwner, FilterObserver())
        cashBoxesViewModel.filterStateLiveData.observe(viewLifecycleOwner, FilterStateObserver())
    }

    /**
     * Loads only when no response is cached yet. Returning from the filter activity therefore
     * reuses the data, and only pull-to-refresh forces a new request.
     */
    override fun onResume() {
        super.onResume()
        if (cashBoxesViewModel.cashBoxes.value == null) {
            cashBoxesViewModel.loadCashBoxes()
        }
    }

    /**
     * Mirrors the view model's loading flag onto the swipe spinner. A null emission throws because
     * of t!!.
     */
    inner class LoadingObserver : Observer<Boolean> {
        override fun onChanged(t: Boolean?) {
            swipeRefresh.isRefreshing = t!!
        }
    }

    /**
     * Every response, Success or Failure, goes straight to applyCashBoxes.
     */
    inner class CashBoxesObserver : Observer<ApiResponse<CashBoxStore>> {
        override fun onChanged(remCashBoxes: ApiResponse<CashBoxStore>?) {
            applyCashBoxes(remCashBoxes)
        }
    }

    /**
     * Rereads the show-coins preference on each emission, so a change made in the filter activity
     * takes effect once the filter LiveData emits. It then redraws from the cached response. If
     * nothing has loaded yet, applyCashBoxes finds no data and leaves the views untouched.
     */
    inner class FilterObserver : Observer<HashSet<Int>> {
        override fun onChanged(t: HashSet<Int>?) {
            showCoins = requireActivity().getSharedPreferences(
                getString(R.string.prefs_name),
                Context.MODE_PRIVATE
            ).getBoolean(
                getString(R.string.prefs_appearance_show_coins),
                false
            )
            // A null emission resets the selection, and the next Success then selects every cash
            // box again.
            cashBoxesFilter = t
            applyCashBoxes(cashBoxesViewModel.cashBoxes.value)
        }
    }

    /**
     * Any menu item opens the filter activity, which slides up over this screen without an exit
     * animation.
     */
    inner class ToolbarClickListener : Toolbar.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean {
            val intent = Intent(requireContext(), CashBoxFilterActivity::class.java)
            startActivity(intent)
            requireActivity().overridePendingTransition(
                R.transition.transition_down_up,
                R.transition.no_animation_transition
            )
            return true
        }
    }

    /**
     * Swaps the filter icon between the "used" and plain drawables. A null state leaves the
     * current icon as it is.
     */
    inner class FilterStateObserver : Observer<Boolean?> {
        override fun onChanged(t: Boolean?) {
            if (t != null) {
                if (t) {
                    toolbar.menu.findItem(R.id.action_cashbox_filter).icon =
                        resources.getDrawable(R.drawable.ic_filter_used, null)
                } else {
                    toolbar.menu.findItem(R.id.action_cashbox_filter).icon =
                        resources.getDrawable(R.drawable.ic_filter, null)
                }
            }
        }

    }

    /**
     * The spinner is turned on right away. LoadingObserver turns it off when the view model
     * reports that loading has finished.
     */
    inner class SwipeListener : SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            swipeRefresh.isRefreshing = true
            cashBoxesViewModel.loadCashBoxes()
        }
    }

    /**
     * Rebuilds the report from a response, using the current filter and the showCoins setting. The
     * formatter starts from the US pattern and takes its separators from the view model.
     * RoundingMode.DOWN truncates toward zero: with showCoins off and a space as grouping
     * separator, 1234.99 shows as "1 234" and -5.7 as "-5". With showCoins on and a comma as
     * decimal separator, 1234.999 shows as "1 234,99".
     */
    private fun applyCashBoxes(remCashBoxes: ApiResponse<CashBoxStore>?) {
        var cashBoxAccount: CashBoxStore? = null
        Timber.d("CashBoxes changed ... ")
        val numberFormat = NumberFormat.getInstance(Locale.US) as DecimalFormat
        val otherSymbols = numberFormat.decimalFormatSymbols
        otherSymbols.groupingSeparator = cashBoxesViewModel.rankSep
        otherSymbols.decimalSeparator = cashBoxesViewModel.decSep
        numberFormat.decimalFormatSymbols = otherSymbols
        numberFormat.roundingMode = RoundingMode.DOWN
        if (showCoins) {
            numberFormat.minimumFractionDigits = 2
            numberFormat.maximumFractionDigits = 2
        } else {
            numberFormat.minimumFractionDigits = 0
            numberFormat.maximumFractionDigits = 0
        }
        // After the fragment is detached there is no context, and the resource lookups below would
        // fail, so drawing stops here.
        if (context == null) return
        // A failure draws nothing and keeps whatever report is already on screen. An unauthorized
        // code is ignored here. A 409 is handed to the base activity together with the coordinator
        // view. Any other failure shows a snackbar.
        if (remCashBoxes is Failure) {
            Timber.d("ShowSnack")
            if (remCashBoxes.code == RemAuthenticator.UNAUTHORIZED_CODE)
                return
            if (remCashBoxes.code == 409) {
                (requireActivity() as BaseActivity).processRequestError(
                    remCashBoxes,
                    requireView().findViewById(R.id.cashboxes_coordiantor)
                )
                return
            }
            // Prefers the string resource over the raw error message. If both are null, msgText!!
            // throws.
            val msgText =
                if (remCashBoxes.stringId != null) getString(remCashBoxes.stringId!!) else remCashBoxes.errorMessage
            val snack: Snackbar = Snackbar.make(scrollView, msgText!!, Snackbar.LENGTH_LONG)
                .setBackgroundTint(
                    resources.getColor(R.color.red100_mobile)
                )
            val snackView: View = snack.view
            val params: FrameLayout.LayoutParams =
                snackView.layoutParams as FrameLayout.LayoutParams
            // Moves the snackbar from its default bottom position to the top of its parent.
            params.gravity = Gravity.TOP
            snackView.layoutParams = params
            snack.show()
            return
        } else if (remCashBoxes is Success<CashBoxStore>) {
            cashBoxAccount = remCashBoxes.data
            // Example: branches holding ids 1 and 2 plus a company-wide box 5 give {1, 2, 5}. Ids
            // that appear twice collapse in the set.
            if (cashBoxesFilter == null) {
                // With no saved filter, every cash box is selected
                cashBoxesFilter = HashSet<Int>(
                    (cashBoxAccount?.cashboxBranches?.flatMap { branch ->
                        branch.cashBoxes.map { cashBox ->
                            cashBox.id
                        }
                    }?.toMutableList()
                        ?: mutableListOf()).apply {
                        addAll(cashBoxAccount?.globalCashBox?.cashBoxes?.map { cashBox ->
                            cashBox.id
                        } ?: emptyList())
                    }
                )
            }
        }
        Timber.d("CashBoxes changed into $cashBoxAccount ")
        if (cashBoxAccount != null) {
            // There is something to draw when there is at least one branch or a company-wide group
            // exists. Otherwise the else branch at the end shows the empty frame.
            if ((cashBoxAccount.cashboxBranches != null && !cashBoxAccount.cashboxBranches!!.isEmpty()) ||
                cashBoxAccount.globalCashBox != null
            ) {
                // Each call starts from an empty valuesLayout, so a redraw never appends to the
                // previous report. An empty selection hides the scroll view and returns before
                // anything is drawn.
                if (cashBoxesFilter == null || !cashBoxesFilter!!.isEmpty()) {
                    emptyDataFrame.visibility = View.GONE
                    scrollView.visibility = View.VISIBLE
                    valuesLayout.visibility = View.VISIBLE
                    valuesLayout.removeAllViews()
                } else {
                    emptyDataFrame.visibility = View.VISIBLE
                    scrollView.visibility = View.GONE
                    return
                }
                // summ becomes the grand total of every selected box. summCash and summCard split
                // that same amount by type across the company group and all branches.
                var summ = 0.0
                var summCash = 0.0
                var summCard = 0.0
                // The view model's currency takes precedence over the one in the response. A null
                // currency is formatted as an empty string.
                val currency: String? = cashBoxesViewModel.currency ?: cashBoxAccount.currency
                // The company-wide group is drawn only when it has boxes and at least one of them
                // is selected. It draws a header, a column subheader, one row per selected box, a
                // footer with the group's subtotal and a separator.
                if (cashBoxAccount.globalCashBox != null &&
                    cashBoxAccount.globalCashBox!!.cashBoxes != null &&
                    !cashBoxAccount.globalCashBox!!.cashBoxes!!.isEmpty()
                ) {
                    val selectedCount =
                        cashBoxAccount.globalCashBox!!.cashBoxes!!.count { cashBoxesFilter?.contains(it.id) == true }

                    if (selectedCount > 0) {
                        Timber.d("CashBoxes draw start ... ")
                        // Inflating with a null parent ignores the layout params of the layout's
                        // root. That is why every added view gets explicit LinearLayout params.
                        var mainReportLayout: FrameLayout = LayoutInflater.from(context)
                            .inflate(R.layout.report_card_header, null) as FrameLayout
                        if (mainReportLayout != null) {
                            (mainReportLayout.getChildAt(0) as TextView).also {
                                it.text = resources.getString(R.string.label_company_cashbox)
                            }
                        }
                        var params: LinearLayout.LayoutParams =
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                        valuesLayout.addView(mainReportLayout, params)
                        mainReportLayout = LayoutInflater.from(context)
                            .inflate(
                                R.layout.report_card_subheader_2_columns,
                                null
                            ) as FrameLayout
                        var childLayout: ViewGroup = mainReportLayout[0] as ViewGroup
                        if (mainReportLayout != null && childLayout != null) {
                            (childLayout.getChildAt(0) as TextView).also {
                                it.text = resources.getString(R.string.label_cashbox)
                            }
                            (childLayout.getChildAt(1) as TextView).also {
                                it.text = resources.getString(R.string.label_sum).formatCurrency(
                                    currency.orEmpty(),
                                    cashBoxesViewModel.isCurrencyLeft
                                )
                            }
                        }
                        params = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        valuesLayout.addView(mainReportLayout, params)
                        // These resets repeat the initial zeros. Here summ holds only this group's
                        // subtotal, and the branch loop later adds to it.
                        summCard = 0.0
                        summCash = summCard
                        summ = summCash
                        for (item in cashBoxAccount.globalCashBox!!.cashBoxes!!) {
                            if (cashBoxesFilter?.contains(item.id) == true) {
                                mainReportLayout = LayoutInflater.from(context)
                                    .inflate(R.layout.cashboxes_values_2_columns, null) as FrameLayout
                                childLayout = mainReportLayout[0] as ViewGroup
                                var imageResourceId: Int
                                if (mainReportLayout != null && childLayout != null) {
                                    // Type is resolved through CashType.findByValue, and any value
                                    // other than CASH, including unknown ones, counts as cashless.
                                    // The branch rows below compare the raw type string against
                                    // CASH.valueString instead and use fixed drawables.
                                    if (CashType.findByValue(item.type) == CashType.CASH) {
                                        summCash += item.money
                                        imageResourceId = CashType.CASH.cashBoxIcon
                                    } else {
                                        summCard += item.money
                                        imageResourceId = CashType.CARD.cashBoxIcon
                                    }
                                    (childLayout.getChildAt(0) as ImageView)
                                        .setImageResource(imageResourceId)
                                    (childLayout.getChildAt(1) as TextView).text =
                                        item.name
                                    (childLayout.getChildAt(2) as TextView).text =
                                        numberFormat.format(item.money)
                                }
                                params = LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                                valuesLayout.addView(mainReportLayout, params)
                                // At this point summ equals the company group's footer total. It
                                // becomes the grand total once each branch subtotal is added
                                // below.
                                summ += item.money
                            }
                        }
                        mainReportLayout = LayoutInflater.from(context)
                            .inflate(R.layout.cashboxes_footer_2_columns, null) as FrameLayout
                        childLayout = mainReportLayout[0] as ViewGroup
                        if (mainReportLayout != null && childLayout != null) {
                            (childLayout.getChildAt(0) as TextView).text =
                                resources.getString(R.string.label_total)
                            (childLayout.getChildAt(1) as TextView).text =
                                numberFormat.format(summ)
                        }
                        params = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        valuesLayout.addView(mainReportLayout, params)
                        valuesLayout.addView(
                            LayoutInflater.from(context)
                                .inflate(R.layout.report_separator, null)
                        )
                    }
                }
                // Each branch is drawn only if at least one of its boxes is selected. Its section
                // has the same structure as the company group, titled with the branch name.
                for (branch in cashBoxAccount.cashboxBranches.orEmpty()) {
                    var selectedCount = branch.cashBoxes.count { cashBoxesFilter?.contains(it.id) == true }
                    if (selectedCount > 0) {
                        var mainReportLayout: FrameLayout = LayoutInflater.from(context)
                            .inflate(R.layout.report_card_header, null) as FrameLayout
                        if (mainReportLayout != null) {
                            (mainReportLayout.getChildAt(0) as TextView).also {
                                it.text = branch.name
                            }
                        }
                        var params: LinearLayout.LayoutParams =
                            LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                        valuesLayout.addView(mainReportLayout, params)
                        mainReportLayout = LayoutInflater.from(context)
                            .inflate(
                                R.layout.report_card_subheader_2_columns,
                                null
                            ) as FrameLayout
                        var childLayout: ViewGroup = mainReportLayout[0] as ViewGroup
                        if (mainReportLayout != null && childLayout != null) {
                            (childLayout.getChildAt(0) as TextView).also {
                                it.text = resources.getString(R.string.label_cashbox)
                            }
                            (childLayout.getChildAt(1) as TextView).also {
                                it.text = resources.getString(R.string.label_sum).formatCurrency(
                                    currency.orEmpty(),
                                    cashBoxesViewModel.isCurrencyLeft
                                )
                            }
                        }
                        params = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        valuesLayout.addView(mainReportLayout, params)
                        // The subtotal covers only this branch's selected boxes. It is shown in
                        // the branch footer and then added to summ.
                        var summBranch = 0.0
                        for (cashBox in branch.cashBoxes) {
                            if (cashBoxesFilter?.contains(cashBox.id) == true) {
                                mainReportLayout = LayoutInflater.from(context)
                                    .inflate(R.layout.cashboxes_values_2_columns, null) as FrameLayout
                                childLayout = mainReportLayout[0] as ViewGroup
                                val imgId: Int
                                if (mainReportLayout != null && childLayout != null) {
                                    // Example: a company box with 100 cash and 50 card, plus a
                                    // branch box with 30 cash, gives summ 180, summCash 130 and
                                    // summCard 50.
                                    if (cashBox.type == CashType.CASH.valueString) {
                                        imgId = R.drawable.ic_cash_small
                                        summCash += cashBox.money
                                    } else {
                                        imgId = R.drawable.ic_cashless_small
                                        summCard += cashBox.money
                                    }
                                    (childLayout.getChildAt(0) as ImageView)
                                        .setImageResource(imgId)
                                    (childLayout.getChildAt(1) as TextView).text =
                                        cashBox.name
                                    (childLayout.getChildAt(2) as TextView).text =
                                        numberFormat.format(cashBox.money)
                                }
                                params = LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                                valuesLayout.addView(mainReportLayout, params)
                                summBranch += cashBox.money
                            }
                        }
                        mainReportLayout = LayoutInflater.from(context)
                            .inflate(R.layout.cashboxes_footer_2_columns, null) as FrameLayout
                        childLayout = mainReportLayout[0] as ViewGroup
                        if (mainReportLayout != null && childLayout != null) {
                            (childLayout.getChildAt(0) as TextView).text =
                                resources.getString(R.string.label_total)
                            (childLayout.getChildAt(1) as TextView).text =
                                numberFormat.format(summBranch)
                        }
                        params = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        valuesLayout.addView(mainReportLayout, params)
                        summ += summBranch
                        valuesLayout.addView(
                            LayoutInflater.from(context)
                                .inflate(R.layout.report_separator, null)
                        )
                    }
                }
                // The summary rows are inserted at index 0 in reverse order, so they end up above
                // every section. The final top-down order is total cash, small separator, total
                // cashless, small separator, total sum, separator, then the groups.
                valuesLayout.addView(
                    LayoutInflater.from(context)
                        .inflate(R.layout.report_separator, null),
                    0
                )
                // Selected ids that match no box draw no section, but these totals are still
                // shown, as zeros if nothing matched.
                var mainReportLayout: FrameLayout = LayoutInflater.from(context)
                    .inflate(R.layout.cashboxes_footer_2_columns, null) as FrameLayout
                var childLayout: ViewGroup = mainReportLayout[0] as ViewGroup
                if (mainReportLayout != null && childLayout != null) {
                    (childLayout.getChildAt(0) as TextView).text =
                        resources.getString(R.string.label_total_sum).formatCurrency(
                            currency.orEmpty(), cashBoxesViewModel.isCurrencyLeft
                        )
                    (childLayout.getChildAt(1) as TextView).text =
                        numberFormat.format(summ)
                }
                var params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Inserted above the separator added just before, making the grand total the last
                // summary row before the groups.
                valuesLayout.addView(mainReportLayout, 0, params)
                valuesLayout.addView(
                    LayoutInflater.from(context)
                        .inflate(R.layout.report_separator_small, null),
                    0
                )
                mainReportLayout =
                    LayoutInflater.from(context).inflate(
                        R.layout.cashboxes_footer_2_columns,
                        null
                    ) as FrameLayout
                childLayout = mainReportLayout[0] as ViewGroup
                if (mainReportLayout != null && childLayout != null) {
                    (childLayout.getChildAt(0) as TextView).text =
                        resources.getString(R.string.label_total_cashless).formatCurrency(
                            currency.orEmpty(), cashBoxesViewModel.isCurrencyLeft
                        )
                    (childLayout.getChildAt(1) as TextView).text =
                        numberFormat.format(summCard)
                }
                params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Placed above the grand total. Together with the cash row inserted next, cash and
                // cashless add up to the value of summ.
                valuesLayout.addView(mainReportLayout, 0, params)
                valuesLayout.addView(
                    LayoutInflater.from(context)
                        .inflate(R.layout.report_separator_small, null),
                    0
                )
                mainReportLayout =
                    LayoutInflater.from(context).inflate(
                        R.layout.cashboxes_footer_2_columns,
                        null
                    ) as FrameLayout
                childLayout = mainReportLayout[0] as ViewGroup
                if (mainReportLayout != null && childLayout != null) {
                    (childLayout.getChildAt(0) as TextView).text =
                        resources.getString(R.string.label_total_cash).formatCurrency(
                            currency.orEmpty(), cashBoxesViewModel.isCurrencyLeft
                        )
                    (childLayout.getChildAt(1) as TextView).text =
                        numberFormat.format(summCash)
                }
                params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // Inserted last at index 0, so the cash total becomes the first row of the report.
                valuesLayout.addView(mainReportLayout, 0, params)
            } else {
                // With no branches and no company-wide group, the report is replaced by the
                // empty-data frame.
                emptyDataFrame.visibility = View.VISIBLE
                scrollView.visibility = View.GONE
                return
            }
        }
    }
}
