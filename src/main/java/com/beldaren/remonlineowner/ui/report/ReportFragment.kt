/*
 * Shows a swipeable report with one page per date range and keeps the toolbar date label in step
 * with the selected page. All state lives in the activity-scoped ReportViewModel: the range list,
 * current and restored position, the active and filter date info, the filter flag and a calendar
 * trigger. The pager adapter keys each page by its range start. Page swipes pass the position to
 * the view model, which either re-diffs the adapter or updates the label and the filter range.
 * refreshReport rebuilds the pager whenever the date info changes, after the filter screen returns
 * a true result or on resume.
 */
package com.beldaren.remonlineowner.ui.report

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.adapter.FragmentViewHolder
import androidx.viewpager2.widget.ViewPager2
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.extentions.reduceDragSensitivity
import com.beldaren.remonlineowner.extentions.toDate
import com.beldaren.remonlineowner.ui.BaseFragment
import com.beldaren.remonlineowner.ui.report.calendar.CalendarDialogActivity
import com.beldaren.remonlineowner.ui.report.calendar.DateInfo
import com.beldaren.remonlineowner.ui.report.filter.FilterReportActivity
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import timber.log.Timber

class ReportFragment : BaseFragment() {
    private lateinit var toolbar: Toolbar
    /**
     * Set once the trigger observer starts the calendar and never reset here, so the trigger opens
     * the calendar at most once per fragment instance.
     */
    private var calendarOpened = false
    /**
     * Kept as one instance so refreshReport can unregister it and register the same object again.
     */
    private val swipeListener = SwipeListener()
    /**
     * Milliseconds added to UTC for local day boundaries: the zone's raw offset plus its
     * daylight-saving amount, which is 0 for zones without DST.
     */
    private var timeOffset: Int =
        (TimeZone.getDefault().rawOffset + TimeZone.getDefault().dstSavings)
    /**
     * Start of the current local day: subtracting the remainder modulo a day floors the shifted
     * time. For example, with a 3 h offset and a shifted now of 5 days + 2 h, removing the 2 h
     * remainder gives exactly 5 days.
     */
    private var startDate: Long =
        System.currentTimeMillis() + timeOffset - (System.currentTimeMillis() + timeOffset) % DateUtils.DAY_IN_MILLIS
    /**
     * Initial value only; setTitleAndSubtitle overwrites it with the selected page's range end
     * before any label is drawn.
     */
    private var endDate: Long =
        System.currentTimeMillis() + timeOffset - (System.currentTimeMillis()) % DateUtils.DAY_IN_MILLIS +
                DateUtils.DAY_IN_MILLIS - 1
    private lateinit var pagesAdapter: ReportPagerAdapter
    /**
     * Range kind of the current date info; it decides whether the label reads today, a month name
     * or a from–to span.
     */
    private var period:CalendarDialogActivity.Range = CalendarDialogActivity.Range.DAY
    /**
     * Held as a field so the trigger observer can write false back after handling a true value.
     */
    private lateinit var calendarTriggerLiveData: MutableLiveData<Boolean>

    /**
     * Built in onCreateView and used only for MONTH labels.
     */
    private lateinit var sdfMonth: SimpleDateFormat
    private lateinit var reportViewModel: ReportViewModel
    private lateinit var reportPager: ViewPager2
    /**
     * The Int input is ignored by FilterReportContract; launch(0) only starts the screen.
     */
    private lateinit var reportFilterLauncher: ActivityResultLauncher<Int>


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val fragmentView = inflater.inflate(R.layout.fragment_report, container, false)
        // Registered in onCreateView, before the fragment reaches STARTED, which
        // registerForActivityResult requires. A true result reloads the report with the view
        // model's current date info.
        reportFilterLauncher =
            registerForActivityResult(FilterReportContract()) { isUpdateReport: Boolean ->
                if (isUpdateReport) {
                    refreshReport(reportViewModel.getDateInfo())
                }
            }
        toolbar = fragmentView.findViewById(R.id.report_toolbar)
        toolbar.inflateMenu(R.menu.report_menu)
        toolbar.setOnMenuItemClickListener(ToolbarItemPicker())

        reportPager = fragmentView.findViewById(R.id.report_pager)
        // The pager does not save its own state; the position is restored from the view model in
        // onViewCreated instead.
        reportPager.isSaveEnabled = false
        reportPager.reduceDragSensitivity()
        // Keeps two pages alive on each side of the visible one, so neighbouring reports stay
        // loaded while swiping.
        reportPager.offscreenPageLimit = 2

        // Activity scope lets the ranges and position outlive this fragment's view; the
        // double-bang throws if BaseFragment has not supplied a factory.
        reportViewModel = ViewModelProvider(
            requireActivity(),
            viewModelFactory!!
        ).get(ReportViewModel::class.java)

        // Bound to viewLifecycleOwner, so the observer is dropped when the view is destroyed and
        // added again with the next view.
        reportViewModel.getFilterActiveLiveData().observe(viewLifecycleOwner, FilterStateObserver())

        calendarTriggerLiveData = reportViewModel.getCalendarTrigger()
        calendarTriggerLiveData.observe(viewLifecycleOwner, CalendarTriggerObserver())

        // Child fragment manager and fragment lifecycle make each page fragment a child of this
        // fragment.
        pagesAdapter = ReportPagerAdapter(
            childFragmentManager,
            lifecycle
        ).also {
            it.setDates(reportViewModel.getDates())
            Timber.d("Position got: ${reportViewModel.getCurrentPosition()}")
        }

        reportPager.adapter = pagesAdapter

        // Month names fall back to Russian unless the device language is Russian or Ukrainian
        sdfMonth = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

            if ("ru" == "ru") {
                // Before API 24 only the single configuration locale exists. Tags such as "uk-UA"
                // keep the default locale, while "en-US" formats month names in Russian.
                val cnf = resources.configuration.locale.toLanguageTag()
                if (cnf.contains("ru") || cnf.contains("uk")) {
                    SimpleDateFormat("LLLL yyyy")
                } else {
                    SimpleDateFormat(
                        "LLLL yyyy",
                        Locale("ru", "RU")
                    )
                }
            } else {
                SimpleDateFormat("LLLL yyyy")
            }
        } else {

            (if ("ru" == "ru") {
                // From API 24 the first entry of the locale list is checked, with the same
                // substring test as the older branch.
                val cnf = resources.configuration.locales[0].toLanguageTag()

                if (cnf.contains("ru") || cnf.contains("uk")) {
                    SimpleDateFormat("LLLL yyyy")
                } else {
                    SimpleDateFormat(
                        "LLLL yyyy",
                        Locale("ru", "RU")
                    )
                }
            } else {
                SimpleDateFormat("LLLL yyyy")
            }).also {
                Timber.d("Current locales: ${resources.configuration.locales[0]}")
            }
        }
        return fragmentView
    }

    /**
     * Any difference in start, end or range kind between the active date info and the filter date
     * info triggers a full refresh with the filter's values.
     */
    override fun onResume() {
        super.onResume()
        val dateInfo = reportViewModel.getDateInfo()
        val filterRange = reportViewModel.getFilterDateInfo()
        Timber.d("Filter range: $filterRange")
        if (dateInfo.start != filterRange?.start || dateInfo.end != filterRange.end || dateInfo.range != filterRange.range) {
            refreshReport(filterRange)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Posted so it runs after the pager is laid out with its adapter attached. With no saved
        // position (-1), three or more ranges open at index 2 and a single range opens at 0. With
        // exactly two ranges the pager stays at its default index.
        reportPager.post {
            Timber.d("Report size: ${reportViewModel.getDates().size}")
            if (reportViewModel.restorePosition() == -1) {
                if (reportViewModel.getDates().size >= 3)
                    reportPager.setCurrentItem(2, false)
                if (reportViewModel.getDates().size == 1)
                    reportPager.setCurrentItem(0, false)
            } else {
                Timber.d("Restoring pos: ${reportViewModel.restorePosition()}")
                reportPager.setCurrentItem(
                    reportViewModel.restorePosition(),
                    false
                )
            }
            setTitleAndSubtitle()
            reportViewModel.setCurrentPosition(reportPager.currentItem)
            // Registered last, so the selection made programmatically above does not reach
            // onPageSelected and the view model.
            reportPager.registerOnPageChangeCallback(swipeListener)
        }
    }

    /**
     * Sets only the date label, from the range at the current page. Checks run in order: today
     * (unless the period is WEEK or MONTH), then yesterday (start plus one day is today and the
     * span is one day minus 1 ms). After that come a single date for a one-day span, the month
     * name for MONTH, and otherwise "start - end". For example, start 0 and end 86,399,999 is a
     * one-day span. The double-bang on view throws if this runs after the view is destroyed.
     */
    private fun setTitleAndSubtitle() {
        Timber.d("Timezone: ${TimeZone.getDefault().displayName}")
        endDate = reportViewModel.getDates(reportPager.currentItem).second
        startDate = reportViewModel.getDates(reportPager.currentItem).first
        period = reportViewModel.getDateInfo().range
        Timber.d("Timestamps : start - ${startDate} end - $endDate - current = ${System.currentTimeMillis() + timeOffset - (System.currentTimeMillis() + timeOffset) % DateUtils.DAY_IN_MILLIS}")
        Timber.d("Yesterday: ${System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS - (System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS + timeOffset)
                    % DateUtils.DAY_IN_MILLIS}")
        when {
            DateUtils.isToday(startDate) && period != CalendarDialogActivity.Range.WEEK
                    && period != CalendarDialogActivity.Range.MONTH ->
                                view!!.findViewById<TextView>(R.id.report_date_text).text =
                                    resources.getString(R.string.label_today)
            DateUtils.isToday(startDate + DateUtils.DAY_IN_MILLIS) && endDate == startDate + DateUtils.DAY_IN_MILLIS - 1 ->
                    view!!.findViewById<TextView>(R.id.report_date_text).text =
                        resources.getString(R.string.label_yesterday)
            else -> {
                when {
                    // Date text uses the view model's format, or "dd.MM.yyyy" when it returns
                    // null.
                    endDate - startDate == DateUtils.DAY_IN_MILLIS - 1 ->
                            view!!.findViewById<TextView>(R.id.report_date_text).text =
                                startDate.toDate(reportViewModel.getDateFormat() ?: "dd.MM.yyyy", context = requireContext())
                    period == CalendarDialogActivity.Range.MONTH ->
                            view!!.findViewById<TextView>(R.id.report_date_text).text =
                                sdfMonth.format(startDate).capitalize()
                    else ->
                            view!!.findViewById<TextView>(R.id.report_date_text).text =
                                "${startDate.toDate(reportViewModel.getDateFormat() ?: "dd.MM.yyyy", context = requireContext())} - ${endDate.toDate(reportViewModel.getDateFormat() ?: "dd.MM.yyyy", context = requireContext())}"
                }
                Timber.d("Result period: $startDate - ${endDate - timeOffset}")
            }
        }
    }

    /**
     * Order matters. The view model is cleared and given the new date info first, so getDates
     * returns the new ranges. The old adapter is emptied and detached and the swipe listener
     * removed, so rebuilding sends no page selections to the view model. The report is loaded for
     * the stored position before the posted block selects that page, re-registers the listener and
     * redraws the label.
     */
    private fun refreshReport(dateInfo: DateInfo) {
        reportViewModel.clearReportData()
        reportViewModel.setDateInfo(dateInfo)

        (reportPager.adapter as ReportPagerAdapter).clearData()
        reportPager.adapter = null
        reportPager.unregisterOnPageChangeCallback(swipeListener)

        reportPager.invalidate()
        reportPager.isSaveEnabled = false
        reportPager.offscreenPageLimit = 2

        reportPager.adapter = ReportPagerAdapter(
            childFragmentManager,
            lifecycle
        )
            .also { adapter ->
                adapter.setDates(reportViewModel.getDates())
            }
        pagesAdapter.setDates(reportViewModel.getDates())


        reportViewModel.loadReport(reportViewModel.getCurrentPosition())
        reportPager.post {
            reportPager.setCurrentItem(reportViewModel.getCurrentPosition(), false)
            reportPager.registerOnPageChangeCallback(swipeListener)
            reportViewModel.setCurrentPosition(reportPager.currentItem)
            setTitleAndSubtitle()
        }
    }

    /**
     * A true result from setCurrentPosition is answered by re-diffing the adapter with the view
     * model's ranges. The diff is posted, so the adapter is not changed while the pager is
     * dispatching the selection. A false result updates the label and sets the filter date range
     * from the new position.
     */
    inner class SwipeListener : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            Timber.d("set position: $position dates size: ${reportViewModel.getDates().size}")
            if (reportViewModel.setCurrentPosition(position)) {
                reportPager.post {
                    (reportPager.adapter as ReportPagerAdapter).setDates(reportViewModel.getDates())
                }
            } else {
                setTitleAndSubtitle()
                reportViewModel.setFilterDateRange(position)
            }
            Timber.d("First of viewmodel: ${reportViewModel.getDates(position).first}")
        }
    }

    /**
     * Item ids are range start times, and containsItem answers from the same list, so
     * FragmentStateAdapter keeps a page's fragment while its start still exists. Two ranges with
     * the same start would share one id. Pages are created from their index only.
     */
    private inner class ReportPagerAdapter(
        fragmentManager: FragmentManager,
        lifecycle: Lifecycle
    ) : FragmentStateAdapter(fragmentManager, lifecycle) {

        private val dates = ArrayList<Pair<Long, Long>>()

        fun setDates(incomeDates: ArrayList<Pair<Long, Long>>) {
            // The diff is computed against the old list before it is replaced, then dispatched as
            // insert, remove and move notifications, so surviving pages keep their fragments.
            DiffUtil.calculateDiff(PagerDiffUtil(this.dates, incomeDates)).apply {
                dates.clear()
                dates.addAll(incomeDates)
                dispatchUpdatesTo(this@ReportPagerAdapter)
            }

        }

        fun clearData() {
            dates.clear()
            // Empties the adapter with a full reset; refreshReport calls it before detaching the
            // adapter.
            notifyDataSetChanged()
        }

        override fun containsItem(itemId: Long): Boolean {
            return dates.any { it.first == itemId }
        }

        override fun getItemId(position: Int): Long {
            return dates[position].first
        }

        override fun getItemCount(): Int {
            return dates.size
        }

        override fun createFragment(position: Int): Fragment {
            Timber.d("Creating fragment ... ")
            return ReportPageFragment.newInstance(position)
        }

        override fun onBindViewHolder(
            holder: FragmentViewHolder,
            position: Int,
            payloads: MutableList<Any>
        ) {
            super.onBindViewHolder(holder, position, payloads)
        }

    }


    inner class ToolbarItemPicker : Toolbar.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem?): Boolean {
            // Returns true for every item, so every toolbar click counts as handled, including ids
            // not matched here.
            when (item?.itemId) {
                R.id.action_date_range -> {
                    startActivity(
                        Intent(
                            requireContext(),
                            CalendarDialogActivity::class.java
                        )
                    )
                }
                R.id.action_report_filter -> {
                    if (this@ReportFragment::reportFilterLauncher.isInitialized) {
                        reportFilterLauncher.launch(0)
                        // Applied right after the launch so the filter screen slides in with these
                        // animations.
                        requireActivity().overridePendingTransition(
                            R.transition.transition_down_up,
                            R.transition.no_animation_transition
                        )
                    }
                }
            }
            return true
        }
    }

    inner class FilterStateObserver : Observer<Boolean> {
        override fun onChanged(active: Boolean?) {
            // A null value is ignored; true shows the used-filter icon, false the plain one.
            active?.let {
                if (it) {
                    toolbar.menu.findItem(R.id.action_report_filter)
                        .icon = resources.getDrawable(
                        R.drawable.ic_filter_used, null
                    )
                } else {
                    toolbar.menu.findItem(R.id.action_report_filter)
                        .icon = resources.getDrawable(
                        R.drawable.ic_filter, null
                    )
                }
            }
        }
    }

    inner class CalendarTriggerObserver : Observer<Boolean> {
        /**
         * After handling, the value is reset to false so a later observer, for example after the
         * view is recreated, does not receive a stale true. The false written here comes back
         * through onChanged and does nothing.
         */
        override fun onChanged(triggered: Boolean) {
            if (triggered) {
                if (!calendarOpened) {
                    startActivity(Intent(requireContext(), CalendarDialogActivity::class.java))
                    calendarOpened = true
                }
                calendarTriggerLiveData.value = false
            }
        }
    }



    class FilterReportContract : ActivityResultContract<Int, Boolean>() {

        override fun createIntent(context: Context, input: Int): Intent {
            return Intent(context, FilterReportActivity::class.java)
        }

        /**
         * Only RESULT_OK counts as a reason to refresh; the returned intent is not read.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            return resultCode == Activity.RESULT_OK
        }
    }

    class PagerDiffUtil(
        private val oldList: List<Pair<Long, Long>>,
        private val newList: List<Pair<Long, Long>>
    ) : DiffUtil.Callback() {

        enum class PayloadKey { VALUE }

        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        /**
         * Both identity and content compare start and end, so a range whose end changes counts as
         * removed and re-inserted rather than changed in place.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].first == newList[newItemPosition].first
                    && oldList[oldItemPosition].second == newList[newItemPosition].second
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].first == newList[newItemPosition].first
                    && oldList[oldItemPosition].second == newList[newItemPosition].second

        }

        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
            return listOf(PayloadKey.VALUE)
        }
    }
}
