/*
 * Lists booking details as label and value pairs, one row per CommonDropDownModel in arrayList.
 * RecyclerView inflates an inflate_booking_details row in onCreateViewHolder, then
 * onBindViewHolder fills its tvName and tvNameVal from the item at the bound position.
 */
package com.zenlafen.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenlafen.app.R
import com.zenlafen.app.model.CommonDropDownModel
import kotlinx.android.synthetic.main.inflate_booking_details.view.*

class BookingDetailsAdapter (
    val context: Context, var arrayList: ArrayList<CommonDropDownModel>
) : RecyclerView.Adapter<BookingDetailsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // Passing the parent with false gives the row its layout params while leaving the
        // attaching to RecyclerView.
        val itemView: View =
            LayoutInflater.from(context).inflate(R.layout.inflate_booking_details, viewGroup, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // An empty list shows no rows, and changes to arrayList need a notify call.
        return arrayList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val model = arrayList[position]
        // The id is shown as the label and the name as the value. A null value appears as the text
        // "null".
        viewHolder.itemView.tvName.text =model.id.toString()
        viewHolder.itemView.tvNameVal.text =model.name.toString()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }

}
