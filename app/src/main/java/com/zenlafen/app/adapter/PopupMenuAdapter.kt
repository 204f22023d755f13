/*
 * Fills a popup menu list from PopupModel items, with each row showing an icon and a label, and
 * reports the label of the tapped row through MenuInterface.
 */
package com.zenlafen.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zenlafen.app.R
import com.zenlafen.app.model.PopupModel
import kotlinx.android.synthetic.main.inflate_popup_menu.view.*
import java.util.ArrayList

class PopupMenuAdapter(
    val context: Context,
    var arrayList: ArrayList<PopupModel>,
    var listener: MenuInterface
) : RecyclerView.Adapter<PopupMenuAdapter.ViewHolder>() {

    /**
     * Callers receive only the label, not the position, so they must tell items apart by their
     * text; two items with the same text cannot be told apart.
     */
    interface MenuInterface {
        fun onItemClick(text: String)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.inflate_popup_menu, viewGroup, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, pos: Int) {
        var model = arrayList[pos]
        // The model's id is used as a drawable resource id, so it must refer to an existing image
        // resource.
        viewHolder.itemView.ivProfile.setImageResource(model.id)
        viewHolder.itemView.tvProfile.text = model.text
        viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener.onItemClick(model.text)
            }
        })
    }
}
