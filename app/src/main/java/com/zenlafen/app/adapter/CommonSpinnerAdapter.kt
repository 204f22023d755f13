/*
 * Feeds a list of plain strings to a spinner, reusing recycled row views and writing each string
 * into the row's text view.
 */
package com.zenlafen.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.zenlafen.app.R

class CommonSpinnerAdapter(
    private val mContext: Context, private val layout: Int,
    private val typeModels: ArrayList<String>
) :
    BaseAdapter() {
    override fun getCount(): Int {
        return typeModels.size
    }

    /**
     * Always returns null, so callers must map a selection back to typeModels by position.
     */
    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // inflate the row layout when there is no view to reuse
        var view: View? = convertView
        if (view == null) {
            view = LayoutInflater.from(mContext)
                .inflate(layout, parent, false)
        }
        // The given layout must contain a TextView with id tv_spinner; otherwise the lookup yields
        // null and this cast throws.
        val title = view!!.findViewById<TextView>(R.id.tv_spinner) as TextView
        title.text = typeModels[position]
        return view
    }

    companion object {
        // log tag
        private val TAG: String = CommonSpinnerAdapter::class.java.simpleName
    }


}
