/*
 * Shows a list of employees held by EmployeesViewModel and lets the user call or text them. The
 * view model's loadingStatus, employees and employeesResult LiveData drive the refresh spinner,
 * the list with its empty placeholder, and error snackbars. Swipe-to-refresh and the first
 * onResume start loading. A phone or SMS tap on an adapter row acts at once when the row has one
 * number; otherwise a row per number is built into a bottom sheet. A call that needs CALL_PHONE
 * first stores its number in phoneToAction, and the permission callback reads it from there after
 * the request returns.
 */
package com.beldaren.remonlineowner.ui.employees

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.extentions.dpToInt
import com.beldaren.remonlineowner.extentions.hideBottomSheet
import com.beldaren.remonlineowner.extentions.openHideBottomSheet
import com.beldaren.remonlineowner.extentions.phoneByMask
import com.beldaren.remonlineowner.model.common.ApiResponse
import com.beldaren.remonlineowner.model.common.Failure
import com.beldaren.remonlineowner.model.sources.local.entities.EmployeeEntity
import com.beldaren.remonlineowner.model.sources.remote.RemAuthenticator
import com.beldaren.remonlineowner.model.sources.remote.entities.response.LatestLoginsListResponse
import com.beldaren.remonlineowner.ui.BaseActivity
import com.beldaren.remonlineowner.ui.BaseFragment
import timber.log.Timber

class EmployeesFragment : BaseFragment(), EmployeesAdapter.ClickListener {

    private lateinit var employeesViewModel: EmployeesViewModel

    /**
     * Created as a property initializer, so the launcher is registered while the fragment is being
     * constructed. On grant, callAction is called with no arguments and so uses the number stored
     * in phoneToAction before the launch; on denial nothing happens.
     */
    private val permReqLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                callAction()
            }
        }

    private lateinit var employeesRecycler: RecyclerView
    private lateinit var employeesAdapter: EmployeesAdapter

    private lateinit var defaultFrame: LinearLayout
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<View>

    /**
     * Carries the chosen number across the permission request; callAction then overwrites it with
     * the masked form.
     */
    private var phoneToAction = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Scoped to this fragment rather than to its view, so the loaded list survives view
        // re-creation; throws if the factory from BaseFragment is null.
        employeesViewModel = ViewModelProvider(this, viewModelFactory!!).get(EmployeesViewModel::class.java)

        val root = inflater.inflate(R.layout.fragment_employees, container, false)

        employeesRecycler = root.findViewById(R.id.employees_recycler)
        employeesRecycler.layoutManager = LinearLayoutManager(context)
        // The adapter gets one pattern made of both formats joined by a space, e.g. "dd.MM.yyyy"
        // and "HH:mm" give "dd.MM.yyyy HH:mm".
        employeesAdapter =
            EmployeesAdapter(
                context?.applicationContext,
                "${employeesViewModel.dateFormat} ${employeesViewModel.timeFormat}"
            )
                .also {
                    it.setClickListener(this)
                }
        employeesRecycler.adapter = employeesAdapter

        employeesRecycler.setHasFixedSize(true)

        // Bound to viewLifecycleOwner, so the observers are removed with the view and a re-created
        // view adds no duplicates.
        employeesViewModel.loadingStatus.observe(viewLifecycleOwner, LoadingObserver())
        employeesViewModel.employees.observe(viewLifecycleOwner, EmployeesObserver())
        employeesViewModel.employeesResult.observe(viewLifecycleOwner, EmployeesResultObserver())

        defaultFrame = root.findViewById(R.id.employees_default_frame)
        swipeRefresh = root.findViewById<SwipeRefreshLayout>(
            R.id.employees_swipe_refresh_layout
        ).apply {

            setColorSchemeColors(resources.getColor(R.color.blue_primary))
            setOnRefreshListener(SwipeListener())
        }

        // The sheet goes through hideBottomSheet before any phone is tapped; it is opened only by
        // the two click handlers.
        bottomSheetBehavior = BottomSheetBehavior.from(root.findViewById(R.id.phone_bottom_sheet))
        bottomSheetBehavior.hideBottomSheet()

        bottomSheetBehavior.addBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            // Whenever the sheet settles in STATE_COLLAPSED, hideBottomSheet is applied to it
            // again.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_COLLAPSED)
                    bottomSheetBehavior.hideBottomSheet()
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })
        return root
    }

    /**
     * Paired with onStop, so the adapter receives preference changes only while the fragment is
     * started.
     */
    override fun onStart() {
        super.onStart()
        // Register listener
        context?.getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)
            ?.registerOnSharedPreferenceChangeListener(employeesAdapter)
    }

    override fun onResume() {
        super.onResume()
        // Only the first resume, or one after a load that never set a value, fetches data; later
        // reloads come from swipe-to-refresh.
        if (employeesViewModel.employees.value == null) {
            Timber.d("Resume employees")
            employeesViewModel.loadData()
        }
    }

    override fun onStop() {
        super.onStop()
        // Un-register listener
        context?.getSharedPreferences(getString(R.string.prefs_name), Context.MODE_PRIVATE)
            ?.unregisterOnSharedPreferenceChangeListener(employeesAdapter)
    }

    override fun onPhoneClick(phones: List<String>) {
        // An empty list also takes the else branch and opens a sheet with no rows.
        if (phones.size == 1) {
            if (hasPermissions(requireContext())) {
                callAction(phones.first())
            } else {
                // Launch perm asking
                phoneToAction = phones.first()      // remember
                permReqLauncher.launch(Manifest.permission.CALL_PHONE)
            }
        } else {

            // Rows from an earlier tap are cleared so the sheet lists only this employee's
            // numbers.
            requireView().findViewById<LinearLayout>(R.id.phones_layout).removeAllViews()

            // There are more then one phone
            for (phone in phones) {
                (LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_call_phone, null) as LinearLayout).apply {

                    // Show masked phone
                    (getChildAt(0) as TextView).text =
                        phone.phoneByMask(employeesViewModel.maskPhone)

                    // The tag keeps the raw number for the click handler, while the text shows the
                    // masked one.
                    tag = phone
                    setOnClickListener {
                        val tagPhone = (it as LinearLayout).tag as String

                        if (hasPermissions(requireContext())) {
                            callAction(tagPhone)
                        } else {
                            // Launch perm asking
                            phoneToAction = tagPhone      // remember
                            permReqLauncher.launch(Manifest.permission.CALL_PHONE)
                        }
                    }

                    // Add view to layout
                    val params = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    // Adds 16dp above and below each row and keeps the default side margins.
                    params.setMargins(
                        params.leftMargin, 16.dpToInt,
                        params.rightMargin, 16.dpToInt
                    )

                    requireView().findViewById<LinearLayout>(R.id.phones_layout)
                        .addView(
                            this,
                            params
                        )
                }
            }
            bottomSheetBehavior.openHideBottomSheet()
        }
    }

    /**
     * No permission check is made here, since the SMS is sent by another app through
     * ACTION_SENDTO.
     */
    override fun onSmsClick(phones: List<String>) {
        if (phones.size == 1) {

            sendSmsAction(phones.first())
            return
        }

        // There are more then one phone
        requireView().findViewById<LinearLayout>(R.id.phones_layout).removeAllViews()

        // As in onPhoneClick, an empty list opens an empty sheet.
        for (phone in phones) {
            (LayoutInflater.from(requireContext())
                .inflate(R.layout.item_call_sms, null) as LinearLayout).apply {

                // Show masked phone
                (getChildAt(0) as TextView).text = phone.phoneByMask(employeesViewModel.maskPhone)

                tag = phone
                setOnClickListener { sendSmsAction((it as LinearLayout).tag as String) }

                // Add view to layout
                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.setMargins(
                    params.leftMargin, 16.dpToInt,
                    params.rightMargin, 16.dpToInt
                )

                requireView().findViewById<LinearLayout>(R.id.phones_layout)
                    .addView(
                        this,
                        params
                    )
            }

        }
        bottomSheetBehavior.openHideBottomSheet()
    }

    private fun sendSmsAction(phone: String) {
        // The raw, unmasked number goes into the sms: URI, and the chooser gets an empty title.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("sms:$phone"))
        try {
            startActivity(Intent.createChooser(intent, ""))
        } catch (e: Exception) {
            // Any exception from startActivity, such as no app handling the intent, becomes a
            // snackbar message.
            showSnackError("No app to send")
        }
    }

    private fun hasPermissions(context: Context): Boolean {
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * The default for phone is read when the call is made, which is how the permission callback
     * reaches the stored number. The masked number is written back into phoneToAction and used in
     * the tel: URI. If the host activity is not a BaseActivity, the safe cast yields null and no
     * intent is started.
     */
    private fun callAction(
        phone: String = phoneToAction,
        action: String = Intent.ACTION_DIAL
    ) {
        phoneToAction = phone.phoneByMask(employeesViewModel.maskPhone)
        val intent = Intent(action, Uri.parse("tel:$phoneToAction"))
        (requireActivity() as? BaseActivity)?.startIntent(intent)
    }

    inner class SwipeListener : SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            Timber.d("Swipe employees")
            // The spinner is shown at once; after that, LoadingObserver keeps it in step with the
            // view model.
            swipeRefresh.isRefreshing = true
            employeesViewModel.loadData()
        }
    }

    inner class LoadingObserver : Observer<Boolean> {
        /**
         * A null value is ignored; otherwise the spinner follows the loading flag directly.
         */
        override fun onChanged(loading: Boolean?) {
            loading?.let {
                swipeRefresh.isRefreshing = it
                if (it) Timber.d("Not Loading") else Timber.d("Loading ...")
            }
        }
    }

    inner class EmployeesObserver : Observer<List<EmployeeEntity>> {
        /**
         * The adapter gets the list in both branches, so an empty result also replaces any rows
         * shown before.
         */
        override fun onChanged(employees: List<EmployeeEntity>) {
            Timber.d("Employees out: $employees")
            // An empty list shows the placeholder and empties the adapter.
            if (employees.isEmpty()) {
                defaultFrame.visibility = View.VISIBLE
            } else {
                defaultFrame.visibility = View.GONE
            }
            employeesAdapter.setData(employees)
        }
    }

    inner class EmployeesResultObserver : Observer<ApiResponse<LatestLoginsListResponse>?> {
        /**
         * Only Failure results are acted on; any other result, or null, leaves the screen
         * unchanged.
         */
        override fun onChanged(remEmployees: ApiResponse<LatestLoginsListResponse>?) {
            if (remEmployees is Failure) {

                Timber.d("ShowSnack")

                // An unauthorized failure ends here with no message.
                if (remEmployees.code == RemAuthenticator.UNAUTHORIZED_CODE) return

                // A 409 failure is handed to the host BaseActivity together with the placeholder
                // frame, and no snackbar is shown; the unchecked cast throws if the host is
                // another activity.
                if (remEmployees.code == 409) {
                    (requireActivity() as BaseActivity).processRequestError(
                        remEmployees,
                        defaultFrame
                    )
                    return
                }

                // A string resource id, when present, takes priority over the raw error message.
                val errorMsg = remEmployees.stringId?.let { getString(it) } ?: remEmployees.errorMessage

                Snackbar.make(swipeRefresh, errorMsg, Snackbar.LENGTH_LONG)
                    .setBackgroundTint(resources.getColor(R.color.red100_mobile)).apply {
                        // The cast assumes the snackbar's view sits in a FrameLayout; the gravity
                        // change moves the bar to the top of the screen.
                        val params = view.layoutParams as FrameLayout.LayoutParams
                        params.gravity = Gravity.TOP
                        view.layoutParams = params
                    }.show()
            }
        }
    }
}
