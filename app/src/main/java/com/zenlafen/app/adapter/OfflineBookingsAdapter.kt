/*
 * Shows one row per front-desk booking in arrayList: reservation id, hotel name, status, check-in
 * and check-out, booking date, room number and room type. Apart from the id and hotel name, each
 * value goes after a fixed English label, which is why SetTextI18n is suppressed. The listener
 * passed in is stored but no bind attaches it.
 */
package com.zenlafen.app.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zenlafen.app.R
import com.zenlafen.app.model.OfflineBookingModel
import kotlinx.android.synthetic.main.inflate_offline_booking.view.*

import java.util.ArrayList

/**
 * Front-desk bookings. The listener is kept for the screen's check-out hook; no row control calls it.
 */
class OfflineBookingsAdapter(
    val context: Context,
    var arrayList: ArrayList<OfflineBookingModel>,
    var listener: OfflineBookingInterface
) : RecyclerView.Adapter<OfflineBookingsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context)
            .inflate(R.layout.inflate_offline_booking, viewGroup, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val model = arrayList[position]
        // The id and hotel name have no label, so the layout must make clear what they are.
        viewHolder.itemView.tvId.text = model.reservation_id
        viewHolder.itemView.tvHotelName.text = model.hotel_name
        // Labels are joined with +, so each value appears exactly as the model holds it, with no
        // date or status formatting.
        viewHolder.itemView.tvStatus.text = "Status : " + model.status
        viewHolder.itemView.tvCheckInDateTime.text = "Check-in : " + model.user_check_in
        viewHolder.itemView.tvCheckOutDateTime.text = "Check-out : " + model.user_check_out
        viewHolder.itemView.tvBookingDate.text = "Booking Date : " + model.booking_date
        viewHolder.itemView.tvRoomNo.text = "Room No. : " + model.roomNo
        viewHolder.itemView.tvRoomType.text = "Type : " + model.roomType
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    /**
     * checkOut takes both the model and its position so the screen can change or remove that one
     * row afterwards.
     */
    interface OfflineBookingInterface {
        fun checkOut(model: OfflineBookingModel, pos: Int)
    }
}
