/*
 * Shows a booking summary from a serialized list of label/value rows passed in the launching
 * intent. On submit, it passes the hotel identifiers and three of those rows' values to the
 * payment screen. onCreate sets the layout before initialize, because initialize reaches the
 * button, back icon and list through the layout's synthetic view references. initialize reads all
 * extras first, then wires the click handlers and the adapter over the same list instance.
 */
package com.zenlafen.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.zenlafen.app.adapter.PartialBookingAdapter
import com.zenlafen.app.model.CommonDropDownModel
import kotlinx.android.synthetic.main.activity_verify_room_details.*

class VerifyRoomDetailsActivity : AppCompatActivity() {
    val context= this
    val TAG: String="VerifyRoomDetails"
    var id: String=""
    var hotel_id: String=""
    var coupon_code: String=""
    var adapter: PartialBookingAdapter?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_room_details)
        initialize()
    }

    private fun initialize() {
        // A missing extra yields null, which toString turns into the text "null" rather than an
        // empty string.
        id= intent.getStringExtra("id").toString()
        hotel_id= intent.getStringExtra("hotel_id").toString()
        coupon_code= intent.getStringExtra("coupon_code").toString()
        // If the "dataList" extra is absent, this cast throws, so the caller has to supply it.
        val dataList: ArrayList<CommonDropDownModel> = intent.getSerializableExtra("dataList") as ArrayList<CommonDropDownModel>
        clickListeners(dataList)
        setRecyclerViewAdapter(dataList)
    }

    private fun setRecyclerViewAdapter(dataList: ArrayList<CommonDropDownModel>) {
        adapter= PartialBookingAdapter(context, dataList)
        val mLayoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = mLayoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter=adapter
    }

    private fun clickListeners(dataList: ArrayList<CommonDropDownModel>) {
        btSubmit.setOnClickListener {
            val intent: Intent = Intent(context, PaymentActivity::class.java)
            intent.putExtra("id",id)
            intent.putExtra("hotel_id",hotel_id)
            // Fixed positions 13, 14 and 15 are read when the button is tapped, so the list needs
            // at least 16 rows or this throws IndexOutOfBoundsException.
            intent.putExtra("total_price",dataList[13].name)
            intent.putExtra("incidental_amount",dataList[14].name)
            intent.putExtra("total_amount",dataList[15].name)
            startActivity(intent)
        }
        ivBack.setOnClickListener {
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The fade pair runs after super.onBackPressed, replacing the default transition for
        // closing this screen.
        overridePendingTransition(
            android.R.anim.fade_in,
            android.R.anim.fade_out
        )
    }
}
