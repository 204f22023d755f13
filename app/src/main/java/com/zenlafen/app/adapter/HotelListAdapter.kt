/*
 * Turns a list of HotelModel entries into rows built from the hotel item layout, showing each
 * hotel's favourite icon, prices, image, address, type, name and rating. Taps on the row, the book
 * button and the favourite icon go to the HotelListener given at construction, along with the
 * model and the position it had when bound. The adapter reads arrayList on every bind and count,
 * so the caller owns that list and must notify the adapter after changing it.
 */
package com.zenlafen.app.adapter

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.zenlafen.app.R
import com.zenlafen.app.model.HotelModel
import com.zenlafen.app.util.AppUtil
import kotlinx.android.synthetic.main.inflate_hotel.view.*
import java.util.ArrayList

class HotelListAdapter(
    val context: Context,
    var arrayList: ArrayList<HotelModel>,
    var listener: HotelListener
) :
    RecyclerView.Adapter<HotelListAdapter.ViewHolder>() {


    /**
     * The hosting screen implements these callbacks, and each one receives the bound model and its
     * list position.
     */
    interface HotelListener {
        fun onItemClick(model: HotelModel, pos: Int)

        fun onBookClick(model: HotelModel, pos: Int)

        fun onUnFav(model: HotelModel, pos: Int)
    }

    class ViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): HotelListAdapter.ViewHolder {
        val v =
            LayoutInflater.from(context).inflate(R.layout.inflate_hotel, viewGroup, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, pos: Int) {
        val model = arrayList[pos]
        // Both branches set the icon because a recycled row still shows the previous item's icon.
        if (model.isFav) {
            viewHolder.itemView.ivFav.setImageResource(R.drawable.ic_fav)
        } else {
            viewHolder.itemView.ivFav.setImageResource(R.drawable.ic_unfav)
        }

        // Equal prices show one plain price; otherwise the original is struck through and the
        // discounted one is shown beside it, so a price of 100 and a discount_price of 80 give a
        // struck "$100" next to "$80".
        if (model.price.equals(model.discount_price)) {
            viewHolder.itemView.tvPrice.text = "$" + AppUtil.checkNullWithNotAvailable(model.price)
            // The strike flag is cleared bitwise here because a recycled view may still carry it
            // from an earlier discounted item.
            viewHolder.itemView.tvPrice.setPaintFlags(viewHolder.itemView.tvPrice.getPaintFlags() and Paint.STRIKE_THRU_TEXT_FLAG.inv())
            viewHolder.itemView.tvPriceNew.visibility = View.GONE
        } else {
            viewHolder.itemView.tvPrice.text = "$" + AppUtil.checkNullWithNotAvailable(model.price)
            viewHolder.itemView.tvPriceNew.text = "$" + AppUtil.checkNullWithNotAvailable(model.discount_price)
            viewHolder.itemView.tvPrice.setPaintFlags(viewHolder.itemView.tvPrice.getPaintFlags() or Paint.STRIKE_THRU_TEXT_FLAG)
            viewHolder.itemView.tvPriceNew.visibility = View.VISIBLE
        }

        // Loads the image as a bitmap, showing the blank placeholder until it arrives and caching
        // both source and transformed data on disk.
        Glide.with(viewHolder.itemView.context)
            .asBitmap().placeholder(R.drawable.blank_image).load(model.image).diskCacheStrategy(
                DiskCacheStrategy.ALL
            )
            .into(viewHolder.itemView.ivHotel)
        viewHolder.itemView.tvAddress.text = AppUtil.checkNullWithNotAvailable(model.address)
        viewHolder.itemView.tvType.text = "Type : " + AppUtil.checkNullWithNotAvailable(model.inn_type)
        viewHolder.itemView.tvHotelName.text = AppUtil.checkNull(model.name)
        // A null or empty rating shows zero stars, and any other value is parsed as a float.
        if (model.rating == null || model.rating == "") {
            viewHolder.itemView.ratingBar.rating = 0f
        } else {
            viewHolder.itemView.ratingBar.rating =
                model.rating.toFloat()
        }
        viewHolder.itemView.setOnClickListener {
            listener.onItemClick(model, pos)
        }

        viewHolder.itemView.tvBookNow.setOnClickListener {
            listener.onBookClick(model, pos)
        }

        viewHolder.itemView.ivFav.setOnClickListener {
            listener.onUnFav(model, pos)
        }
    }


}
