/*
 * Shows a checkable list of order types between a spacing header and a spacing footer, and tracks
 * which order type ids are chosen. Two collections hold the choice: selectedOrderTypes is the id
 * list returned by getCheckedOrderTypes, and checkedOrderTypes is the map the binder reads to set
 * each checkbox. setData, selectAll, deselectAll and the row click listener each update both,
 * keeping them in step. All rows share a single click listener, which finds its order type through
 * the id that onBindViewHolder stores in the row's tag.
 */
package com.beldaren.remonlineowner.ui.filters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config

/**
 * Row 0 is a spacing header and the last row a spacing footer. Order type rows map to
 * data[position - 1].
 */
class OrderTypesFilterAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    companion object {
        val TYPE_HEADER = 0
        val TYPE_ITEM = 1
        val TYPE_FOOTER = 2
    }

    private val data = ArrayList<Config.Company.OrderTypes>()
    /** The ids handed back as the result. */
    private val selectedOrderTypes = ArrayList<Int>()
    /** [id of order type : checked] */
    private val checkedOrderTypes = HashMap<Int, Boolean>()

    /**
     * Ids in checkedItems that match no order type stay in the returned list but mark no row.
     */
    fun setData(newData: ArrayList<Config.Company.OrderTypes>, checkedItems: ArrayList<Int>) {
        data.clear()
        data.addAll(newData)

        selectedOrderTypes.clear()
        selectedOrderTypes.addAll(checkedItems)

        checkedOrderTypes.clear()
        // Only ids that match an order type enter the map; a missing id reads as unchecked when
        // binding.
        for (orderType in data) {
            if (selectedOrderTypes.contains(orderType.id)) {
                checkedOrderTypes[orderType.id] = true
            }
        }

        notifyDataSetChanged()
    }

    fun getCheckedOrderTypes(): ArrayList<Int> {
        return selectedOrderTypes
    }

    /**
     * The id list is rebuilt from data, so it holds each order type once.
     */
    fun selectAll() {
        selectedOrderTypes.clear()
        data.forEach {
            selectedOrderTypes.add(it.id)
            checkedOrderTypes[it.id] = true
        }
        notifyDataSetChanged()
    }

    fun deselectAll() {
        selectedOrderTypes.clear()
        // With the map cleared, every row binds as unchecked on the next redraw.
        checkedOrderTypes.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_FOOTER -> HeaderFooterHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_spacing_footer, parent, false)
            )
            TYPE_HEADER -> HeaderFooterHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_spacing_header, parent, false)
            )
            else -> OrderTypeHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_location_with_checkbox, parent, false)
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is OrderTypeHolder) {
            // The header shifts indices by one, so position 1 shows data[0].
            val orderType = data[position - 1]
            // The tag carries the order type id to orderTypeCheckListener.
            holder.orderTypeFrame.tag = orderType.id
            // Comparing with true treats a missing entry and a false entry alike as unchecked.
            holder.orderTypeCheckBox.isChecked = checkedOrderTypes[orderType.id] == true
            holder.orderTypeName.text = orderType.name
        }
    }

    override fun getItemCount(): Int {
        // The two extra rows are the header and the footer.
        return data.size + 2
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> TYPE_HEADER
            // With no data the item count is 2, so position 1 is the footer.
            itemCount - 1 -> TYPE_FOOTER
            else -> TYPE_ITEM
        }
    }

    /**
     * The CheckBox is child 2 of the row; the toggle follows its current state.
     */
    val orderTypeCheckListener = View.OnClickListener { itemView ->
        val itemId = itemView.tag as Int
        val checkBox = (itemView as LinearLayout).getChildAt(2) as CheckBox
        // The click lands on the frame, so the current state is read from the checkbox itself and
        // then set on it by hand.
        if (!checkBox.isChecked) {
            selectedOrderTypes.add(itemId)
            checkedOrderTypes[itemId] = true
            checkBox.isChecked = true
        } else {
            // remove(Int) on a Kotlin MutableList removes the value, not the index.
            selectedOrderTypes.remove(itemId)
            // The entry is set to false rather than removed; binding reads both the same way.
            checkedOrderTypes[itemId] = false
            checkBox.isChecked = false
        }
    }

    inner class OrderTypeHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val orderTypeName: TextView = itemView.findViewById(R.id.item_location_name)
        val orderTypeCheckBox: CheckBox = itemView.findViewById(R.id.item_location_checkbox)
        val orderTypeFrame: LinearLayout = itemView.findViewById(R.id.item_location_frame)

        init {
            // Order types have no icon.
            itemView.findViewById<ImageView>(R.id.item_location_icon).visibility = View.GONE
            // The listener is set once per holder; the order type it acts on comes from the tag,
            // which is rebound on each bind.
            orderTypeFrame.setOnClickListener(orderTypeCheckListener)
        }
    }

    class HeaderFooterHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
