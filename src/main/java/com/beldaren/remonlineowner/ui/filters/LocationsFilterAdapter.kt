/*
 * Shows branches as checkable rows, with a spacing header at position 0 and a spacing footer at
 * the last position. setData loads the branches together with the ids that start checked. Tapping
 * a row toggles its checkbox and updates two collections: selectedLocations, the list returned by
 * getCheckedLocations, and checkedLocations, the id-to-checked map that onBindViewHolder reads.
 * selectAll and deselectAll rewrite both collections and redraw every row. Each row's icon shape,
 * tint and strikethrough come from the branch's icon, color and archived fields.
 */
package com.beldaren.remonlineowner.ui.filters

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.model.sources.remote.entities.response.Config.Company.Branches

class LocationsFilterAdapter(private val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
	//DEFINE VIEW TYPE
	companion object {
		/**
		 * Values returned by getItemViewType and matched in onCreateViewHolder.
		 */
		val TYPE_HEADER = 0
		val TYPE_ITEM = 1
		val TYPE_FOOTER = 2
	}

	//DATA
	private val data = ArrayList<Branches>()
	/**
	 * Kept in the order ids were checked, and handed out by reference from getCheckedLocations.
	 */
	private val selectedLocations = ArrayList<Int>()
	//[id of brunch : status (if checked or not)]
	private val checkedLocations = HashMap<Int, Boolean>()

	/**
	 * For every branch whose id appears in checkedItems, marks that id true in checkedLocations,
	 * stopping the inner loop at the first match. An id that matches no branch stays in
	 * selectedLocations but gets no map entry.
	 */
	fun setData(newData: ArrayList<Branches>, checkedItems: ArrayList<Int>) {
		data.clear()
		data.addAll(newData)

		selectedLocations.clear()
		selectedLocations.addAll(checkedItems)

		for (i in 0 until data.size) {
			for (locationId in selectedLocations) {
				//If location id of brunches is same as selected item
				if (locationId == data[i].id!!) {
					checkedLocations[locationId] = true
					break
				}
			}
		}

		notifyDataSetChanged()
	}

	fun getCheckedLocations(): ArrayList<Int> {
		// Returns the adapter's own list, so later taps change what the caller holds.
		return selectedLocations
	}

	/**
	 * Clears the list first so that each id is added once, in data order.
	 */
	fun selectAll() {
		selectedLocations.clear()
		data.forEach {
			selectedLocations.add(it.id)
			checkedLocations[it.id] = true
		}
		notifyDataSetChanged()
	}

	fun deselectAll() {
		selectedLocations.clear()
		checkedLocations.clear()
		notifyDataSetChanged()
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		return if (viewType == TYPE_FOOTER) {
			val itemView = LayoutInflater
				.from(parent.context)
				.inflate(R.layout.item_spacing_footer, parent, false)
			HeaderFooterHolder(itemView)
		} else if (viewType == TYPE_HEADER) {
			val itemView = LayoutInflater
				.from(parent.context)
				.inflate(R.layout.item_spacing_header, parent, false)
			HeaderFooterHolder(itemView)
		} else {
			val itemView = LayoutInflater
				.from(parent.context)
				.inflate(R.layout.item_location_with_checkbox, parent, false)
			LocationHolder(itemView)
		}
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		if (holder is LocationHolder) {
			// Row positions are offset by the header: position 1 shows data[0], so with three
			// branches positions 1 to 3 map to indexes 0 to 2. The tag carries the branch id for
			// locationCheckListener.
			holder.locationFrame.tag = data[position - 1].id
			// An id with no entry, or with false, shows unchecked.
			holder.locationCheckBox.isChecked = checkedLocations[data[position - 1].id] == true
			holder.locationFrame.setOnClickListener(locationCheckListener)
			holder.locationName.text = data[position - 1].name

			// Both branches are needed because a recycled row may still carry the strikethrough
			// flag from an archived branch.
			if (data[position - 1].archived!!) {
				holder.locationName.paintFlags = holder.locationName.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
			} else {
				holder.locationName.paintFlags = holder.locationName.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
			}

			// Icon codes 0 to 3 pick a drawable; any other code leaves whatever image the recycled
			// row already had.
			when (data[position - 1].icon!!) {
				0 -> {
					holder.locationIcon.setImageResource(R.drawable.branch_type1)
				}
				1 -> {
					holder.locationIcon.setImageResource(R.drawable.branch_type3)
				}
				2 -> {
					holder.locationIcon.setImageResource(R.drawable.branch_type2)
				}
				3 -> {
					holder.locationIcon.setImageResource(R.drawable.branch_type4)
				}
			}

			// Colour codes 0 to 11 map to br_0 through br_11; any other code leaves the previous
			// tint.
			when (data[position - 1].color!!) {
				0 -> {
					holder.locationIcon.setColorFilter(context.resources.getColor(R.color.br_0))
				}
				1 -> {
					holder.locationIcon.setColorFilter(context.resources.getColor(R.color.br_1))
				}
				2 -> {
					holder.locationIcon.setColorFilter(context.resources.getColor(R.color.br_2))
				}
				3 -> {
					holder.locationIcon.setColorFilter(context.resources.getColor(R.color.br_3))
				}
				4 -> {
					holder.locationIcon.setColorFilter(context.resources.getColor(R.color.br_4))
				}
				5 -> {
					holder.locationIcon.setColorFilter(context.resources.getColor(R.color.br_5))
				}
				6 -> {
					holder.locationIcon.setColorFilter(context.resources.getColor(R.color.br_6))
				}
				7 -> {
					holder.locationIcon.setColorFilter(context.resources.getColor(R.color.br_7))
				}
				8 -> {
					holder.locationIcon.setColorFilter(context.resources.getColor(R.color.br_8))
				}
				9 -> {
					holder.locationIcon.setColorFilter(context.resources.getColor(R.color.br_9))
				}
				10 -> {
					holder.locationIcon.setColorFilter(context.resources.getColor(R.color.br_10))
				}
				11 -> {
					holder.locationIcon.setColorFilter(context.resources.getColor(R.color.br_11))
				}
			}

		}
	}

	override fun getItemCount(): Int {
		// Two extra slots for the header and footer, so an empty list still shows both.
		return data.size + 2
	}

	override fun getItemViewType(position: Int): Int {
		if (position == 0) {
			return TYPE_HEADER
		} else if (position == itemCount - 1) {
			return TYPE_FOOTER
		}
		return TYPE_ITEM
	}

	/**
	 * Toggles from the checkbox's current state rather than from the map, and sets the checkbox
	 * directly instead of rebinding the row.
	 */
	val locationCheckListener = View.OnClickListener { itemView ->
		val itemId = itemView?.tag as Int
		// Relies on the checkbox being the third child of the row's LinearLayout.
		val checkBox = (itemView as LinearLayout).getChildAt(2) as CheckBox
		if (!checkBox.isChecked) {
			selectedLocations.add(itemId)
			checkedLocations[itemId] = true
			checkBox.isChecked = true
		} else {
			// Removes the first element equal to this id from the list.
			selectedLocations.remove(itemId)
			checkedLocations[itemId] = false
			checkBox.isChecked = false
		}
	}

	inner class LocationHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val locationIcon: ImageView = itemView.findViewById(R.id.item_location_icon)
		val locationName: TextView = itemView.findViewById(R.id.item_location_name)
		val locationCheckBox: CheckBox = itemView.findViewById(R.id.item_location_checkbox)
		val locationFrame: LinearLayout = itemView.findViewById(R.id.item_location_frame)

		init {
			// Attached once at creation; onBindViewHolder sets the same listener again on every
			// bind.
			locationFrame.setOnClickListener(locationCheckListener)
		}
	}

	class HeaderFooterHolder(itemView: View): RecyclerView.ViewHolder(itemView)
}
