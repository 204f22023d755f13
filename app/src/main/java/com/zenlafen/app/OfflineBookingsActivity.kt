/*
 * Lists the user's offline bookings page by page. initialize binds an adapter to arrayList, adds a
 * scroll listener, and then orderHistory fetches page 0. Each later page is requested when the
 * listener reports scrolling while currentPage is still below TOTAL_PAGE. currentPage, TOTAL_PAGE
 * and isLoading are shared between the scroll listener and the reply callbacks: a scroll-triggered
 * load advances currentPage first, and failures step it back. Page 0 resets the list and shows a
 * blocking dialog, while later pages append rows and show bottomProgress instead.
 */
package com.zenlafen.app

import android.app.Dialog
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.zenlafen.app.adapter.OfflineBookingsAdapter
import com.zenlafen.app.model.OfflineBookingModel
import com.zenlafen.app.util.AppUtil
import com.zenlafen.app.util.MyCustomProgressDialog
import com.zenlafen.app.util.PaginationScrollListener
import com.zenlafen.app.util.QRPrefs
import com.zenlafen.app.webservice.ApiClient
import com.zenlafen.app.webservice.ApiInterface

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_offline_bookings.*

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OfflineBookingsActivity : AppCompatActivity() {

    /**
     * Blocks a second page request while one is in flight; set before a scroll-triggered load and
     * cleared by any reply, a failure or no network.
     */
    var isLoading = false
    val context: Context = this
    val TAG = "OfflineBookings"
    /**
     * Page number of the latest request, starting at 0; it is sent as the string page_no.
     */
    var currentPage = 0
    /**
     * Highest page number that may be requested. It is set to 1 when page 0 starts, then replaced
     * by total_page from each successful reply.
     */
    var TOTAL_PAGE = 0

    var arrayList = ArrayList<OfflineBookingModel>()
    var adapter: OfflineBookingsAdapter?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_bookings)
        initialize()
    }

    /**
     * The adapter and scroll listener must be in place before the first request, because the reply
     * calls adapter!! and every later page is driven by the listener.
     */
    private fun initialize() {
        offlineBookingsAdapter()
        clickListeners()
        orderHistory()
    }

    private fun clickListeners() {
        ivBack.setOnClickListener { onBackPressed()}
    }

    /**
     * Decodes txt from Base64 into image bytes and shows them through Glide in a dialog without a
     * title.
     */
    private fun showKey(txt: String){
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_show_qr_image)
        val iv =dialog.findViewById(R.id.imageView) as ImageView
        val decodedString = Base64.decode(txt, Base64.DEFAULT)
        val decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
        Glide.with(context).asBitmap().load(decodedByte).into(iv)
        dialog.show()
    }

    private fun offlineBookingsAdapter() {
        adapter = OfflineBookingsAdapter(context, arrayList,
            object : OfflineBookingsAdapter.OfflineBookingInterface {
                override fun checkOut(model: OfflineBookingModel, pos: Int) {
                }
            })

        val layoutManager = LinearLayoutManager(context)

        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : PaginationScrollListener(layoutManager){
            // Worked example: after a reply with total_page "3", successive scrolls request
            // page_no 1, 2 and 3, one at a time because of isLoading. Once currentPage reaches 3,
            // the first check stops further loads.
            override fun loadMoreItems(visibleItemCount: Int) {
                //check if currently all items are not loaded and user is scrolling
                if (currentPage < TOTAL_PAGE && !isLoading) {
                    currentPage++
                    if (currentPage <= TOTAL_PAGE) {
                        isLoading = true
                        orderHistory()
                    }
                }
            }
        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun orderHistory() {
        // Page 0 is a fresh load: it drops old rows and allows one more page until the reply gives
        // the real count. Later pages keep their rows and show the footer spinner.
        if (currentPage == 0) {
            TOTAL_PAGE = 1
            arrayList.clear()
            bottomProgress.visibility = View.GONE
        } else {
            bottomProgress.visibility = View.VISIBLE
        }

        // The empty-state label is hidden on every load and shown again only after a successful
        // reply leaves the list empty.
        tvNoRecord.visibility = View.GONE

        val obj = JSONObject()
        val prefs =QRPrefs.getInstance(context)
        obj.put("user_id", prefs!!.id)
        obj.put("page_no", ""+currentPage)
        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(context, context.getString(R.string.internet_connection_not_available))
            // The page was not loaded: the next scroll asks for it again.
            isLoading = false
            bottomProgress.visibility = View.GONE
            if (currentPage > 0) currentPage -= 1
            return
        }

        val restService = ApiClient.getClient(context).create(ApiInterface::class.java)
        val dialog =MyCustomProgressDialog(context)
        dialog.setCancelable(false)
        // The blocking dialog is shown only for page 0, and later pages rely on bottomProgress;
        // that is why onResponse checks isShowing before dismissing.
        if (!dialog.isShowing && currentPage == 0)
            dialog.show()

        Log.e(TAG, ":request_json =  ---> $obj")

        // The request JSON is converted by AppUtil.ParseData2Send before it is sent, and replies
        // are converted by AppUtil.getJsonResult before they are parsed.
        val encodedReq = AppUtil.ParseData2Send(obj.toString())

        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")

        val call = restService.mannualBookingList(encodedReq)
        call.enqueue(object : Callback<String> {
            override fun onFailure(call: Call<String>, t: Throwable) {
                dialog.dismiss()
                // The page was not loaded: the next scroll asks for it again.
                isLoading = false
                bottomProgress.visibility = View.GONE
                if (currentPage > 0) currentPage -= 1
                Log.e(TAG, "getFailure: " + t.message)
            }

            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (dialog.isShowing)
                    dialog.dismiss()
                if (bottomProgress != null) {
                    bottomProgress.visibility = View.GONE
                }
                // isLoading is cleared for every reply, including a null body or an error reply.
                // Unlike onFailure, currentPage keeps its advanced value here, so that page is not
                // asked for again.
                isLoading = false
                val eResult = response.body()
                if (eResult != null) {
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(TAG, "onResponse:  ---> " + AppUtil.getJsonResult(context, eResult))
                    try {
                        val jsonObject = JSONObject(AppUtil.getJsonResult(context, eResult))
                        val error = jsonObject.optBoolean("error")
                        val message = jsonObject.optString("message")
                        if (!error) {
                            // optString gives "" for a missing key, so a missing or empty
                            // total_page keeps the previous TOTAL_PAGE; on page 0 that value stays
                            // at 1.
                            val total_page = jsonObject.optString("total_page")
                            if (total_page != null && "" != total_page)
                                TOTAL_PAGE = total_page.toInt()
                            Log.e(TAG, "getData: TOTAL_PAGE=  $TOTAL_PAGE")

                            // Rows are appended below those from earlier pages; for page 0 the
                            // list was already cleared before the request.
                            val dataArray = jsonObject.optJSONArray("data")
                            if (dataArray != null && dataArray.length() > 0) {
                                for (i in 0 until dataArray.length()) {
                                    val dataObject = dataArray.optJSONObject(i)
                                    // Room number and type come only from the first entry of
                                    // "rooms"; other rooms are not kept on the model, and without
                                    // rooms both show N/A.
                                    arrayList.add(OfflineBookingModel(dataObject.optString("id"),
                                        dataObject.optString("reservation_id"),dataObject.optString("hotel_name"),
                                        dataObject.optString("hotel_id"),dataObject.optString("status"),
                                        dataObject.optString("user_check_in"),dataObject.optString("user_check_out"),
                                        dataObject.optString("booking_date"),
                                        AppUtil.checkNullWithNotAvailable(dataObject.optJSONArray("rooms")?.optJSONObject(0)?.optString("room_number") ?: ""),
                                        AppUtil.checkNullWithNotAvailable(dataObject.optJSONArray("rooms")?.optJSONObject(0)?.optString("room_type") ?: "")
                                    ))



                                }
                            }
                            // notifyDataSetChanged runs even when the page brought no entries, and
                            // it redraws the whole list.
                            adapter!!.notifyDataSetChanged()

                            if (arrayList.size == 0)
                                tvNoRecord.visibility = View.VISIBLE

                        } else {
                            // An error reply shows its message in a dialog and leaves both the
                            // list and currentPage unchanged.
                            AppUtil.showDialogOkButton(context, message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }
        })
    }
}
