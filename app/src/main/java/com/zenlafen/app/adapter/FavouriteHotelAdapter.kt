/*
 * Binds a list of favourite hotels into RecyclerView rows. Each row is inflated from
 * inflate_fav_hotel and filled from its HotelModel with a heart icon, a hotel image, the address,
 * the price and the name. Row taps, the book button and the heart icon are passed to the
 * HotelListener along with the model and its bound position. The adapter never changes arrayList
 * itself. Any removal after an un-favourite has to be made on the list and announced with a notify
 * call, because getItemCount reads arrayList.size directly.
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
import kotlinx.android.synthetic.main.inflate_fav_hotel.view.*

import java.util.ArrayList

/**
 * arrayList and listener are var, so they can be replaced. Rows already on screen only reflect a
 * new list after the adapter is notified.
 */
class FavouriteHotelAdapter(val context: Context, var arrayList: ArrayList<HotelModel>, var listener: HotelListener): RecyclerView.Adapter<FavouriteHotelAdapter.ViewHolder>() {
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
    interface HotelListener{
        fun onItemClick(model: HotelModel,pos:Int)
        fun onUnFav(model: HotelModel,pos:Int)
        fun bookNow(model: HotelModel,pos: Int)
    }
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): FavouriteHotelAdapter.ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.inflate_fav_hotel, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(viewHolder: FavouriteHotelAdapter.ViewHolder, position: Int) {
        val model = arrayList[position]
        // Both branches set a drawable, so a recycled row never keeps the heart state of the hotel
        // it showed before.
        if (model.isFav){
            viewHolder.itemView.ivFav.setImageResource(R.drawable.ic_fav)
        }else{
            viewHolder.itemView.ivFav.setImageResource(R.drawable.ic_unfav)
        }
        // The request is tied to the row view's context, and the placeholder shows while the
        // bitmap loads. DiskCacheStrategy.ALL keeps both the original and the resized image on
        // disk, so scrolling back avoids a new download.
        Glide.with(viewHolder.itemView.context)
            .asBitmap()
            .placeholder(R.drawable.blank_image)
            .load(model.image)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(viewHolder.itemView.ivHotel)

        viewHolder.itemView.tvAddress.text = AppUtil.checkNullWithNotAvailable(model.address)
       // Equal price and discount_price means no discount, so only the plain price shows, not
       // struck through (a recycled row may carry the strike), and tvPriceNew is hidden. Otherwise
       // price "120" with discount_price "90" shows "$120" struck through next to "$90".
       if (model.price == model.discount_price){
           viewHolder.itemView.tvPrice.text = "$"+ AppUtil.checkNullWithNotAvailable(model.price)
           viewHolder.itemView.tvPrice.paintFlags = viewHolder.itemView.tvPrice.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
           viewHolder.itemView.tvPriceNew.visibility = View.GONE
       }else{
           viewHolder.itemView.tvPrice.text = "$"+ AppUtil.checkNullWithNotAvailable(model.price)
           viewHolder.itemView.tvPriceNew.text = "$"+ AppUtil.checkNullWithNotAvailable(model.discount_price)
           viewHolder.itemView.tvPrice.paintFlags = viewHolder.itemView.tvPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
           viewHolder.itemView.tvPriceNew.visibility = View.VISIBLE
       }
        viewHolder.itemView.tvDiscountPercentage.text = AppUtil.checkNullWithNotAvailable(model.name)
       // Each lambda captures the position as it was at bind time. If items are inserted or
       // removed without rebinding, the index passed to the listener stays the old one.
       viewHolder.itemView.setOnClickListener {
        listener.onItemClick(model,position)
       }

        viewHolder.itemView.tvBookNow.setOnClickListener{
            listener.bookNow(model,position)
        }

        // onUnFav fires on every heart tap whatever isFav holds, so the listener decides what a
        // tap on an unfavourited hotel means.
        viewHolder.itemView.ivFav.setOnClickListener{
            listener.onUnFav(model, position)
        }
    }
}
