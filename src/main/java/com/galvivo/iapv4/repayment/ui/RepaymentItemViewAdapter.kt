/*
 * Shows repayment rows from a RepaymentSource's sortedList in a RecyclerView. A row whose marketId
 * matches the source's selectedMarketId shows its title and refund time, plus a button styled by
 * its RepaymentState. Any other row hides those texts and becomes a disabled button naming its
 * market and that market's remaining count. Each holder keeps the item it was last bound to, and
 * its button's touch callback passes that item to the listener. Theme attributes are resolved to
 * resource ids before drawables and colors are loaded from them.
 */
package com.galvivo.iapv4.repayment.ui

import android.app.Activity
import android.content.res.Resources
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.iapv4.repayment.R
import com.galvivo.iapv4.repayment.ui.model.RepaymentItem
import com.galvivo.iapv4.repayment.ui.model.RepaymentListener
import com.galvivo.iapv4.repayment.ui.model.RepaymentState
import com.galvivo.iapv4.repayment.ui.source.RepaymentSource
import com.galvivo.ui.effect.setTouchEffect

// Resolves a theme attribute to the resource id it refers to
private fun Resources.Theme.resolveAttribute(attr: Int): Int {
    // With resolveRefs true, an attribute that points at another resource yields that final
    // resource id. If the theme does not define the attribute, resourceId keeps the TypedValue
    // default of 0.
    val value = TypedValue()
    resolveAttribute(attr, value, true)
    return value.resourceId
}

class RepaymentItemViewAdapter(
    private val activity: Activity, private val dataSource: RepaymentSource, val listener: RepaymentListener?
) : RecyclerView.Adapter<RepaymentItemViewAdapter.RepaymentItemViewHolder>() {

    inner class RepaymentItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Set at the end of onBindViewHolder. It is null until the first bind, so a tap before
         * then sends nothing.
         */
        var item: RepaymentItem? = null
        val title: TextView = itemView.findViewById<View>(R.id.hive_repayment_rectangle_2_item_title) as TextView
        val refundTime: TextView = itemView.findViewById<View>(R.id.hive_repayment_rectangle_2_item_refund_time) as TextView
        val button: TextView = itemView.findViewById<View>(R.id.hive_repayment_rectangle_2_item_button) as TextView

        init {
            // The callback reads item when the tap happens, not when the holder is created.
            // Holders are recycled, so this sends the row bound now and not an earlier one.
            button.setTouchEffect {
                item?.let { e ->
                    listener?.onRepayment(e)
                }
            }
        }
    }

    /**
     * attachToRoot is false because RecyclerView adds the view itself. The parent is passed only
     * so the layout params are built for it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RepaymentItemViewHolder {
        return RepaymentItemViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.hive_repayment_rectangle_2_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: RepaymentItemViewHolder, position: Int) {
        // For example, with selectedMarketId "A", an item whose marketId is "B" takes the else
        // branch and shows as a summary row.
        if (dataSource.sortedList[position].marketId == dataSource.selectedMarketId) {

            val title: String = dataSource.sortedList[position].title
            val refundTime: String = dataSource.sortedList[position].refundTime
            // Visibility is set back to VISIBLE because a recycled holder may have been hidden by
            // the else branch.
            holder.title.visibility = View.VISIBLE
            holder.title.text = title
            holder.refundTime.visibility = View.VISIBLE
            holder.refundTime.text = refundTime

            when (dataSource.sortedList[position].state) {
                // The only enabled state. The button text is the price, a line break, then the
                // repayment label; for example, displayPrice "1.99" gives "1.99" on the first line
                // and the label below it.
                RepaymentState.Require -> {
                    holder.button.isEnabled = true
                    val drawable = ContextCompat.getDrawable(
                        activity,
                        activity.theme.resolveAttribute(com.galvivo.ui.R.attr.hiveDefaultPopupMainButton)
                    )
                    holder.button.background = drawable
                    val textColor = ContextCompat.getColor(
                        activity,
                        activity.theme.resolveAttribute(com.galvivo.ui.R.attr.commonWhite)
                    )
                    holder.button.setTextColor(textColor)
                    val btnTitle =
                        "${dataSource.sortedList[position].displayPrice}\n${
                            activity.getString(R.string.hive_repayment_repayment)
                        }"
                    holder.button.text = btnTitle
                }
                RepaymentState.Complete -> {
                    holder.button.isEnabled = false
                    val drawable = ContextCompat.getDrawable(
                        activity,
                        activity.theme.resolveAttribute(com.galvivo.ui.R.attr.hiveDefaultPopupSubDisableButton)
                    )
                    holder.button.background = drawable
                    val textColor = ContextCompat.getColor(
                        activity,
                        activity.theme.resolveAttribute(com.galvivo.ui.R.attr.fontPopupSub)
                    )
                    holder.button.setTextColor(textColor)
                    val btnTitle =
                        activity.getString(R.string.hive_repayment_repayment_complete)
                    holder.button.text = btnTitle

                }
                RepaymentState.Impossible -> {
                    //"상환 불가능한 상품" 분기 처리
                    holder.button.isEnabled = false
                    val drawable = ContextCompat.getDrawable(
                        activity,
                        activity.theme.resolveAttribute(com.galvivo.ui.R.attr.hiveDefaultPopupSubDisableButton)
                    )
                    holder.button.background = drawable
                    val textColor = ContextCompat.getColor(
                        activity,
                        activity.theme.resolveAttribute(R.attr.com_galvivo_repayment_item_non_payable_product_font)
                    )
                    holder.button.setTextColor(textColor)
                    val btnTitle =
                        activity.getString(R.string.hive_repayment_non_payable_product)
                    holder.button.text = btnTitle
                }
            }
        } else {
            // Every view property that the other branch sets is set again here, so no styling from
            // a recycled row carries over.
            holder.title.visibility = View.GONE
            holder.refundTime.visibility = View.GONE
            holder.button.isEnabled = false
            val drawable = ContextCompat.getDrawable(
                activity,
                activity.theme.resolveAttribute(com.galvivo.ui.R.attr.hiveDefaultPopupSubDisableButton)
            )
            holder.button.background = drawable
            val textColor = ContextCompat.getColor(
                activity,
                activity.theme.resolveAttribute(com.galvivo.ui.R.attr.fontPopupMain)
            )
            holder.button.setTextColor(textColor)
            // For example, marketName "Store" with getRemainCount returning 3 gives "Store (3 "
            // followed by the cases string and ")".
            val btnTitle =
                "${dataSource.sortedList[position].marketName} (${
                    dataSource.getRemainCount(
                        dataSource.sortedList[position].marketId
                    )
                } ${
                    activity.getString(R.string.hive_repayment_cases)
                })"
            holder.button.text = btnTitle
        }
        // This is assigned on both branches, so the holder's click callback always refers to this
        // position's element.
        holder.item = dataSource.sortedList[position]
    }

    override fun getItemCount(): Int {
        // The count covers all of sortedList, including rows from markets that are not selected.
        // Those rows are drawn as summary rows.
        return dataSource.sortedList.size
    }
}
