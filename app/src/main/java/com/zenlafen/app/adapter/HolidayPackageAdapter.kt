/*
 * Lists holiday packages, one row each, showing the package image, title, duration in days and
 * nights, and price. Unlike the other adapters, it takes no listener. A tap starts
 * PackageDetailsActivity directly from the given context and passes the package's master_id and id
 * as intent extras.
 */
package com.zenlafen.app.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.zenlafen.app.PackageDetailsActivity
import com.zenlafen.app.R
import com.zenlafen.app.model.PackageModel
import kotlinx.android.synthetic.main.inflate_holiday_package.view.*

import java.util.ArrayList

class HolidayPackageAdapter(val context: Context, var arrayList: ArrayList<PackageModel>): RecyclerView.Adapter<HolidayPackageAdapter.ViewHolder>() {
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): HolidayPackageAdapter.ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.inflate_holiday_package, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(viewHolder: HolidayPackageAdapter.ViewHolder, position: Int) {
        val model = arrayList[position]
            Glide.with(context)
                .asBitmap()
                .load(model.image)
                .into(viewHolder.itemView.ivPackage)
        viewHolder.itemView.tvTitle.text = model.title
        // The text is built from two numbers with no singular form. For example, day 3 and night 2
        // give "3 days, 2 Nights", and day 1 and night 1 give "1 days, 1 Nights".
        viewHolder.itemView.tvDuaration.text = "${model.day} days, ${model.night} Nights"
        // The price is appended as it stands, with no not-available check as in the favourites
        // list, so "250" shows as "$250".
        viewHolder.itemView.tvPrice.text = "$" + model.price

        viewHolder.itemView.setOnClickListener {
            // startActivity is called without FLAG_ACTIVITY_NEW_TASK, so the adapter's context
            // needs to be an Activity.
            val intent = Intent(context, PackageDetailsActivity::class.java)
            // These extra keys are plain strings, and the receiving activity has to read them
            // under exactly these names.
            intent.putExtra("master_id",model.master_id)
            intent.putExtra("holiday_package_id",model.id)
            context.startActivity(intent)
        }
    }
}
