/*
 * Fills one promo-code row per coupon in arrayList with its title, description, expiry date and
 * code. The same layout serves two cases: isApplyShow decides on each bind whether tvApply is
 * visible or removed from the layout.
 */
package com.zenlafen.app.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zenlafen.app.R
import com.zenlafen.app.model.CouponModel
import kotlinx.android.synthetic.main.inflate_promo_code.view.*

import java.util.ArrayList

/**
 * The user's coupons in the promo-code row; isApplyShow false hides the apply button.
 */
class MyCouponAdapter(
    val context: Context, var isApplyShow: Boolean,
    var arrayList: ArrayList<CouponModel>
) : RecyclerView.Adapter<MyCouponAdapter.ViewHolder>() {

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
        val model = arrayList[position]
        // GONE rather than INVISIBLE, so the row closes up around the missing button; because the
        // flag is read at bind time, changing it only takes effect after the rows are bound again.
        viewHolder.itemView.tvApply.visibility = if (isApplyShow) View.VISIBLE else View.GONE
        viewHolder.itemView.tvTitle.text = model.title
        viewHolder.itemView.tvDesc.text = model.description
        // The expiry date is shown exactly as the model holds it, after a fixed English label.
        viewHolder.itemView.tvExpire.text = "Expire on : " + model.expiration_date
        // tvExpireVal carries the coupon code, not an expiry value.
        viewHolder.itemView.tvExpireVal.text = "Coupon Code : " + model.coupon_code
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
