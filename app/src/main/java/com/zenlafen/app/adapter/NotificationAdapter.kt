/*
 * Lists notifications from arrayList, one row each with its title, text and date. Nothing is
 * clickable and nothing is reformatted; each bind copies the three strings straight from the model
 * at that position.
 */
package com.zenlafen.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zenlafen.app.R
import com.zenlafen.app.model.NotificationModel
import kotlinx.android.synthetic.main.inflate_notification.view.*

import java.util.ArrayList

class NotificationAdapter(
    val context: Context,
    var arrayList: ArrayList<NotificationModel>
) : RecyclerView.Adapter<NotificationAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context)
            .inflate(R.layout.inflate_notification, viewGroup, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val model = arrayList[position]
        viewHolder.itemView.tvTitle.text = model.title
        viewHolder.itemView.tvNotification.text = model.notification
        // The date string is shown as received, with no parsing or local formatting.
        viewHolder.itemView.tvDate.text = model.date
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
