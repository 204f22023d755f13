/*
 * Shows the booking history for the user id stored in QRPrefs as a paged list fetched from the
 * server, and lets the user cancel a booking, open its details or start a review. orderHistory
 * posts the user id and currentPage, then appends each returned booking to arrayList and refreshes
 * the adapter. The scroll listener raises currentPage and calls orderHistory again while pages
 * remain and no request is in flight; isLoading and currentPage are the state shared between them.
 * A failed or offline page request rolls currentPage back so the same page is asked for again. A
 * successful cancellation, or a return from the review screen, resets currentPage to 0, which
 * clears the list and reloads it from the start.
 */
package com.zenlafen.app

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.zenlafen.app.adapter.MyBookingsAdapter
import com.zenlafen.app.model.BookingModel
import com.zenlafen.app.util.AppUtil
import com.zenlafen.app.util.MyCustomProgressDialog
import com.zenlafen.app.util.PaginationScrollListener
import com.zenlafen.app.util.QRPrefs
import com.zenlafen.app.webservice.ApiClient
import com.zenlafen.app.webservice.ApiInterface
import kotlinx.android.synthetic.main.activity_my_bookings.*
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Owns both the list state and the network calls, so every reload path goes through orderHistory
 * and relies on currentPage being set before the call.
 */
class MyBookingsActivity : AppCompatActivity() {
    val context: Context = this
    val TAG = "MyBookingsActivity"
    var adapter: MyBookingsAdapter? = null
    /**
     * Bookings from every page loaded so far are held here in server order; orderHistory clears it
     * on page 0 and appends to it on later pages, calling notifyDataSetChanged after each change.
     */
    var arrayList: ArrayList<BookingModel> = ArrayList()

    /**
     * True while a page request is outstanding, so scrolling cannot start a second request for the
     * next page before the current one returns.
     */
    var isLoading = false
    /**
     * The page number sent as page_no, starting at 0. It only grows through the scroll listener
     * and drops back by one when a page request fails.
     */
    var currentPage = 0
    /**
     * Upper bound for paging, taken from the server's total_page. For example, with total_page
     * "2", the listener requests pages 1 and 2 in turn and stops once currentPage reaches 2.
     */
    var TOTAL_PAGE = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_bookings)
        initialize()
    }

    private fun initialize() {
        myBookingsAdapter()
        clickListeners()
        orderHistory() // Fetch booking history
    }

    private fun clickListeners() {
        ivBack.setOnClickListener {
            onBackPressed()
        }
    }

    private fun myBookingsAdapter() {
        // The adapter reports row actions through this callback object, which routes each action
        // to a dialog or another screen using the booking's id.
        adapter = MyBookingsAdapter(context, arrayList, object : MyBookingsAdapter.BookingInterface {
            override fun onCancelBooking(model: BookingModel) {
                cancelBookingDialog(model.id)
            }

            override fun onItemClick(model: BookingModel) {
                val intent = Intent(context, BookingDetailsActivity::class.java)
                intent.putExtra("booking_id", model.id)
                startActivity(intent)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }

            override fun onReview(model: BookingModel) {
                val intent = Intent(context, ReviewAndRatingActivity::class.java)
                intent.putExtra("id", model.id)
                intent.putExtra("hotel_id", model.hotel_id)
                // Started for a result so that onActivityResult reloads the list after the review
                // screen closes, showing any change to is_review.
                startActivityForResult(intent, 101)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        })

        val layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager
        // Fixed size is declared so that notifyDataSetChanged calls during paging do not make the
        // RecyclerView measure itself again.
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter

        val paginationScrollListener = object : PaginationScrollListener(layoutManager) {
            // PaginationScrollListener invokes this with the layout manager's scroll state. The
            // guard lets through only one increment per completed request.
            override fun loadMoreItems(visibleItemCount: Int) {
                if (currentPage < TOTAL_PAGE && !isLoading) {
                    currentPage++
                    if (currentPage > TOTAL_PAGE) return
                    // isLoading is cleared by any reply, a failure or no network, so no further
                    // page is requested until one of those arrives.
                    isLoading = true
                    orderHistory() // Fetch the next page of results
                }
            }
        }

        recyclerView.addOnScrollListener(paginationScrollListener)
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result for these request codes reloads from page 0, whatever resultCode is, so a
        // cancelled review screen also triggers a refetch.
        if (requestCode == 11 || requestCode == 101) {
            currentPage = 0
            TOTAL_PAGE = 0
            orderHistory()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    internal fun orderHistory() {
        // Page 0 means a fresh load. TOTAL_PAGE is set to 1 until the server reports the real
        // count, and old items are dropped, with the adapter told at once, so reloaded pages are
        // not appended twice; no further page is asked for until page 0 is answered.
        if (currentPage == 0) {
            TOTAL_PAGE = 1
            arrayList.clear()
            adapter!!.notifyDataSetChanged()
            isLoading = true
            bottomProgress.visibility = View.GONE
        } else {
            bottomProgress.visibility = View.VISIBLE
        }

        // The empty-state label is hidden for every request and shown again only if the reply
        // leaves the list empty.
        tvNoRecord.visibility = View.GONE

        // Prepare JSON request
        val jsonObject = JSONObject()
        jsonObject.put("user_id", QRPrefs.getInstance(context).id)
        // The page number is sent as a string.
        jsonObject.put("page_no", "" + currentPage)
        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(context, context.getString(R.string.internet_connection_not_available))
            // The page was not loaded: the next scroll asks for it again.
            isLoading = false
            bottomProgress.visibility = View.GONE
            if (currentPage > 0) currentPage -= 1
            return
        }

        val apiService = ApiClient.getClient(context).create(ApiInterface::class.java)
        // The blocking dialog appears only for the first page. Later pages show only
        // bottomProgress, so scrolling is not interrupted.
        val progressDialog = MyCustomProgressDialog(context)
        progressDialog.setCancelable(false)
        if (!progressDialog.isShowing && currentPage == 0) {
            progressDialog.show()
        }
        Log.e(TAG, ":request_json =  ---> $jsonObject")
        // The JSON text is passed through AppUtil.ParseData2Send, and its output is what
        // bookingHistory sends; the raw JSON is not sent.
        val encodedData = AppUtil.ParseData2Send(jsonObject.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedData")

        val call = apiService.bookingHistory(encodedData)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (progressDialog != null && progressDialog.isShowing)
                    progressDialog.dismiss()
                if (bottomProgress != null)
                    bottomProgress.visibility = View.GONE
                isLoading = false

                val responseData = response.body()
                // Retrofit gives a null body for unsuccessful HTTP responses, so in that case only
                // the progress indicators are hidden and paging is freed.
                if (responseData != null) {
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(TAG, "onResponse:  ---> ${AppUtil.getJsonResult(context, responseData)}")
                    try {
                        // The body is passed through AppUtil.getJsonResult before parsing. A
                        // JSONException is only printed, so the list keeps whatever it held before
                        // this reply.
                        val jsonObject = JSONObject(AppUtil.getJsonResult(context, responseData))
                        val error = jsonObject.optBoolean("error")
                        val message = jsonObject.optString("message")

                        val day = AppUtil.getDateAndMonth("dd", System.currentTimeMillis() / 1000).toInt()
                        if (!error) {
                            // optString returns an empty string when total_page is absent. In that
                            // case TOTAL_PAGE keeps its old value, which is 1 after a fresh load,
                            // so no further page would be requested.
                            val totalPage = jsonObject.optString("total_page")
                            if (totalPage != null && "" != totalPage) {
                                TOTAL_PAGE = totalPage.toInt()
                            }

                            Log.e(TAG, "getData: TOTAL_PAGE=  $TOTAL_PAGE")

                            val jsonArray = jsonObject.optJSONArray("data")

                            // A missing or empty data array adds nothing but still allows the
                            // refresh and empty-state check below.
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (i in 0 until jsonArray.length()) {
                                    val obj = jsonArray.optJSONObject(i)
                                    val date_timeStamp = obj.optLong("date_timestamp")
                                    var currentDay = AppUtil.getDateAndMonth("dd", date_timeStamp).toInt()

                                    // Missing string keys become empty strings, and missing
                                    // booking_date and is_review become 0, so a partial record
                                    // still produces a row.
                                    arrayList.add(
                                        BookingModel(
                                            obj.optString("id"),
                                            obj.optString("reservation_id"),
                                            obj.optString("hotel_id"),
                                            obj.optString("hotel_name"),
                                            obj.optString("location"),
                                            obj.optString("price"),
                                            obj.optString("total_price"), // Total price
                                            obj.optString("room_type"), // Room type
                                            obj.optString("status"),
                                            obj.optLong("booking_date"),
                                            obj.optInt("is_review"),
                                            obj.optString("check_in_date"),
                                            obj.optString("check_in_time"),
                                            obj.optString("check_out_date"),
                                            obj.optString("check_out_time")
                                        )
                                    )
                                }
                            }

                            adapter!!.notifyDataSetChanged()

                            // The list size is checked rather than this page's size, so the server
                            // message appears only when no bookings have been loaded at all.
                            if (arrayList.size == 0) {
                                tvNoRecord.visibility = View.VISIBLE
                                tvNoRecord.text = message
                            }
                        } else {
                            // A reply with error true adds no rows and shows the server message in
                            // a dialog.
                            AppUtil.showDialogOkButton(context, message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                // Unlike onResponse, this path has no null checks before dismissing and hiding the
                // indicators.
                progressDialog.dismiss()
                // The page was not loaded: the next scroll asks for it again.
                isLoading = false
                bottomProgress.visibility = View.GONE
                if (currentPage > 0) currentPage -= 1
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }

    /**
     * Asks for confirmation before cancelling. The dialog cannot be dismissed by the back key or
     * an outside touch, so the user must pick yes or no, and only yes sends the request.
     */
    private fun cancelBookingDialog(booking_id: String) {
        val dialog = Dialog(context, R.style.dialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.dialog_error)

        val tvYes = dialog.findViewById<TextView>(R.id.tv_yes)
        val tvNo = dialog.findViewById<TextView>(R.id.tv_no)
        val tvTitle = dialog.findViewById<TextView>(R.id.tv_title)
        val tvMessage = dialog.findViewById<TextView>(R.id.tv_message)

        tvTitle.text = context.getString(R.string.app_name)
        // Only the title and the yes label come from string resources; this prompt text is set
        // directly.
        tvMessage.text = "Are you sure, you want to cancel this booking?"
        tvYes.text = context.getString(R.string.ok)
        tvNo.visibility = View.VISIBLE

        tvYes.setOnClickListener {
            dialog.dismiss()
            // Call your API to cancel booking
            cancelBookingAPI(booking_id)
        }

        tvNo.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Sends the booking id with the user id to cancelOrder. The list is reloaded only after the
     * server reports success and the user taps OK, so an error reply or a failure leaves the
     * displayed list unchanged.
     */
    private fun cancelBookingAPI(booking_id: String) {
        // Make API call to cancel booking

        val jsonObject = JSONObject()
        jsonObject.put("user_id", QRPrefs.getInstance(context).id)
        jsonObject.put("booking_id", booking_id)
        // When offline, no request is made and no progress dialog is shown; the user must tap
        // cancel again.
        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(context, context.getString(R.string.internet_connection_not_available))
            return
        }

        val apiService = ApiClient.getClient(context).create(ApiInterface::class.java)
        val progressDialog = MyCustomProgressDialog(context)
        progressDialog.setCancelable(false)
        // The progress dialog is a new instance on each call, so this check is always true and the
        // dialog always shows.
        if (!progressDialog.isShowing){
            progressDialog.show()
        }
        Log.e(TAG, ":request_json =  ---> $jsonObject")
        val encodedData = AppUtil.ParseData2Send(jsonObject.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedData")

        val call = apiService.cancelOrder(encodedData)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                progressDialog.dismiss()
                val responseData = response.body()
                if (responseData != null) {
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(TAG, "onResponse:  ---> ${AppUtil.getJsonResult(context, responseData)}")
                    try {
                        val jsonObject = JSONObject(AppUtil.getJsonResult(context, responseData))
                        val error = jsonObject.optBoolean("error")
                        val message = jsonObject.optString("message")
                        if (!error){
                            // The success dialog reuses the dialog_error layout with the no button
                            // hidden, so OK is the only way to close it, and closing it triggers
                            // the reload.
                            val dialog = Dialog(context, R.style.dialogTheme)
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                            dialog.setCancelable(false)
                            dialog.setCanceledOnTouchOutside(false)
                            dialog.setContentView(R.layout.dialog_error)

                            val tvYes = dialog.findViewById<TextView>(R.id.tv_yes)
                            val tvNo = dialog.findViewById<TextView>(R.id.tv_no)
                            val tvTitle = dialog.findViewById<TextView>(R.id.tv_title)
                            val tvMessage = dialog.findViewById<TextView>(R.id.tv_message)

                            tvTitle.text = context.getString(R.string.app_name)
                            tvMessage.text = message
                            tvYes.text = context.getString(R.string.ok)
                            tvNo.visibility = View.GONE

                            tvYes.setOnClickListener {
                                dialog.dismiss()
                                // Reload the booking list from the first page
                                currentPage = 0
                                orderHistory()
                            }

                            tvNo.setOnClickListener {
                                dialog.dismiss()
                            }

                            dialog.show()
                        }else{
                            // When the server refuses the cancellation, only its message is shown
                            // and the booking stays in the list as it was.
                            AppUtil.showDialogOkButton(context, message)
                        }
                    }catch (e: JSONException){
                        e.printStackTrace()
                    }
                }
            }

            // A transport failure closes the progress dialog and logs the cause, without telling
            // the user or changing the list.
            override fun onFailure(call: Call<String>, t: Throwable) {
                progressDialog.dismiss()
                Log.e(TAG, "getFailure: " + t.message)
            }
        })


    }
}
