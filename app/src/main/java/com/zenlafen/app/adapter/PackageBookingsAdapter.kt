/*
 * Binds a list of package bookings to rows of the inflate_my_package_bookings layout, turning each
 * PackageBookingModel into labelled text for price, title, reservation id, length of stay,
 * check-in and booking dates, status, room type and members. Taps are reported through
 * BookingInterface: a tap on the row calls onItemClick, and a tap on the ivMore icon calls
 * onMoreClick with that icon, so the caller can anchor a menu to it. The icon is hidden when the
 * status is cancelled or shows the stay has started or ended.
 */
package com.zenlafen.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.zenlafen.app.R
import com.zenlafen.app.model.PackageBookingModel
import com.zenlafen.app.util.AppUtil
import kotlinx.android.synthetic.main.inflate_my_package_bookings.view.*
import java.util.ArrayList

class PackageBookingsAdapter(val context: Context, var arrayList: ArrayList<PackageBookingModel>, var listener: BookingInterface) : RecyclerView.Adapter<PackageBookingsAdapter.ViewHolder>() {

    /**
     * Implemented by the owner of the list; both callbacks get the model and the position captured
     * when the row was bound.
     */
    interface BookingInterface {
        fun onItemClick(model: PackageBookingModel, pos: Int)
        fun onMoreClick(model: PackageBookingModel, imageView: ImageView, pos: Int)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.inflate_my_package_bookings, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, pos: Int) {
        var model = arrayList[pos]
        // The icon is made visible again first because rows are recycled; without this, a row last
        // used for a cancelled booking would keep the icon hidden.
        viewHolder.itemView.ivMore.visibility = View.VISIBLE
        viewHolder.itemView.ivMore.tag = pos
        // These are exact, case-sensitive matches: a status of "Confirmed" keeps the icon, while
        // "Cancelled" or "Check Out" removes it.
        if(model.status == "Cancelled" || model.status == "Checked In" || model.status == "Cancelled by Master" || model.status == "Check Out"){
            viewHolder.itemView.ivMore.visibility = View.GONE
        }
        viewHolder.itemView.tvAmount.text = "$" + model.price
        viewHolder.itemView.tvClientName.text = model.title
        viewHolder.itemView.tvId.text = model.reservation_id
        viewHolder.itemView.tvLocation.text = AppUtil.checkNullWithNotAvailable(model.day) + " Days, " + AppUtil.checkNullWithNotAvailable(model.night) + " Nights"
        viewHolder.itemView.tvCheckInDateTime.text = "Check-in : " + model.check_in_date
        // The booking_date is converted with toLong() and then formatted by
        // AppUtil.getDateAndMonth using the dd-MM-yyyy pattern.
        viewHolder.itemView.tvCheckOutDateTime.text = "Booking Date : " + AppUtil.getDateAndMonth("dd-MM-yyyy", model.booking_date.toLong())
        viewHolder.itemView.tvStatus.text = "Status : " + model.status
        viewHolder.itemView.tvRoomType.text = "Type : " + model.room_type
        viewHolder.itemView.tvTotalRoom.text = "Members : " + model.members
        viewHolder.itemView.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {
                listener.onItemClick(model, pos)
            }
        })
        viewHolder.itemView.ivMore.setOnClickListener {
            listener.onMoreClick(model, viewHolder.itemView.ivMore, pos)
        }
    }
}
