/*
 * Shows a read-only list of CommonDropDownModel entries in rows of the inflate_partial_booking
 * layout, one row per entry, with no click handling.
 */
package com.zenlafen.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenlafen.app.R
import com.zenlafen.app.model.CommonDropDownModel
import kotlinx.android.synthetic.main.inflate_partial_booking.view.*
import java.util.ArrayList

class PartialBookingAdapter(val context: Context, var arrayList: ArrayList<CommonDropDownModel>) : RecyclerView.Adapter<PartialBookingAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.inflate_partial_booking, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, pos: Int) {
        var model = arrayList[pos]
        // The title view shows the entry's id and the name view shows its name; both are set again
        // on every bind, so recycled rows never show stale text.
        viewHolder.itemView.tvTitle.text = model.id
        viewHolder.itemView.tvName.text = model.name
    }
}
