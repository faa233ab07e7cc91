package com.beldaren.remonlineowner.ui.rates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.RemOnlineDirectorApplication
import com.beldaren.remonlineowner.enums.RankType
import com.beldaren.remonlineowner.extentions.toDateTime
import com.beldaren.remonlineowner.model.repositories.FilterRepository
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReviewsResponse

import java.text.SimpleDateFormat

import timber.log.Timber

/**
 * The loaded pages of reviews, one row each. Binding the last row asks [nextLoader] for the next
 * page until the end is reached.
 */
class RatesAdapter(
    private val context: Context,
    private val nextLoader: NextLoader,
    dateFormat: String,
    timeFormat: String
) : RecyclerView.Adapter<RatesAdapter.RateHolder>() {

    interface NextLoader {
        fun markNextPage(currentPage: Int)
    }

    private val data = ArrayList<ReviewsResponse.Data>()
    private val sdfDate = SimpleDateFormat(dateFormat)
    private val sdfTime = SimpleDateFormat(timeFormat)
    /** Pages appended since the last clearData. */
    private var pagesLoaded = 0
    /** The last page asked of nextLoader since the last clearData. */
    private var pageAsked = 0
    private var isEnd = false

    private val rankType: RankType
        get() = RankType.findByValue(
            (context.applicationContext as RemOnlineDirectorApplication).repository.getConfig()?.company?.rankType
        )

    /**
     * Appends one page; an empty or short page is the last one. A null page appends nothing and
     * only tells whether the end is reached.
     */
    fun setData(newData: List<ReviewsResponse.Data>?, isEnd: Boolean) {
        this.isEnd = this.isEnd || isEnd
        if (newData != null) {
            pagesLoaded++
            if (newData.size < FilterRepository.DEFAULT_PAGE_SIZE) this.isEnd = true
            val start = data.size
            data.addAll(newData)
            notifyItemRangeInserted(start, newData.size)
        }
    }

    fun clearData() {
        data.clear()
        pagesLoaded = 0
        pageAsked = 0
        isEnd = false
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RateHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_rate, parent, false)
        return RateHolder(itemView)
    }

    override fun onBindViewHolder(holder: RateHolder, position: Int) {
        val review = data[position]
        val createdAt = review.createdAt.toDateTime()
        // RatesFragment's scroll listener reads the tag for the date header.
        holder.itemView.tag = createdAt.time
        holder.date.text = sdfDate.format(createdAt)
        holder.time.text = sdfTime.format(createdAt)
        holder.client.text = review.clientName.orEmpty()
        holder.mark.text = markText(review.mark)
        holder.comment.text = review.comment.orEmpty()
        holder.comment.visibility = if (review.comment.isNullOrBlank()) View.GONE else View.VISIBLE
        holder.branch.text = review.branchName.orEmpty()

        if (position == data.size - 1 && !isEnd && pageAsked <= pagesLoaded) {
            pageAsked = pagesLoaded + 1
            Timber.d("Asking page $pageAsked")
            nextLoader.markNextPage(pageAsked)
        }
    }

    override fun getItemCount(): Int = data.size

    /**
     * Five stars shows filled and empty stars, binary a like or dislike, NPS the mark out of ten.
     */
    private fun markText(mark: Int?): String {
        if (mark == null) return ""
        return when (rankType) {
            RankType.FIVE_STARTS -> mark.coerceIn(0, 5).let { "★".repeat(it) + "☆".repeat(5 - it) }
            RankType.BINARY -> context.getString(
                if (mark > 0) R.string.rate_mark_like else R.string.rate_mark_dislike
            )
            RankType.NPS -> "$mark/10"
        }
    }

    class RateHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val date: TextView = itemView.findViewById(R.id.item_rate_date)
        val time: TextView = itemView.findViewById(R.id.item_rate_time)
        val client: TextView = itemView.findViewById(R.id.item_rate_client)
        val mark: TextView = itemView.findViewById(R.id.item_rate_mark)
        val comment: TextView = itemView.findViewById(R.id.item_rate_comment)
        val branch: TextView = itemView.findViewById(R.id.item_rate_branch)
    }
}
