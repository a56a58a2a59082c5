/*
 * Binds each DeviceInfo from the owning C1_DeviceManagementInfoUi's deviceInfoList into a row with
 * name, add date, a connection icon and edit and delete buttons. The adapter keeps no copy of its
 * own: the item count and every bind read the owner's list, so the owner must notify after each
 * change. Button taps go back to the owner's onEdit and onDelete with the device the holder is
 * currently bound to.
 */
package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.ui.model.DeviceInfo
import com.galvivo.ui.effect.setTouchEffect

internal class C1_DeviceManagementInfoUi_ItemAdapter(
    private val activity: Activity,
    private val mgtInfo: C1_DeviceManagementInfoUi) : RecyclerView.Adapter<C1_DeviceManagementInfoUi_ItemAdapter.DeviceManagementInfoItemViewHolder>()
{
    inner class DeviceManagementInfoItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
         /**
          * Set on each bind and read by the tap handlers, so a recycled holder acts on its latest
          * device; while it is null, taps do nothing.
          */
         var deviceInfo: DeviceInfo? = null

         val connectionIcon: AppCompatImageView
         val title: TextView
         val addDate: TextView
         val editButton: AppCompatImageView
         val deleteButton: AppCompatImageView

        /**
         * Kotlin runs initializers in declaration order, so this block assigns deleteButton before
         * defaultDeleteDrawable reads its drawable; moving that property above the block would
         * read an unassigned field.
         */
        init {
            connectionIcon = itemView.findViewById(R.id.hive_device_management_device_management_info_item_icon_connection)!!
            title = itemView.findViewById(R.id.hive_device_management_device_management_info_item_title)!!
            addDate = itemView.findViewById(R.id.hive_device_management_device_management_info_item_date)!!

            editButton = itemView.findViewById<AppCompatImageView>(R.id.hive_device_management_device_management_info_item_edit)!!.apply {
                setTouchEffect {
                    deviceInfo?.let { mgtInfo.onEdit(it) }
                }
            }
            deleteButton = itemView.findViewById<AppCompatImageView>(R.id.hive_device_management_device_management_info_item_delete)!!.apply {
                setTouchEffect {
                    deviceInfo?.let { mgtInfo.onDelete(it) }
                }
            }
        }

        /**
         * Delete icon from the layout, shown again when the holder is bound to another device.
         */
        val defaultDeleteDrawable: Drawable? = deleteButton.drawable
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceManagementInfoItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.hive_device_management_c1_device_management_info_item, parent, false)

        return DeviceManagementInfoItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: DeviceManagementInfoItemViewHolder, position: Int) {
        // The row for the current device, whose seq equals the owner's seq, shows the connection
        // icon and cannot be deleted, and its delete icon is swapped for the theme's inactive one.
        if (mgtInfo.deviceInfoList[position].seq == mgtInfo.seq) {
            holder.connectionIcon.visibility = View.VISIBLE

            holder.deleteButton.isEnabled = false

            val typedValue = TypedValue()
            // The theme attribute is resolved to a resource id first, and that id is then loaded
            // as the drawable.
            activity.theme.resolveAttribute(R.attr.hiveIconDeleteInActive, typedValue, true)
            val drawable = ContextCompat.getDrawable(activity, typedValue.resourceId)
            holder.deleteButton.setImageDrawable(drawable)
        } else {
            // Holders are reused, so every value set in the other branch is reset here, including
            // the original delete icon.
            holder.connectionIcon.visibility = View.GONE

            holder.deleteButton.isEnabled = true
            holder.deleteButton.setImageDrawable(holder.defaultDeleteDrawable)
        }

        holder.title.text = mgtInfo.deviceInfoList[position].deviceName
        holder.addDate.text = mgtInfo.deviceInfoList[position].addDate
        holder.deviceInfo = mgtInfo.deviceInfoList[position]
    }

    override fun getItemCount(): Int { return mgtInfo.deviceInfoList.size }
}
