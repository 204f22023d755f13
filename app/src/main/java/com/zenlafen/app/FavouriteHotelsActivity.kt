/*
 * Shows the user's favourite hotels in a paged list and opens room details for a chosen hotel.
 * initialize copies the stay dates from AppController, wires the back button, binds
 * FavouriteHotelAdapter to the shared arrayList and requests page 0. The scroll listener fetches
 * later pages. favHotelListApi sends the user id from QRPrefs and page_no, encoded by
 * AppUtil.ParseData2Send, then decodes the reply with AppUtil.getJsonResult and appends hotels to
 * arrayList. currentPage, TOTAL_PAGE and isLoading are shared between the scroll listener and the
 * network callbacks, which together decide which page is asked for next.
 */
package com.zenlafen.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenlafen.app.adapter.FavouriteHotelAdapter
import com.zenlafen.app.model.HotelModel
import com.zenlafen.app.util.AppController
import com.zenlafen.app.util.AppUtil
import com.zenlafen.app.util.MyCustomProgressDialog
import com.zenlafen.app.util.PaginationScrollListener
import com.zenlafen.app.util.QRPrefs
import com.zenlafen.app.webservice.ApiClient
import com.zenlafen.app.webservice.ApiInterface

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FavouriteHotelsActivity : AppCompatActivity() {
    var context: Context = this@FavouriteHotelsActivity
    var TAG: String = "FavouriteHotelsActivity"
    var adapter: FavouriteHotelAdapter? = null
    /**
     * The activity owns this list and hands it to the adapter, so it is changed in place and
     * followed by notifyDataSetChanged rather than replaced.
     */
    var arrayList: ArrayList<HotelModel> = ArrayList()

    /**
     * True while a scroll-triggered page request is in flight; only the scroll listener sets it,
     * and every outcome of favHotelListApi clears it.
     */
    var isLoading = false
    /**
     * Last page number the server reports; it is reset to 1 whenever page 0 is requested and
     * overwritten by total_page on a successful reply.
     */
    var TOTAL_PAGE = 0
    /**
     * Page being requested, starting at 0; the scroll listener raises it, and it is lowered again
     * when a request for a later page fails or cannot be sent.
     */
    var currentPage = 0

    /**
     * The stay dates are captured once in initialize and passed to RoomDetailActivity with every
     * hotel opened from the list.
     */
    var apiFromDate: String = ""
    var apiToDate: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favourite_hotels)

        initialize()
    }

    private fun initialize() {
        apiFromDate = AppController.apiFromDate
        apiToDate = AppController.apiToDate
        clickListeners()
        // The adapter must exist before the first request, because favHotelListApi calls adapter!!
        // when it clears the list for page 0.
        setFavouriteHotelAdapter()
        favHotelListApi()
    }

    private fun clickListeners() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Both the toolbar arrow and the system back key come through here, so either one closes the
     * screen with a fade.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun setFavouriteHotelAdapter() {

        adapter = FavouriteHotelAdapter(
            context, arrayList,
            object : FavouriteHotelAdapter.HotelListener {
                // A tap on the item and bookNow both open RoomDetailActivity with the same extras:
                // the hotel id and the stay dates.
                override fun onItemClick(model: HotelModel, pos: Int) {
                    val intent = Intent(context, RoomDetailActivity::class.java)
                    intent.putExtra("hotel_id", model.id)
                    intent.putExtra("from_date", apiFromDate)
                    intent.putExtra("to_date", apiToDate)
                    startActivity(intent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                }

                // Drops the row at pos from the local list only; when the last row goes,
                // tvNoRecord is shown with whatever text it already holds.
                override fun onUnFav(model: HotelModel, pos: Int) {
                    //deleteItem
                    arrayList.removeAt(pos)
                    adapter!!.notifyDataSetChanged()
                    if (arrayList.size == 0) {
                        findViewById<TextView>(R.id.tvNoRecord).visibility = View.VISIBLE
                    }
                }

                override fun bookNow(model: HotelModel, pos: Int) {
                    val intent = Intent(context, RoomDetailActivity::class.java)
                    intent.putExtra("hotel_id", model.id)
                    intent.putExtra("from_date", apiFromDate)
                    intent.putExtra("to_date", apiToDate)
                    startActivity(intent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                }
            })
        val layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(
            object : PaginationScrollListener(layoutManager) {

                // Example: after page 0 the server says total_page 3. Each scroll near the end
                // with no request pending raises currentPage to 1, 2, then 3 and fetches that
                // page. At 3 no further request is made, because 3 < 3 is false.
                override fun loadMoreItems(visibleItemCount: Int) {

                    if (currentPage < TOTAL_PAGE && !isLoading) {
                        currentPage += 1

                        if (currentPage <= TOTAL_PAGE) {
                            isLoading = true
                            favHotelListApi()
                        }
                    }
                }
            }
        )
    }

    //favourite Hotel List API
    private fun favHotelListApi() {
        // Page 0 starts a fresh list: old rows are cleared and TOTAL_PAGE becomes 1, so the scroll
        // listener may ask for page 1. Later pages show the bottom spinner instead.
        if (currentPage == 0) {
            TOTAL_PAGE = 1
            arrayList.clear()
            adapter!!.notifyDataSetChanged()
            findViewById<ProgressBar>(R.id.bottomProgress).visibility = View.GONE
        } else {
            findViewById<ProgressBar>(R.id.bottomProgress).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.tvNoRecord).visibility = View.GONE

        val jsonObject = JSONObject()
        jsonObject.put("user_id", QRPrefs.getInstance(context).id)
        jsonObject.put("page_no", "" + currentPage)
        if (AppUtil.isNetworkConnected(context)) {
            val apiService = ApiClient.getClient(context)
                .create(ApiInterface::class.java)

            val progressDialog = MyCustomProgressDialog(context)
            progressDialog.setCancelable(false)
            // The blocking dialog is shown only for the first page; later pages rely on the bottom
            // spinner.
            if (!progressDialog.isShowing && (currentPage == 0))
                progressDialog.show()

            Log.e(TAG, ":request_json =  ---> $jsonObject")
            // The request goes through AppUtil.ParseData2Send and the reply through
            // AppUtil.getJsonResult before any JSON parsing, so both directions use that encoding.
            val encodedReq = AppUtil.ParseData2Send(jsonObject.toString())
            Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")

            val call = apiService.favouriteHotels(encodedReq)
            call.enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    if (progressDialog != null && progressDialog.isShowing)
                        progressDialog.dismiss()

                    if (findViewById<ProgressBar>(R.id.bottomProgress) != null)
                        findViewById<ProgressBar>(R.id.bottomProgress).visibility = View.GONE
                    // Any reply frees paging: after an error flag, a null body or bad JSON the
                    // next scroll asks for the page after this one.
                    isLoading = false

                    if (response.body() != null) {
                        val result = response.body()
                        Log.e(TAG, "onResponse:  ---> $response")
                        Log.e(TAG, "onResponse:  ---> " + AppUtil.getJsonResult(context, result))
                        try {
                            val decodedResult =
                                AppUtil.getJsonResult(context, result)
                            val resultObject = JSONObject(decodedResult)
                            val error = resultObject.optBoolean("error")
                            val message = resultObject.optString("message")
                            if (!error) {
                                val totalPage = resultObject.optString("total_page")
                                // total_page is used only when present and non-empty; otherwise
                                // TOTAL_PAGE keeps its earlier value.
                                if (totalPage != null && "" != totalPage)
                                    TOTAL_PAGE = Integer.parseInt(totalPage)

                                Log.e(TAG, "getData: TOTAL_PAGE=  " + TOTAL_PAGE)

                                val jsonArray = resultObject.optJSONArray("data")
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    val jsonArraySize = jsonArray.length()
                                    for (i in 0 until jsonArraySize) {
                                        val innerObject = jsonArray.optJSONObject(i)
                                        // Rows are appended, not replaced, so pages build up in
                                        // order. The seventh HotelModel argument is true for every
                                        // row built here.
                                        arrayList.add(
                                            HotelModel(
                                                innerObject.optString("id"),
                                                innerObject.optString("name"),
                                                innerObject.optString("location"),
                                                innerObject.optString("price"),
                                                innerObject.optString("discount_price"),
                                                innerObject.optString("image"),
                                                true, innerObject.optString("inn_type"),
                                                innerObject.optString("ratings")
                                            )
                                        )
                                    }
                                }
                                adapter!!.notifyDataSetChanged()
                                // The empty-state text is taken from the server's message when the
                                // list is still empty after the reply.
                                if (arrayList.size == 0) {
                                    findViewById<TextView>(R.id.tvNoRecord).visibility =
                                        View.VISIBLE
                                    findViewById<TextView>(R.id.tvNoRecord).text = message
                                }
                            } else {
                                // An error flag only shows the message; currentPage is not rolled
                                // back, unlike in onFailure.
                                AppUtil.showDialogOkButton(context, message)
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    val message = t.message
                    if (progressDialog != null && progressDialog.isShowing)
                        progressDialog.dismiss()
                    // The page was not loaded: the next scroll asks for it again.
                    isLoading = false
                    findViewById<ProgressBar>(R.id.bottomProgress).visibility = View.GONE
                    // Page 0 is never lowered, so a failed first load leaves currentPage at 0.
                    if (currentPage > 0) currentPage -= 1
                    Log.e(TAG, "getFailure: $message")
                }
            })
        } else {
            AppUtil.showToast(context, context.getString(R.string.internet_connection_not_available))
            // As after a failure, the page can be asked for again.
            isLoading = false
            findViewById<ProgressBar>(R.id.bottomProgress).visibility = View.GONE
            if (currentPage > 0) currentPage -= 1
        }
    }


}
