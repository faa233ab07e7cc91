/*
 * Binds employee entities into list rows. The parts each row shows depend on six boolean display
 * flags read from the app's private shared preferences. readSettings fills the flags once at
 * construction and again on every preference change, and then the whole list is rebound; setData
 * replaces the list and also rebinds everything. Each bind splits the employee's comma-separated
 * phone string into a clean list. That one list decides whether the call and SMS buttons show and
 * is also what their clicks pass on. Clicks go to an optional ClickListener set by the owner and
 * are dropped while none is set.
 */
package com.beldaren.remonlineowner.ui.employees

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.extentions.getLocale
import com.beldaren.remonlineowner.model.sources.local.entities.EmployeeEntity

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * One row per employee. Which fields and buttons a row shows follows the employees display
 * settings (EmployeesSettingsActivity); the fragment registers this adapter as a preference
 * listener, so a changed setting redraws the list at once.
 */
class EmployeesAdapter(
    private val context: Context?,
    dateTimePattern: String
) : RecyclerView.Adapter<EmployeesAdapter.EmployeeHolder>(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Receives the phone list of the clicked row; the list is not empty, because both buttons are
     * hidden when it is.
     */
    interface ClickListener {
        fun onPhoneClick(phones: List<String>)
        fun onSmsClick(phones: List<String>)
    }

    private val data = ArrayList<EmployeeEntity>()
    private var clickListener: ClickListener? = null

    /**
     * The locale comes from the context when there is one, else from the device default; the
     * pattern is fixed for the adapter's lifetime.
     */
    private val dateFormat =
        SimpleDateFormat(dateTimePattern, context?.getLocale() ?: Locale.getDefault())

    // Same keys and defaults as EmployeesSettingsActivity
    private var showNameSurname = true
    private var showRole = true
    private var showEntrance = true
    private var showIp = true
    private var showCallButton = true
    private var showSmsButton = true

    /**
     * The flags are read before the first bind; with a null context they all stay true.
     */
    init {
        readSettings()
    }

    fun setClickListener(listener: ClickListener) {
        clickListener = listener
    }

    /**
     * The entries are copied into the adapter's own list, so later changes to the caller's list
     * don't reach the rows until setData is called again.
     */
    fun setData(data: List<EmployeeEntity>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * The key is not checked, so any change in these preferences, even to an unrelated key,
     * rereads every flag and rebinds every row.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        readSettings()
        notifyDataSetChanged()
    }

    private fun readSettings() {
        // Without a context the flags keep their current values.
        val ctx = context ?: return
        val prefs = ctx.getSharedPreferences(ctx.getString(R.string.prefs_name), Context.MODE_PRIVATE)
        showNameSurname = prefs.getBoolean(ctx.getString(R.string.prefs_name_surname), true)
        showRole = prefs.getBoolean(ctx.getString(R.string.prefs_role), true)
        showEntrance = prefs.getBoolean(ctx.getString(R.string.prefs_entrance), true)
        showIp = prefs.getBoolean(ctx.getString(R.string.prefs_ip), true)
        showCallButton = prefs.getBoolean(ctx.getString(R.string.prefs_call_button), true)
        showSmsButton = prefs.getBoolean(ctx.getString(R.string.prefs_sms_button), true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmployeeHolder {
        val itemView = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_employee, parent, false)
        return EmployeeHolder(itemView)
    }

    override fun onBindViewHolder(holder: EmployeeHolder, position: Int) {
        val employee = data[position]
        // Example: " 123, ,456" gives ["123", "456"]; an empty string gives an empty list, since
        // its single blank piece is filtered out.
        val phones = employee.phones.split(",").map { it.trim() }.filter { it.isNotBlank() }

        // trim drops the space left over when one of the names is empty.
        holder.name.text = "${employee.firstName} ${employee.lastName}".trim()
        holder.name.visibility = visibleIf(showNameSurname)

        holder.role.text = employee.role ?: ""
        holder.role.visibility = visibleIf(showRole)

        // A null last login shows as an empty text.
        holder.lastLogin.text = employee.lastLogin?.let { dateFormat.format(it) } ?: ""
        // The frame around the value is hidden, not only the value text.
        holder.lastLoginFrame.visibility = visibleIf(showEntrance)

        holder.ip.text = employee.ip ?: ""
        holder.ipFrame.visibility = visibleIf(showIp)

        // Every visibility is set on every bind because holders are recycled and may still carry
        // another employee's state.
        holder.callButton.visibility = visibleIf(showCallButton && phones.isNotEmpty())
        // The lambda captures this row's phone list, so a recycled holder gets a fresh listener on
        // each bind.
        holder.callButton.setOnClickListener { clickListener?.onPhoneClick(phones) }

        holder.smsButton.visibility = visibleIf(showSmsButton && phones.isNotEmpty())
        holder.smsButton.setOnClickListener { clickListener?.onSmsClick(phones) }
    }

    override fun getItemCount(): Int = data.size

    private fun visibleIf(show: Boolean) = if (show) View.VISIBLE else View.GONE

    class EmployeeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.item_employee_name)
        val role: TextView = itemView.findViewById(R.id.item_employee_role)
        val lastLoginFrame: LinearLayout = itemView.findViewById(R.id.item_employee_last_login_frame)
        val lastLogin: TextView = itemView.findViewById(R.id.item_employee_last_login)
        val ipFrame: LinearLayout = itemView.findViewById(R.id.item_employee_ip_frame)
        val ip: TextView = itemView.findViewById(R.id.item_employee_ip)
        val callButton: Button = itemView.findViewById(R.id.item_employee_call_button)
        val smsButton: Button = itemView.findViewById(R.id.item_employee_sms_button)
    }
}
