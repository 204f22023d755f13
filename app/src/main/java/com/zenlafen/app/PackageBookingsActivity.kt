/*
 * Shows the signed-in user's package bookings as a paged list fetched from the server, and lets
 * the user open a booking's details or cancel it. onCreate builds the adapter and RecyclerView,
 * then loads page 0 through orderHistory. The scroll listener moves currentPage forward and calls
 * orderHistory again, which appends rows to the shared arrayList. The fields currentPage,
 * TOTAL_PAGE and isLoading are shared by the scroll listener, orderHistory and its callbacks.
 * Cancelling runs popup menu, then cancelBookingDialog, then changeStatusOfPackage; a successful
 * cancel, or RESULT_OK from the details screen, resets currentPage to 0 and reloads.
 */
package com.zenlafen.app

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuInflater
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenlafen.app.adapter.PackageBookingsAdapter
import com.zenlafen.app.model.PackageBookingModel
import com.zenlafen.app.util.AppUtil
import com.zenlafen.app.util.MyCustomProgressDialog
import com.zenlafen.app.util.PaginationScrollListener
import com.zenlafen.app.util.QRPrefs
import com.zenlafen.app.webservice.ApiClient
import com.zenlafen.app.webservice.ApiInterface

import kotlinx.android.synthetic.main.activity_package_bookings.*

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PackageBookingsActivity : AppCompatActivity() {

    /**
     * Rows are cleared from and appended to this one list, never replaced, and
     * notifyDataSetChanged is called after each change so the RecyclerView redraws from it.
     */
    var arrayList = ArrayList<PackageBookingModel>()
    val TAG = "PackageBookingsActivity"
    /**
     * This activity itself, used for dialogs, popups, preferences and the API client.
     */
    val context: Context = this@PackageBookingsActivity
    var adapter: PackageBookingsAdapter? = null
    /**
     * Index of the page last asked for, sent as page_no. It is 0 on a full reload, and the offline
     * and failure paths step it back by one so the same page is asked for again.
     */
    var currentPage = 0
    var isLoading = false
    /**
     * Upper bound for paging: set to 1 when page 0 is asked for, then replaced by the server's
     * total_page. With total_page "3", scrolling asks for pages 1, 2 and 3, then stops because
     * currentPage is no longer below 3.
     */
    var TOTAL_PAGE = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_package_bookings)
        initialize()
    }

    /**
     * The adapter must exist before orderHistory runs, since orderHistory calls
     * adapter!!.notifyDataSetChanged on page 0.
     */
    private fun initialize() {
        packageBookingsAdapter()
        clickListeners()
        orderHistory()
    }

    private fun clickListeners() {
        ivBack.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Builds the adapter with its row callbacks and wires it, with a linear layout and the paging
     * scroll listener, into recyclerView.
     */
    private fun packageBookingsAdapter() {
        adapter = PackageBookingsAdapter(context, arrayList, object : PackageBookingsAdapter.BookingInterface {
            override fun onMoreClick(model: PackageBookingModel, imageView: ImageView, pos: Int) {
                // The popup is anchored to the row's image. Only the cancelBooking item does
                // anything, and returning true marks every click as handled.
                val popup = PopupMenu(context, imageView)
                val inflater: MenuInflater = popup.menuInflater
                inflater.inflate(R.menu.poupup_menu, popup.menu)
                popup.setOnMenuItemClickListener { item ->
                    if (item.itemId==R.id.cancelBooking){
                        cancelBookingDialog(model.id)
                    }
                    true
                }
                popup.show()
            }

            override fun onItemClick(model: PackageBookingModel, pos: Int) {
                // The booking id goes to the details screen, and request code 111 is what
                // onActivityResult checks to decide whether to reload.
                val intent= Intent(context, PackageBookingDetailsActivity::class.java)
                intent.putExtra("booking_id",model.id)
                startActivityForResult(intent,111)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        })
        val linearLayoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
        // When PaginationScrollListener calls loadMoreItems, the next page is requested only if
        // one remains and no load is running.
        recyclerView.addOnScrollListener(object :
            PaginationScrollListener(linearLayoutManager) {
            override fun loadMoreItems(totalItemsCount: Int) {
                // isLoading stops repeated scroll events from asking for the same page while one
                // is still loading. Any reply, a failure or no network clears it.
                if (currentPage < TOTAL_PAGE && !isLoading) {
                    // The page number moves forward before the request is sent, so orderHistory
                    // sends the new value.
                    currentPage += 1
                    //0 based page index
                    if (currentPage > TOTAL_PAGE) return //last page
                    isLoading = true
                    orderHistory()
                }
            }
        })
    }

    /**
     * Fade animation applied after the activity finishes; ivBack also goes through here.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Requests page currentPage for the current user. Page 0 replaces the list and shows a
     * blocking progress dialog, while later pages append and show only bottomProgress.
     */
    internal fun orderHistory() {
        // On page 0 the limit is reset to 1 and old rows are dropped, and no further page is asked
        // for until it is answered. Only later pages show the footer spinner.
        if (currentPage == 0) {
            TOTAL_PAGE = 1
            arrayList.clear()
            adapter!!.notifyDataSetChanged()
            isLoading = true
            bottomProgress.visibility = View.GONE
        } else {
            bottomProgress.visibility = View.VISIBLE
        }
        tvNoRecord.visibility = View.GONE
        // Example body for the third page: user_id from QRPrefs and page_no "2", sent as a string.
        val json = JSONObject()
        json.put("user_id", QRPrefs.getInstance(context).id)
        json.put("page_no", "" + currentPage)
        // When offline, no request is made; the user sees a toast and the page can be asked for
        // again, as after a failure.
        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(context, context.getString(R.string.internet_connection_not_available))
            isLoading = false
            bottomProgress.visibility = View.GONE
            if (currentPage > 0) currentPage -= 1
            return
        }
        val api = ApiClient.getClient(context).create(ApiInterface::class.java)
        // A new dialog is made on each call, and it is shown only for page 0.
        val myCustomProgressDialog = MyCustomProgressDialog(context)
        myCustomProgressDialog.setCancelable(false)
        if (!myCustomProgressDialog.isShowing && currentPage == 0) {
            myCustomProgressDialog.show()
        }
        Log.e(TAG, ":request_json =  ---> $json")
        // The JSON text is passed through AppUtil.ParseData2Send, and that result, not the raw
        // JSON, is what is sent.
        val encodedReq = AppUtil.ParseData2Send(json.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")
        val call = api.packageBookingListing(encodedReq)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // Both spinners are hidden and isLoading cleared before the body is read, so a
                // missing body or a parse error still ends the load.
                if (myCustomProgressDialog != null && myCustomProgressDialog.isShowing())
                    myCustomProgressDialog.dismiss()
                if (bottomProgress != null)
                    bottomProgress.visibility = View.GONE
                isLoading = false
                if (response.body() != null) {
                    val responseData = response.body()
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(TAG, "onResponse:  ---> " + AppUtil.getJsonResult(context, responseData))
                    try {
                        // The body is turned into JSON text by AppUtil.getJsonResult. optBoolean
                        // gives false when "error" is absent, so such a reply takes the success
                        // path.
                        val jsonObject = JSONObject(AppUtil.getJsonResult(context, responseData))
                        val error = jsonObject.optBoolean("error")
                        val message = jsonObject.optString("message")
                        if (!error) {
                            // An empty or missing total_page leaves TOTAL_PAGE as it was, which is
                            // 1 after a page 0 request.
                            val total_page = jsonObject.optString("total_page")
                            if (total_page != null && "" != total_page) {
                                TOTAL_PAGE = total_page.toInt()
                            }
                            Log.e(
                                TAG,
                                "getData: TOTAL_PAGE=  $TOTAL_PAGE"
                            )
                            // Each element becomes one model, appended after the rows already
                            // held. optString gives an empty string for any absent key.
                            val dataArray = jsonObject.optJSONArray("data")
                            if (dataArray != null && dataArray.length() > 0) {
                                (0 until dataArray.length())
                                    .map { dataArray.optJSONObject(it) }
                                    .forEach {
                                        arrayList.add(
                                            PackageBookingModel(
                                                id = it.optString("id"),
                                                reservation_id = it.optString("reservation_id"),
                                                user_name = it.optString("user_name"),
                                                user_id = it.optString("user_id"),
                                                price = it.optString("price"),
                                                room_type = it.optString("room_type"),
                                                status = it.optString("status"),
                                                holiday_package_id = it.optString("holiday_package_id"),
                                                room_type_id = it.optString("room_type_id"),
                                                day = it.optString("day"),
                                                night = it.optString("night"),
                                                title = it.optString("title"),
                                                members = it.optString("members"),
                                                description = it.optString("description"),
                                                image = it.optString("image"),
                                                check_in_date = it.optString("check_in_date"),
                                                booking_date = it.optString("booking_date")
                                            )
                                        )
                                    }
                            }
                            // If the list is still empty after this page, the server's message is
                            // shown in tvNoRecord. For example, page 0 with an empty data array
                            // shows that message.
                            adapter!!.notifyDataSetChanged()
                            if (arrayList.size == 0) {
                                tvNoRecord.visibility = View.VISIBLE
                                tvNoRecord.text = message
                            }
                        } else {
                            // On a server error the rows already shown stay, and the message
                            // appears in an OK dialog.
                            AppUtil.showDialogOkButton(context, message)
                        }
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                // Only the page 0 dialog can be showing here; dismissing one that is not shown is
                // harmless.
                myCustomProgressDialog.dismiss()
                // The page was not loaded: the next scroll asks for it again.
                isLoading = false
                bottomProgress.visibility = View.GONE
                if (currentPage > 0) currentPage -= 1
                Log.e(TAG, "getFailure: " + t.message)
            }
        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK from the details screen (request 111) reloads, from page 0.
        if (requestCode==111 && resultCode== Activity.RESULT_OK){
            currentPage=0
            orderHistory()
        }
    }

    /**
     * Asks for confirmation before cancelling, using the dialog_error layout with a second button
     * made visible. The dialog cannot be closed by back or an outside touch, only by its buttons.
     */
    internal fun cancelBookingDialog(booking_id: String) {
        val dialog = Dialog(context, R.style.dialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.dialog_error)
        val tv_yes = dialog.findViewById<TextView>(R.id.tv_yes)
        val tv_no = dialog.findViewById<TextView>(R.id.tv_no)
        val tv_title = dialog.findViewById<TextView>(R.id.tv_title)
        val tv_message = dialog.findViewById<TextView>(R.id.tv_message)
        tv_title.setText(context.getString(R.string.app_name))
        tv_message.setText("Are you sure, you want to cancel this booking?")
        tv_yes.setText(context.getString(R.string.ok))
        tv_no.setVisibility(View.VISIBLE)
        tv_yes.setOnClickListener {
            dialog.dismiss()
            // The dialog closes first, then action "4" is sent for this booking id.
            changeStatusOfPackage("4", booking_id)
        }
        tv_no.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Sends user_id, booking_id and action to the cancelBooking endpoint, encoded the same way as
     * in orderHistory. Offline, nothing is sent and only a toast appears.
     */
    private fun changeStatusOfPackage(action: String, bookingId: String) {
        val json = JSONObject()
        json.put("user_id", QRPrefs.getInstance(context).id)
        json.put("booking_id", bookingId)
        json.put("action", action)
        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(context, context.getString(R.string.internet_connection_not_available))
            return
        }
        val api = ApiClient.getClient(this@PackageBookingsActivity).create(ApiInterface::class.java)
        val myCustomProgressDialog = MyCustomProgressDialog(this@PackageBookingsActivity)
        myCustomProgressDialog.setCancelable(false)
        if (!myCustomProgressDialog.isShowing) {
            myCustomProgressDialog.show()
        }
        Log.e(TAG, ":request_json =  ---> $json")
        val encodedReq = AppUtil.ParseData2Send(json.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")
        val call = api.cancelBooking(encodedReq)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // The progress dialog is always shown by this method, so it is dismissed on every
                // reply.
                myCustomProgressDialog.dismiss()
                if (response.body() != null) {
                    val responseData = response.body()
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(TAG, "onResponse:  ---> " + AppUtil.getJsonResult(this@PackageBookingsActivity, responseData))
                    try {
                        val jsonObject = JSONObject(AppUtil.getJsonResult(this@PackageBookingsActivity, responseData))
                        val error = jsonObject.optBoolean("error")
                        val message = jsonObject.optString("message")
                        // On success the server's message is shown in a dialog that only its OK
                        // button closes, and the list is reloaded from that button.
                        if (!error) {
                            val dialog = Dialog(this@PackageBookingsActivity, R.style.dialogTheme)
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                            dialog.setCancelable(false)
                            dialog.setCanceledOnTouchOutside(false)
                            dialog.setContentView(R.layout.inflate_popup_message_layout)
                            val tv_message = dialog.findViewById<TextView>(R.id.tv_message)
                            tv_message.text = message
                            val tv_ok = dialog.findViewById<TextView>(R.id.tv_ok)
                            tv_ok.setOnClickListener {
                                if (dialog.isShowing)
                                    dialog.dismiss()
                                // The list reloads from page 0 so the changed booking appears with
                                // the server's current data.
                                currentPage = 0
                                orderHistory()
                            }
                            dialog.show()
                        } else {
                            // On a server error the list is left as it is.
                            AppUtil.showDialogOkButton(this@PackageBookingsActivity, message)
                        }
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                // On a network failure the list is not reloaded and no message is shown; the error
                // is only logged.
                myCustomProgressDialog.dismiss()
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }
}
