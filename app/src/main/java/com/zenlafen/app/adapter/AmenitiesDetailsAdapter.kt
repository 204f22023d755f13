/*
 * Lists amenity names, one row per AmenitiesModel in arrayList. RecyclerView calls
 * onCreateViewHolder to inflate an inflate_amenities_details row and onBindViewHolder to put the
 * name of the item at that position into the row's tvName. Rows are reused, so each bind
 * overwrites the text left from an earlier item.
 */
package com.zenlafen.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenlafen.app.R
import com.zenlafen.app.model.AmenitiesModel
import kotlinx.android.synthetic.main.inflate_amenities_details.view.*

class AmenitiesDetailsAdapter (
val context: Context, var arrayList: ArrayList<AmenitiesModel>
) : RecyclerView.Adapter<AmenitiesDetailsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val itemView: View =
            LayoutInflater.from(context).inflate(R.layout.inflate_amenities_details, viewGroup, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        // The row count follows arrayList. After replacing or changing that list, notify the
        // adapter.
        return arrayList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Reading by position throws if arrayList shrank without notifying the adapter.
        val model = arrayList[position]
        viewHolder.itemView.tvName.text =model.name
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }
}
