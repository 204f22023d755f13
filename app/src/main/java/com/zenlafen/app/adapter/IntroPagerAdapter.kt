/*
 * Feeds a ViewPager with one full-screen page per URL in path. instantiateItem inflates the page,
 * starts a Glide bitmap load into ivImage and adds the page to the container, and destroyItem
 * removes it again. Because the inflated view itself is returned as the page key, isViewFromObject
 * only needs an identity check.
 */
package com.zenlafen.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.zenlafen.app.R
import kotlinx.android.synthetic.main.inflate_full_image.view.*

import java.util.ArrayList

/**
 * One full-screen page per image URL. pos is the page the caller opened with.
 */
class IntroPagerAdapter(
    val context: Context,
    var pos: Int,
    var path: ArrayList<String>
) : PagerAdapter() {

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val v = LayoutInflater.from(context).inflate(R.layout.inflate_full_image, container, false)
        Glide.with(context).asBitmap().load(path[position]).into(v.ivImage)
        container.addView(v)
        return v
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getCount(): Int {
        // Read on each call, so after path changes the pager must be told through
        // notifyDataSetChanged.
        return path.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }
}
