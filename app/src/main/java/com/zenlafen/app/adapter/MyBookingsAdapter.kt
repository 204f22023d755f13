/*
 * Turns booking records into rows built from the bookings item layout, showing amount, hotel,
 * reservation id, check-in and check-out times, status and the booking's day and month. Each bind
 * first resets the cancel and review buttons to defaults, then adjusts them from the status string
 * and the review flag, so recycled rows never keep an earlier booking's buttons. Taps on the row,
 * the cancel button and the review button go to the BookingInterface listener with the bound
 * model.
 */
package com.zenlafen.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenlafen.app.R
import com.zenlafen.app.model.BookingModel
import com.zenlafen.app.util.AppUtil
import kotlinx.android.synthetic.main.inflate_my_bookings.view.*
import java.util.ArrayList

class MyBookingsAdapter(
    val context: Context,
    var arrayList: ArrayList<BookingModel>,
    var listener: BookingInterface,
) :
    RecyclerView.Adapter<MyBookingsAdapter.ViewHolder>() {


    /**
     * The hosting screen implements these callbacks, and each receives only the booking model, not
     * its position.
     */
    interface BookingInterface {
        fun onItemClick(model: BookingModel)
        fun onReview(model: BookingModel)
        fun onCancelBooking(model: BookingModel)
    }

    class ViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v =
            LayoutInflater.from(context).inflate(R.layout.inflate_my_bookings, viewGroup, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, pos: Int) {
        val model = arrayList[pos]

        // The defaults are cancel shown and review hidden, and the status checks below only switch
        // them the other way.
        viewHolder.itemView.tvCancelBooking.visibility = View.VISIBLE
        viewHolder.itemView.tvReview.visibility = View.GONE

        //hide cancel for bookings that can no longer be cancelled
        if ("Cancelled".equals(model.status) || "Cancelled by Master".equals(model.status)
            || "Checked In".equals(model.status) || "Check Out".equals(model.status)
        ) {
            viewHolder.itemView.tvCancelBooking.visibility = View.GONE
        }

        //set visible
        if ("Check Out".equals(model.status) && model.is_review == 0) {
            viewHolder.itemView.tvReview.visibility = View.VISIBLE
        }


        viewHolder.itemView.tvAmount.text = "$" + model.total_price
        viewHolder.itemView.tvName.text = model.hotel_name
        viewHolder.itemView.tvId.text = model.reservation_id
        viewHolder.itemView.tvName.text = model.hotel_name
        viewHolder.itemView.tvCheckInDateTime.text =
            "Check-in : " + model.check_in_date + ", " + model.check_in_time
        viewHolder.itemView.tvCheckOutDateTime.text =
            "Check-out : " + model.check_out_date + ", " + model.check_out_time
        viewHolder.itemView.tvStatus.text = "Status : " + model.status
        // The same booking_date is formatted twice by AppUtil.getDateAndMonth, with pattern "dd"
        // for the day field and "MMM" for the month field.
        viewHolder.itemView.tvDate.text = AppUtil.getDateAndMonth("dd", model.booking_date)
        viewHolder.itemView.tvMonth.text = AppUtil.getDateAndMonth("MMM", model.booking_date)

        viewHolder.itemView.tvCancelBooking.setOnClickListener {
            listener.onCancelBooking(model)
        }

        viewHolder.itemView.setOnClickListener {
            listener.onItemClick(model)
        }

        viewHolder.itemView.tvReview.setOnClickListener {
            listener.onReview(model)
        }
    }
}
