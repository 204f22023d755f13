/*
 * Lists promo codes in a RecyclerView, inflating one inflate_promo_code row per entry of arrayList
 * and filling in its title, description, expiry and coupon code. Tapping a row's apply view hands
 * that row's PromoCodeModel to the PromoCodeListener given at construction, which decides what
 * applying means.
 */
package com.zenlafen.app.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zenlafen.app.R
import com.zenlafen.app.model.PromoCodeModel
import kotlinx.android.synthetic.main.inflate_promo_code.view.*

import java.util.ArrayList

class PromoCodeAdapter(
    val context: Context, var isApplyShow: Boolean,
    var arrayList: ArrayList<PromoCodeModel>,
    var listener: PromoCodeListener
) : RecyclerView.Adapter<PromoCodeAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context)
            .inflate(R.layout.inflate_promo_code, viewGroup, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val promoModel = arrayList[position]
        // When isApplyShow is false the apply view is hidden, but the click listener below is
        // still attached.
        if (!isApplyShow) {
            viewHolder.itemView.tvApply.visibility = View.GONE
        }

        viewHolder.itemView.tvTitle.text = promoModel.title
        viewHolder.itemView.tvDesc.text = promoModel.description
        viewHolder.itemView.tvExpire.text = "Expire on : " + promoModel.expiration_date
        viewHolder.itemView.tvExpireVal.text = "Coupon Code : " + promoModel.coupon_code

        // Setting the listener on every bind replaces the one left from the row's previous item,
        // so a recycled row reports the model it now shows.
        viewHolder.itemView.tvApply.setOnClickListener { listener.onApplyClick(promoModel) }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    interface PromoCodeListener {
        fun onApplyClick(model: PromoCodeModel)
    }
}
