/*
 * Lists room types from arrayList, one inflate_select_room row each, showing the type name and
 * discounted price and marking the rows that have isSelected set. Tapping the select view reports
 * the model and position to the RoomListener. The adapter itself never changes isSelected, so the
 * caller must update the list and refresh it for the marking to move.
 */
package com.zenlafen.app.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zenlafen.app.R
import com.zenlafen.app.model.SelectRoomModel
import kotlinx.android.synthetic.main.inflate_select_room.view.*

import java.util.ArrayList

class SelectRoomAdapter(
    val context: Context, var arrayList: ArrayList<SelectRoomModel>,
    var listener: RoomListener
) : RecyclerView.Adapter<SelectRoomAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context)
            .inflate(R.layout.inflate_select_room, viewGroup, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val model = arrayList[position]
        // Both branches set both views, so a recycled row never keeps the previous item's state. A
        // selected row shows tvSelected in place of tvSelect and so offers no select tap.
        if (model.isSelected) {
            viewHolder.itemView.tvSelect.visibility = View.GONE
            viewHolder.itemView.tvSelected.visibility = View.VISIBLE
        } else {
            viewHolder.itemView.tvSelect.visibility = View.VISIBLE
            viewHolder.itemView.tvSelected.visibility = View.GONE
        }
        viewHolder.itemView.tvType.text = "Type : " + model.name
        // For example, a discount_price of 120 is shown as $120.
        viewHolder.itemView.tvPrice.text = "$" + model.discount_price

        viewHolder.itemView.tvSelect.setOnClickListener {
            listener.onItemClick(model, position)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    interface RoomListener {
        fun onItemClick(model: SelectRoomModel, pos: Int)
    }
}
