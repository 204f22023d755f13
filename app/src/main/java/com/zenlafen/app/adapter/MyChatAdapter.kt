/*
 * Shows one row per conversation in arrayList, with the avatar, name, last message and time, and
 * reports a tap on a row to the screen through ChatListener. The adapter does no loading or
 * sorting; rows appear in list order, and onBindViewHolder reads the model at each bind.
 */
package com.zenlafen.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.zenlafen.app.R
import com.zenlafen.app.model.MyChatModel
import com.zenlafen.app.util.AppUtil
import kotlinx.android.synthetic.main.inflate_my_chat.view.*

import java.util.ArrayList

/**
 * The listener is held for the adapter's whole life and receives the row's model, not its
 * position.
 */
class MyChatAdapter(
    val context: Context,
    var arrayList: ArrayList<MyChatModel>,
    var listener: ChatListener
) : RecyclerView.Adapter<MyChatAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context)
            .inflate(R.layout.inflate_my_chat, viewGroup, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val model = arrayList[position]

        Glide.with(context).asBitmap().load(model.image).into(viewHolder.itemView.ivImage)
        viewHolder.itemView.tvName.text = model.name
        viewHolder.itemView.tvLastMessage.text = model.last_message
        // The timestamp is in seconds: today's messages show the time, older ones a date.
        viewHolder.itemView.tvTime.text = AppUtil.getFormattedDate(model.timestamp)

        // The lambda captures this bind's model, so when a holder is recycled and bound again the
        // tap reports the new row.
        viewHolder.itemView.setOnClickListener { listener.onClick(model) }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    interface ChatListener {
        fun onClick(model: MyChatModel)
    }
}
