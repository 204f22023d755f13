/*
 * Shows a list of image strings as thumbnails, one inflate_image_details row each. Glide loads
 * each string into ivImage. Tapping a row reports the string and its index through
 * ChooseImageInterface, so the screen owning the adapter decides what to do with the chosen image.
 */
package com.zenlafen.app.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.zenlafen.app.R
import kotlinx.android.synthetic.main.inflate_image_details.view.*

import java.util.ArrayList

class GalleryImagesAdapter(val context: Context, var arrayList: ArrayList<String>, var clickListener: ChooseImageInterface) : RecyclerView.Adapter<GalleryImagesAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(context).inflate(R.layout.inflate_image_details, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val model = arrayList[position]
        Log.e("TAG", "onBindViewHolder: model = "+ model)

        // Glide is bound to the adapter's context rather than the row view, so loads follow the
        // lifecycle of whatever context was passed in.
        Glide.with(context)
            .asBitmap()
            .load(arrayList[position])
            .into(viewHolder.itemView.ivImage)

        // Both model and position are captured when the row is bound. A later change to the list
        // shows up in the callback only after that row is bound again.
        viewHolder.itemView.setOnClickListener { view ->
            clickListener.onImageClick(model, position)
        }
    }

    interface ChooseImageInterface{
        fun onImageClick(data: String, pos: Int)
        fun removeImage(pos: Int)
    }
}
