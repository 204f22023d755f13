/*
 * Lists payment transactions in rows of the inflate_payment_history layout, showing the date and
 * time joined by a space, the transaction type, the status and a dollar-prefixed amount, and
 * colouring the status by outcome.
 */
package com.zenlafen.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zenlafen.app.R
import com.zenlafen.app.model.PaymentHistoryModel
import kotlinx.android.synthetic.main.inflate_payment_history.view.*
import java.util.ArrayList

class PaymentHistoryAdapter(val context: Context, var arrayList: ArrayList<PaymentHistoryModel>) : RecyclerView.Adapter<PaymentHistoryAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.inflate_payment_history, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, pos: Int) {
        var model = arrayList[pos]
        viewHolder.itemView.tvName.text = model.date + " " + model.time
        viewHolder.itemView.tvId.text = "Transaction Type : " + model.action
        viewHolder.itemView.tvStatus.text = model.status
        viewHolder.itemView.tvAmount.text = "$" + model.amount
        // Only the exact string "Success" turns green; anything else, including "success" or an
        // empty status, turns red.
        if(model.status == "Success"){
            viewHolder.itemView.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.green))
        } else{
            viewHolder.itemView.tvStatus.setTextColor(ContextCompat.getColor(context, R.color.red))
        }
    }
}
