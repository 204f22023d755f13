/*
 * Shows a paged list of hotels loaded from a server, and lets the user run a new search, open a
 * hotel or toggle its favourite state. getHotelsList builds a JSON request, encodes it with
 * AppUtil.ParseData2Send and sends it through Retrofit. The reply is decoded with
 * AppUtil.getJsonResult, and its rows are appended to arrayList, which backs HotelListAdapter.
 * currentPage, TOTAL_PAGE and isLoading are shared by the scroll listener, the search result
 * handler and the network callbacks, and together they decide when the next page is requested.
 * apiFromDate and apiToDate hold the dates the server sent back; they are used for later pages and
 * passed to RoomDetailActivity.
 */
package com.zenlafen.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlafen.app.adapter.HotelListAdapter
import com.zenlafen.app.model.HotelModel
import com.zenlafen.app.util.AppController
import com.zenlafen.app.util.AppUtil
import com.zenlafen.app.util.MyCustomProgressDialog
import com.zenlafen.app.util.PaginationScrollListener
import com.zenlafen.app.util.QRPrefs
import com.zenlafen.app.webservice.ApiClient
import com.zenlafen.app.webservice.ApiInterface
import kotlinx.android.synthetic.main.activity_hotels_list.*
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("NAME_SHADOWING")
class HotelsListingActivity : AppCompatActivity() {
    var context: Context = this
    var TAG: String = "HotelsListingActivity"

    /**
     * Page number sent as page_no; 0 marks a new search, which empties the list before the reply
     * arrives.
     */
    var currentPage: Int = 0
    /**
     * Last page index the server reports in total_page; a new search resets it to 1 before the
     * reply.
     */
    var TOTAL_PAGE: Int = 0
    /**
     * True while a page request is out, so the scroll listener does not start a second one.
     */
    var isLoading: Boolean = false
    var adapter: HotelListAdapter?= null
    /**
     * This same list object is given to HotelListAdapter and is only changed in place, so every
     * change is followed by notifyDataSetChanged.
     */
    var arrayList = ArrayList<HotelModel>()
    /**
     * Search text from the last SearchActivity result, kept so that later pages repeat the same
     * search; it is empty at start.
     */
    var searchData: String = ""
    /**
     * Empty until the first successful reply, so opening a hotel before then passes empty dates.
     */
    var apiFromDate: String = ""
    var apiToDate: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hotels_list)
        initialize()
    }

    /**
     * The adapter must be set before the first getHotelsList call, because page 0 calls
     * adapter!!.notifyDataSetChanged.
     */
    private fun initialize() {
        clickListeners()
        setHotelListAdapter()
        getHotelsList(searchData, AppUtil.getDate(AppController.format2), AppUtil.incrementDateByOne(AppController.format2))
    }

    private fun clickListeners() {
        ivBack.setOnClickListener {
            onBackPressed()
        }
        // Request code 101 is the one onActivityResult matches to read the search result.
        tvHotel.setOnClickListener {
            val intent = Intent(context, SearchActivity::class.java)
            startActivityForResult(intent, 101)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    @Suppress("NAME_SHADOWING")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == 101) {
            // Resetting to 0 makes getHotelsList treat this as a new search. Because the extras
            // are read through string templates, a missing extra arrives as the text "null".
            currentPage = 0
            searchData = "${data!!.getStringExtra("search")}"
            val fromDate = "${data.getStringExtra("from_date")}"
            val toDate = "${data.getStringExtra("to_date")}"
            getHotelsList(searchData, fromDate, toDate)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun setHotelListAdapter() {
        // A row tap and the book button both open RoomDetailActivity with the hotel id and the
        // server's dates.
        adapter = HotelListAdapter(context, arrayList, object : HotelListAdapter.HotelListener {
            override fun onItemClick(model: HotelModel, pos: Int) {
                val intent = Intent(context, RoomDetailActivity::class.java)
                intent.putExtra("hotel_id", model.id)
                intent.putExtra("from_date", apiFromDate)
                intent.putExtra("to_date", apiToDate)
                startActivity(intent)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }

            override fun onUnFav(model: HotelModel, pos: Int) {
                favUnFavHotelApi(model)
            }

            override fun onBookClick(model: HotelModel, pos: Int) {
                val intent = Intent(context, RoomDetailActivity::class.java)
                intent.putExtra("hotel_id", model.id)
                intent.putExtra("from_date", apiFromDate)
                intent.putExtra("to_date", apiToDate)
                startActivity(intent)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        })

        val linearLayoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
        // loadMoreItems is the hook given to PaginationScrollListener; the check inside it decides
        // whether a request goes out.
        recyclerView.addOnScrollListener(object : PaginationScrollListener(linearLayoutManager) {
            override fun loadMoreItems(visibleItemCount: Int) {
                // Paging moves forward only when the last response has been handled; isLoading is
                // cleared by any reply, a failure or no network. With TOTAL_PAGE 3, pages 1,
                // 2 and 3 are requested after page 0.
                if (currentPage < TOTAL_PAGE && !isLoading) {
                    currentPage += 1
                    if (currentPage > TOTAL_PAGE) {
                        return
                    }
                    isLoading = true
                    // Scrolling for more uses the dates of the list being shown.
                    getHotelsList(searchData, apiFromDate, apiToDate)
                }
            }
        })
    }

    /**
     * The dates passed in are only sent in the request; the fields keep the dates the server
     * echoes back in its reply.
     */
    private fun getHotelsList(businessName: String, fromDate: String, toDate: String) {
        // Page 0 starts a fresh search: TOTAL_PAGE goes back to 1 and the list is emptied, and no
        // further page is asked for until it is answered, while later pages append and show only
        // the bottom spinner.
        if (currentPage == 0) {
            TOTAL_PAGE = 1
            arrayList.clear()
            adapter!!.notifyDataSetChanged()
            isLoading = true
            bottomProgress.visibility = View.GONE
        } else {
            bottomProgress.visibility = View.VISIBLE
        }
        tvNoRecord.visibility=View.GONE
        val requestJson = JSONObject()
        requestJson.put("user_id", QRPrefs.getInstance(context).id)
        // Every value is sent as a string, so page 2 goes out as "2".
        requestJson.put("page_no", "$currentPage")
        requestJson.put("business_name", "$businessName")
        requestJson.put("date_from", "$fromDate")
        requestJson.put("date_to", "$toDate")
        // The request JSON is built first, but nothing is sent when offline; a toast is shown and
        // the page can be asked for again, as after a failure.
        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(context, context.getString(R.string.internet_connection_not_available))
            isLoading = false
            bottomProgress.visibility = View.GONE
            // For example, if page 2 fails for lack of network, currentPage falls back to 1, and
            // the next scroll moves it to 2 again.
            if (currentPage > 0) currentPage -= 1
            return
        }

        val apiInterface: ApiInterface = ApiClient.getClient(context).create(ApiInterface::class.java)
        // A new dialog is made for each call but shown only for page 0; later pages rely on the
        // bottom spinner instead.
        val progressDialog = MyCustomProgressDialog(context)
        progressDialog.setCancelable(false)
        if ((progressDialog != null) && !progressDialog.isShowing) {
            if (currentPage == 0) {
                progressDialog.show()
            }
        }

        Log.e(TAG, ":request_json =  ---> $requestJson")
        // The request body is the encoded form of the JSON text, and the reply is decoded with
        // AppUtil.getJsonResult before it is parsed.
        val encodedRequest = AppUtil.ParseData2Send(requestJson.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedRequest")

        val call = apiInterface.hotelsList(encodedRequest)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if ((progressDialog != null) && progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
                // The bottom spinner is hidden only when the view is found in the current layout.
                if(findViewById<ProgressBar>(R.id.bottomProgress) != null){
                    bottomProgress.visibility = View.GONE
                }
                // This is cleared before the body is checked, so an empty body or an error reply
                // still lets scrolling go on. Unlike onFailure, currentPage is not stepped back
                // here.
                isLoading = false
                if (response.body() != null) {
                    val result = response.body()!!
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(TAG, "onResponse:  ---> ${AppUtil.getJsonResult(context, result)}")
                    try {
                        val jObjData = JSONObject(AppUtil.getJsonResult(context, result))
                        val isError = jObjData.optBoolean("error")
                        val msg = jObjData.optString("message")
                        if (!isError) {
                            val totalPages = jObjData.optString("total_page")
                            // These dates replace the stored ones on every successful page and are
                            // then used for the next page and for opening a hotel.
                            apiFromDate = jObjData.optString("date_from")
                            apiToDate = jObjData.optString("date_to")
                            // A blank total_page leaves TOTAL_PAGE as it was, which is 1 after a
                            // new search. A non-numeric value throws NumberFormatException, which
                            // the JSONException catch below does not handle.
                            if (!totalPages.equals(null) && "" != totalPages) {
                                TOTAL_PAGE = Integer.parseInt(totalPages)
                            }
                            Log.e(TAG, "getData: TOTAL_PAGE=  $TOTAL_PAGE")

                            val jArr = jObjData.optJSONArray("data")
                            if (jArr != null && jArr.length() > 0) {
                                for (i in 0 until jArr.length()) {
                                    val data = jArr.optJSONObject(i)
                                    // A missing is_favourite reads as 0 and gives false; any
                                    // non-zero value gives true.
                                    val isFav = if(data.optInt("is_favourite") == 0) false else true
                                    // Missing fields become empty strings through optString;
                                    // ratings pass through AppUtil.checkNullWithZero first.
                                    arrayList.add(HotelModel(data.optString("id"), data.optString("business_name"), data.optString("location"), data.optString("price"), data.optString("discount_price"), data.optString("image"), isFav, data.optString("inn_type"), AppUtil.checkNullWithZero(data.optString("ratings"))))
                                }
                            }
                            adapter!!.notifyDataSetChanged()
                            // The server message is shown only when the whole list is empty, so an
                            // empty later page keeps the earlier rows on screen.
                            if (arrayList.size == 0) {
                                tvNoRecord.visibility = View.VISIBLE
                                tvNoRecord.text = msg
                            }

                        } else {
                            // An error reply leaves the list unchanged; on page 0 it stays empty
                            // because it was cleared before the request.
                            AppUtil.showDialogOkButton(context, msg)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                if ((progressDialog != null) && progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
                // The page was not loaded: the next scroll asks for it again.
                isLoading = false
                bottomProgress.visibility = View.GONE
                if (currentPage > 0) currentPage -= 1
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }

    /**
     * Only user_id and hotel_id are sent, so the server decides whether to add or remove the
     * favourite; the local isFav is flipped only after a successful reply.
     */
    private fun favUnFavHotelApi(model: HotelModel) {
        val requestJson = JSONObject()
        requestJson.put("user_id", QRPrefs.getInstance(context).id)
        requestJson.put("hotel_id", "${model.id}")
        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(context, context.getString(R.string.internet_connection_not_available))
            return
        }

        val apiInterface: ApiInterface = ApiClient.getClient(context).create(ApiInterface::class.java)
        val progressDialog = MyCustomProgressDialog(context)
        progressDialog.setCancelable(false)
        // The dialog is shown for each toggle and cannot be cancelled, so only the reply or a
        // failure closes it.
        if ((progressDialog != null) && !progressDialog.isShowing) {
            progressDialog.show()
        }

        Log.e(TAG, ":request_json =  ---> $requestJson")
        val encodedRequest = AppUtil.ParseData2Send(requestJson.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedRequest")

        val call = apiInterface.favUnFavHotel(encodedRequest)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if ((progressDialog != null) && progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
                if (response.body() != null) {
                    val result = response.body()!!
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(TAG, "onResponse:  ---> ${AppUtil.getJsonResult(context, result)}")
                    try {
                        val jObjData = JSONObject(AppUtil.getJsonResult(context, result))
                        val isError = jObjData.optBoolean("error")
                        val msg = jObjData.optString("message")
                        if (!isError) {
                            // The model is changed in place and the whole list is redrawn, so the
                            // row shows the new state.
                            model.isFav = !model.isFav
                            AppUtil.showToast(context, msg)
                            adapter!!.notifyDataSetChanged()
                        } else {
                            AppUtil.showDialogOkButton(context, msg)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            // On failure only a log line is written, and isFav keeps its old value.
            override fun onFailure(call: Call<String>, t: Throwable) {
                if ((progressDialog != null) && progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }
}
