/*
 * Shows a paged list of reviews under a date header, driven by LiveData from an activity-scoped
 * RatesViewModel. Each filter emission is turned into a ReviewsRequest and compared with the last
 * one sent (filterInstance). A change in any field other than the page clears the list and
 * reloads, while a change in the page alone asks for the next page to append. ReviewsObserver
 * appends each new page, records it in lastAppendedPage, and switches between the list and the
 * empty background, showing errors as a top Snackbar. The date header follows the filter's range,
 * then the first review of each page, then the first visible row while scrolling.
 */
package com.beldaren.remonlineowner.ui.rates

import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.extentions.getLocale
import com.beldaren.remonlineowner.extentions.toDate
import com.beldaren.remonlineowner.extentions.toDateTime
import com.beldaren.remonlineowner.extentions.toStringISO
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.common.Failure
import com.beldaren.remonlineowner.model.common.Success
import com.beldaren.remonlineowner.model.repositories.FilterRepository
import com.beldaren.remonlineowner.model.sources.local.entities.ReviewsFilterEntity
import com.beldaren.remonlineowner.model.sources.remote.RemAuthenticator
import com.beldaren.remonlineowner.model.sources.remote.entities.request.ReviewsRequest
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReviewsResponse
import com.beldaren.remonlineowner.ui.BaseActivity
import com.beldaren.remonlineowner.ui.BaseFragment
import com.beldaren.remonlineowner.ui.rates.filter.FilterReviewsActivity
import com.beldaren.remonlineowner.ui.report.calendar.CalendarDialogActivity
import java.text.SimpleDateFormat
import timber.log.Timber

/**
 * The filter observer, the reviews observer and the swipe-refresh listener all read and write
 * filterInstance and lastAppendedPage, and they keep these two fields consistent with each other.
 */
class RatesFragment : BaseFragment() {

    private lateinit var ratesViewModel: RatesViewModel
    private lateinit var toolbar: Toolbar
    private lateinit var containerView: View
    private var periodPicker: CalendarDialogActivity? = null
    /**
     * Page number of the last response whose rows were appended. Zero means nothing is appended
     * yet, so any page-1 response counts as new.
     */
    private var lastAppendedPage = 0
    /**
     * Last request sent to the view model. It stays null until the first filter emission, and
     * while it is null a pull to refresh only stops the spinner.
     */
    private var filterInstance: ReviewsRequest? = null
    /**
     * Built in onCreate, before any view exists, and attached again to each new RecyclerView in
     * onViewCreated.
     */
    private lateinit var ratesAdapter: RatesAdapter
    /**
     * Month-and-year formatter, used only when the view model's range is MONTH. It is built in
     * onCreateView with the context locale, so it is ready before any observer can call
     * setDateHeader.
     */
    private lateinit var sdfMonth: SimpleDateFormat

    /**
     * While the user scrolls, this moves the header to the date stored as the tag of the first
     * visible row.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            Timber.d("ScrollState changed! $newState")
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val firstVisibleItemPos =
                (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            val viewAtPosition =
                (recyclerView.layoutManager as LinearLayoutManager)
                    .findViewByPosition(firstVisibleItemPos)

            // A row with no tag, or no view at all (for example when the list is empty), leaves
            // the header as it is.
            if (viewAtPosition == null || viewAtPosition.tag == null ){
                return
            }

            // With completelyVisible and acceptEndPointInclusion both false, this is true for any
            // row that is even partly on screen. Passing a null end date makes setDateHeader show
            // a single date.
            if ((recyclerView.layoutManager as LinearLayoutManager).isViewPartiallyVisible(
                    viewAtPosition,
                    false,
                    false
                )
            ) {
                setDateHeader(viewAtPosition.tag as Long, null)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so the fragment gets the activity's instance of the view model.
        // This fails with a NullPointerException if viewModelFactory is still null here.
        ratesViewModel = ViewModelProvider(
            requireActivity(),
            viewModelFactory!!
        )[RatesViewModel::class.java]

        // The adapter is created once per fragment instance. Its date format falls back to
        // "dd.M.yyyy" when the view model returns none.
        if (!this::ratesAdapter.isInitialized){
            ratesAdapter = RatesAdapter(
                requireContext(),
                ratesViewModel,
                ratesViewModel.getDateFormat() ?: "dd.M.yyyy",
                ratesViewModel.getTimeFormat()
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Timber.d("Creating rates fragment")
        val view = inflater.inflate(R.layout.fragment_rates, container, false)
        toolbar = view.findViewById(R.id.rates_toolbar)
        containerView = view.findViewById<View>(R.id.report_coordiantor)
        toolbar.inflateMenu(R.menu.rates_menu)
        toolbar.setOnMenuItemClickListener(ToolbarItemPicker())
        // All observers use viewLifecycleOwner, so they stop when the view is destroyed and are
        // registered again with each new view.
        ratesViewModel.reviewsLiveData.observe(viewLifecycleOwner, ReviewsObserver())

        ratesViewModel.filterLiveData.observe(viewLifecycleOwner, RatesFilterObserver())
        ratesViewModel.filterActiveLiveData.observe(viewLifecycleOwner, FilterStateObserver())
        // "LLLL" gives the stand-alone month name, so the month-range header reads as a month
        // followed by the year.
        sdfMonth = SimpleDateFormat(
            "LLLL yyyy",
            requireContext().getLocale()
        )
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ratesDataManager = LinearLayoutManager(context)
        // The view model's loading flag drives the swipe spinner, so the spinner also stops after
        // a load that a pull started.
        ratesViewModel.loadingLiveData.observe(
            viewLifecycleOwner,
            LoadingObserver()
        )
        requireView().findViewById<RecyclerView>(R.id.rate_recycler).layoutManager =
            ratesDataManager
        requireView().findViewById<RecyclerView>(R.id.rate_recycler).adapter =
            ratesAdapter

        requireView().findViewById<SwipeRefreshLayout>(R.id.rates_swipe_refresh)
            .setColorSchemeColors(resources.getColor(R.color.blue_primary))
        // A pull reloads the current filter from the first page. It clears the rows first so the
        // page-1 response replaces them instead of being appended after them.
        requireView().findViewById<SwipeRefreshLayout>(R.id.rates_swipe_refresh)
            .setOnRefreshListener {
                if (filterInstance != null) {
                    ratesAdapter.clearData()
                    requireView().findViewById<LinearLayout>(R.id.rates_default_background).visibility =
                        VISIBLE
                    // Resetting lastAppendedPage to 0 makes the page-1 response count as new, so it
                    // fills the cleared adapter.
                    lastAppendedPage = 0
                    // Set before the filter's page, so the filter observer finds it unchanged and
                    // page 1 is asked once, here.
                    filterInstance = filterInstance!!.copy(page = FilterRepository.DEFAULT_PAGE_NUMBER)
                    // This matches the first-filter path in RatesFilterObserver, which also marks
                    // the default page before loading.
                    ratesViewModel.markNextPage(FilterRepository.DEFAULT_PAGE_NUMBER)
                    refreshReviews(filterInstance!!)
                } else {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.rates_swipe_refresh).isRefreshing =
                        false
                }
            }
    }

    /**
     * The scroll listener is added here, in onResume, after the RecyclerView has its layout
     * manager and adapter.
     */
    override fun onResume() {
        super.onResume()
        requireView().findViewById<RecyclerView>(R.id.rate_recycler)
            .addOnScrollListener(scrollListener)
    }


    /**
     * Picks the header text. Only a start time gives that single date. A range that starts today
     * gives "today", whatever its end. A range of exactly one day ending one millisecond before
     * today gives "yesterday": for example, start 00:00:00.000 and end 23:59:59.999 of the
     * previous day differ by 86,399,999 ms, which is DAY_IN_MILLIS - 1. Any other one-day span
     * gives a single date. A longer span gives "start - end", unless the range kind is MONTH,
     * which gives the month name.
     */
    private fun setDateHeader(startedTime: Long, endedTime: Long?) {
        if (endedTime == null) {
            requireView().findViewById<TextView>(R.id.rates_date_text).text =
                startedTime.toDate((ratesViewModel.getDateFormat() ?: "dd.MM.yyyy"), false, requireContext())
        } else {
            if (DateUtils.isToday(startedTime)) {
                requireView().findViewById<TextView>(R.id.rates_date_text).text =
                    resources.getString(R.string.label_today)
            } else {
                if (DateUtils.isToday(startedTime + DateUtils.DAY_IN_MILLIS) && endedTime == startedTime + DateUtils.DAY_IN_MILLIS - 1) {
                    requireView().findViewById<TextView>(R.id.rates_date_text).text =
                        resources.getString(R.string.label_yesterday)
                } else {
                    // This checks the range kind stored in the view model, not the times passed
                    // in, so it decides whether the month format is used.
                    if (ratesViewModel.dateRange?.range != CalendarDialogActivity.Range.MONTH) {
                        if (endedTime - startedTime == DateUtils.DAY_IN_MILLIS - 1) {
                            requireView().findViewById<TextView>(R.id.rates_date_text).text =
                                startedTime.toDate(
                                    (ratesViewModel.getDateFormat() ?: "dd.MM.yyyy"),
                                    false
                                    ,requireContext()
                                )
                        } else {
                            requireView().findViewById<TextView>(R.id.rates_date_text).text =
                                startedTime.toDate(
                                    ratesViewModel.getDateFormat() ?: "dd.MM.yyyy",
                                    false,
                                    requireContext()
                                ) + " - " + endedTime.toDate(
                                    ratesViewModel.getDateFormat() ?: "dd.MM.yyyy",
                                    false,
                                    requireContext()
                                )
                        }
                    } else {
                        requireView().findViewById<TextView>(R.id.rates_date_text).text =
                            sdfMonth.format(startedTime).capitalize()
                    }
                }
            }
        }
    }

    /**
     * The only place where the fragment asks the view model to load, so every load goes through
     * the filter observer or the refresh listener.
     */
    private fun refreshReviews(reviewsFilter: ReviewsRequest) {
        ratesViewModel.loadReviews(reviewsFilter)
    }

    /**
     * Mirrors the loading flag onto the SwipeRefreshLayout spinner.
     */
    inner class LoadingObserver : Observer<Boolean> {

        override fun onChanged(t: Boolean) {
            requireView().findViewById<SwipeRefreshLayout>(R.id.rates_swipe_refresh).isRefreshing = t
        }

    }

    /**
     * Handles each load result. A successful result updates the rows, the end flag and the list or
     * empty-state view. A failure shows a message, except for the unauthorized code and 409.
     */
    inner class ReviewsObserver : Observer<ApiResponse<ReviewsResponse>> {

        override fun onChanged(t: ApiResponse<ReviewsResponse>) {
            when (t) {
                is Success -> {
                    val reviews = t.data.data
                    // A response for the page already handled (lastAppendedPage) adds no rows, for
                    // example when LiveData delivers the last value again to a new view. Only the
                    // end flag is updated, set when the total count equals the items already
                    // shown.
                    if (t.data.page == lastAppendedPage) {
                        (requireView().findViewById<RecyclerView>(R.id.rate_recycler).adapter as RatesAdapter).setData(
                            null,
                            t.data.count == (requireView().findViewById<RecyclerView>(R.id.rate_recycler).adapter as RatesAdapter).itemCount
                        )
                    } else {
                        (requireView().findViewById<RecyclerView>(R.id.rate_recycler).adapter as RatesAdapter).setData(
                            reviews,
                            false
                        )
                        lastAppendedPage = t.data.page
                    }
                    // The count is the total from the response, not the size of this page, so the
                    // list stays visible when a later page comes back empty.
                    if (t.data.count > 0) {
                        requireView().findViewById<RecyclerView>(R.id.rate_recycler).visibility =
                            VISIBLE
                        // The header starts at the date of the first review on this page; a later
                        // page may come empty when the count is a multiple of the page size.
                        reviews.firstOrNull()?.let { setDateHeader(it.createdAt.toDateTime().time, null) }
                        requireView().findViewById<LinearLayout>(R.id.rates_default_background).visibility =
                            GONE
                    } else {
                        requireView().findViewById<RecyclerView>(R.id.rate_recycler).visibility =
                            GONE
                        requireView().findViewById<LinearLayout>(R.id.rates_default_background).visibility =
                            VISIBLE
                    }
                }
                is Failure -> {
                    Timber.d("ShowSnack")

                    // An unauthorized response returns at once and shows no message from here.
                    if (t.code == RemAuthenticator.UNAUTHORIZED_CODE) {
                        return
                    }

                    // A 409 is passed to the host activity's processRequestError with the
                    // coordinator view, so the host must be a BaseActivity.
                    if (t.code == 409) {
                        (requireActivity() as BaseActivity).processRequestError(t, containerView)
                        return
                    }

                    // A string resource id, when present, takes priority over the raw error
                    // message.
                    val errString =
                        if (t.stringId != null) getString(t.stringId!!) else t.errorMessage
                    val snack = Snackbar
                        .make(
                            containerView,
                            errString,
                            BaseTransientBottomBar.LENGTH_LONG
                        )
                        .setBackgroundTint(resources.getColor(R.color.red100_mobile))

                    val view = snack.view
                    // The cast requires the Snackbar's parent to give FrameLayout.LayoutParams.
                    // Setting TOP gravity moves the bar to the top of the container instead of the
                    // bottom.
                    val params = view.layoutParams as FrameLayout.LayoutParams
                    params.gravity = Gravity.TOP
                    view.layoutParams = params

                    snack.show()
                }
            }
        }
    }

    /**
     * Swaps the filter icon between its used and plain drawables. A null value changes nothing.
     */
    inner class FilterStateObserver : Observer<Boolean> {

        override fun onChanged(t: Boolean?) {
            t?.let {
                if (it) {
                    toolbar.menu.findItem(R.id.action_rate_filter).icon = resources.getDrawable(
                        R.drawable.ic_filter_used,
                        null
                    )
                } else {
                    toolbar.menu.findItem(R.id.action_rate_filter).icon = resources.getDrawable(
                        R.drawable.ic_filter,
                        null
                    )
                }
            }
        }
    }

    /**
     * Returns true for every item, so the toolbar treats all clicks, including unknown ids, as
     * handled.
     */
    inner class ToolbarItemPicker : Toolbar.OnMenuItemClickListener {

        override fun onMenuItemClick(item: MenuItem?): Boolean {
            when (item?.itemId) {
                // Opens the calendar dialog with no extras.
                R.id.action_rate_date_range -> {
                    startActivity(
                        Intent(
                            requireContext(),
                            CalendarDialogActivity::class.java
                        )
                    )
                }
                R.id.action_rate_filter -> {
                    // The filter screen is started from the activity, so the transition override
                    // that follows applies to that launch.
                    requireActivity().startActivity(
                        Intent(
                            requireContext(),
                            FilterReviewsActivity::class.java
                        )
                    )
                    // This must run right after startActivity, or the slide-up transition is not
                    // used.
                    requireActivity().overridePendingTransition(
                        R.transition.transition_down_up,
                        R.transition.no_animation_transition
                    )
                }
            }
            return true
        }
    }

    /**
     * Turns each filter emission into a load decision and then refreshes the date header from the
     * filter's range.
     */
    inner class RatesFilterObserver : Observer<ReviewsFilterEntity> {
        override fun onChanged(t: ReviewsFilterEntity) {
            Timber.d("Filter changed val : $t")
            // On the first emission the request always uses DEFAULT_PAGE_NUMBER and ignores
            // t.page, so the list starts from the first page even if the stored filter points to a
            // later one.
            if (filterInstance == null) {
                val filter = ReviewsRequest(
                    t.markFrom,
                    t.markTo,
                    t.dateRange?.start.toStringISO(isUtc = true),
                    t.dateRange?.end.toStringISO(isUtc = true),
                    t.branchIds,
                    FilterRepository.DEFAULT_PAGE_NUMBER,
                    t.pageSize
                )
                filterInstance = filter
                Timber.d("Filter changed first: $t")
                ratesAdapter.clearData()
                requireView().findViewById<LinearLayout>(R.id.rates_default_background).visibility =
                    VISIBLE
                ratesViewModel.markNextPage(FilterRepository.DEFAULT_PAGE_NUMBER)
                lastAppendedPage = 0
                refreshReviews(
                    filterInstance!!
                )
            } else {
                // Later emissions keep t.page, so a page change made elsewhere can load that page.
                val filter = ReviewsRequest(
                    t.markFrom,
                    t.markTo,
                    t.dateRange?.start.toStringISO(isUtc = true),
                    t.dateRange?.end.toStringISO(isUtc = true),
                    t.branchIds,
                    t.page,
                    t.pageSize
                )
                // ReviewsRequest is compared by value through its data-class equality. An emission
                // equal to the last request loads nothing. This covers a re-delivered value after
                // the view is recreated.
                if (filterInstance != filter) {
                    Timber.d("Filter changed page: ${t.page}  >= ${filterInstance!!.page}")
                    // Other fields changed means a new query, so the list is cleared. Only the
                    // page changed means the next page, which is appended to the current rows.
                    if (filterInstance!!.copy(page = t.page) != filter) {
                        ratesAdapter.clearData()
                        requireView().findViewById<LinearLayout>(R.id.rates_default_background).visibility =
                            VISIBLE
                        lastAppendedPage = 0
                        refreshReviews(
                            filter
                        )
                    } else {
                        refreshReviews(
                            filter
                        )
                    }
                    // Stored only after the load is started, so the next emission is compared with
                    // the request that was just sent.
                    filterInstance = filter
                }
            }

            // With no date range the start falls back to 0 and the end is null, so the header
            // shows the single-date form of time 0. A successful response with rows later replaces
            // it with the first review's date.
            val startedTime = t.dateRange?.start ?: 0L
            val endedTime = t.dateRange?.end
            setDateHeader(startedTime, endedTime)
        }
    }
}
