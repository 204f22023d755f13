/*
 * Renders chat messages in one row layout that holds both an outgoing and an incoming bubble,
 * choosing which one to show per message. getItemCount and onBindViewHolder read the same
 * arrayList, so a change to it needs a matching notify call before the list refreshes.
 */
package com.zenlafen.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenlafen.app.R
import com.zenlafen.app.model.ChatModel
import com.zenlafen.app.util.AppUtil
import kotlinx.android.synthetic.main.inflate_message.view.*

class ChatAdapter(
    val context: Context, var arrayList: ArrayList<ChatModel>
) : RecyclerView.Adapter<ChatAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val itemView: View =
            LayoutInflater.from(context).inflate(R.layout.inflate_message, viewGroup, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val model = arrayList[position]
        // Both bubbles are hidden first because recycled rows keep the visibility set for an
        // earlier message.
        viewHolder.itemView.llReceiver.visibility = View.GONE
        viewHolder.itemView.llSender.visibility = View.GONE

        // Only the exact value "self" picks the outgoing side; any other value is shown as
        // incoming.
        if (model.send_by.equals("self")) {
            viewHolder.itemView.llSender.visibility = View.VISIBLE
            viewHolder.itemView.tv_rightMessage.text =model.message
            viewHolder.itemView.tv_rightTime.text =AppUtil.getDateAndMonth("h:mm aa", model.time)
        } else {
            viewHolder.itemView.llReceiver.visibility = View.VISIBLE
            viewHolder.itemView.tv_leftMessage.text =model.message
            viewHolder.itemView.tv_leftTime.text =AppUtil.getDateAndMonth("h:mm aa", model.time)
        }
    }

    // Holds no cached views; binding looks children up through itemView's synthetic references.
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }


    // Callback pair where each method receives the message model and its position in the list.
    interface OnAudioFileClick {
        fun onClick(model: ChatModel, pos: Int)

        fun onNowPlay(model: ChatModel, pos: Int)
    }

}
