/*
 * Shows a list of QrKeyModel reservations, one inflate_qr_key row each, with the reservation id,
 * the hotel name and labelled room, floor and building numbers. A row's show-key view calls back
 * into the QrKeyInterface given at construction with that model and its position, leaving the key
 * display to the caller.
 */
package com.zenlafen.app.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zenlafen.app.R
import com.zenlafen.app.model.QrKeyModel
import kotlinx.android.synthetic.main.inflate_qr_key.view.*

import java.util.ArrayList

class QrKeyAdapter(
    val context: Context,
    var arrayList: ArrayList<QrKeyModel>,
    var listener: QrKeyInterface
) : RecyclerView.Adapter<QrKeyAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context)
            .inflate(R.layout.inflate_qr_key, viewGroup, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val model = arrayList[position]

        viewHolder.itemView.tvId.text = model.reservation_id
        // The hotel name goes into the view named tvClientName.
        viewHolder.itemView.tvClientName.text = model.hotel_name
        viewHolder.itemView.tvRoomNo.text = "Room No. : " + model.room_number
        viewHolder.itemView.tvFloorNo.text = "Floor No. : " + model.floor_number
        viewHolder.itemView.tvBuildingNo.text = "Building No. : " + model.building_number

        viewHolder.itemView.tvShowKey.setOnClickListener {
            // The index passed is the position at bind time, so it matches arrayList only while
            // the row has been rebound since the list last changed.
            listener.showKey(model, position)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    interface QrKeyInterface {
        fun showKey(model: QrKeyModel, pos: Int)
    }
}
