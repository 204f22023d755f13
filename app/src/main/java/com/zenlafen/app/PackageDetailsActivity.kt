/*
 * Shows one holiday package's details, fetched from the server, and lets the user book it by
 * picking a start date and an end date. Setup reads the package and master ids from the launching
 * intent, wires the buttons and date fields, then requests the details. A successful reply fills
 * the views and sets totalAmount and day. Booking requires loaded details, both dates filled, and
 * a day count between them that equals day; it then passes the ids, start date and amount to
 * PackagePaymentActivity. One date-picker listener serves both date fields, and isStartDate tells
 * it which field to fill.
 */
package com.zenlafen.app

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.zenlafen.app.util.AppController
import com.zenlafen.app.util.AppUtil
import com.zenlafen.app.util.MyCustomProgressDialog
import com.zenlafen.app.util.QRPrefs
import com.zenlafen.app.webservice.ApiClient
import com.zenlafen.app.webservice.ApiInterface
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.activity_package_details.*
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PackageDetailsActivity : AppCompatActivity() {
    val context: PackageDetailsActivity = this@PackageDetailsActivity

    val TAG = "PackageDetailsActivity"
    var master_id = ""
    var holiday_package_id = ""
    /**
     * Stays empty until a details reply succeeds; Book Now treats empty as "details not loaded".
     */
    var totalAmount = ""
    /**
     * Stays 0 until the reply sets it, so booking can't pass the day check before the details
     * load.
     */
    var day: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_package_details)
        initialize()
    }

    private fun initialize() {
        // getStringExtra returns null for a missing extra, and concatenating it gives the text
        // "null", so these ids are never Kotlin null.
        holiday_package_id = "" + intent.getStringExtra("holiday_package_id")
        master_id = "" + intent.getStringExtra("master_id")

        // Listeners are attached before the request, so Book Now can be tapped early; the
        // totalAmount check covers that window.
        clickListeners()
        setDate()
        packageDetails()
    }

    private fun clickListeners() {
        ivBack.setOnClickListener { onBackPressed() }
        tvBookNow.setOnClickListener {
            // Without the package's details (no network, a failed or unreadable reply) there is no
            // price or day count to book with.
            if (totalAmount.isEmpty()) {
                AppUtil.showToast(context, getString(R.string.package_details_not_loaded))
            } else if (tvStartDate.text.toString().trim().length == 0) {
                AppUtil.showToast(context, "Please select start date.")
            } else if (tvEndDate.text.toString().trim().length == 0) {
                AppUtil.showToast(context, "Please select end date.")
            } else {
                val strStartDate: String? = tvStartDate.text.toString().trim()
                val strEndDate: String? = tvEndDate.text.toString().trim()
                val days: Int? = AppUtil.getCountOfDays(strStartDate, strEndDate)
                // The details response has set day; for a package with day 3, the start and end
                // dates must give a count of 3.
                if (days == null || days != day) {
                    AppUtil.showToast(
                        context,
                        "Please select start and end date with differnce of " + day + " days."
                    )
                } else {
                    val intent = Intent(context, PackagePaymentActivity::class.java)
                    intent.putExtra("holiday_package_id", holiday_package_id)
                    // Only the start date goes on as the check-in; the end date is used only for
                    // the day-count check above.
                    intent.putExtra("hotel_check_in", tvStartDate.text.toString().trim())
                    intent.putExtra("master_id", master_id)
                    intent.putExtra(
                        "total_amount",
                        "" + totalAmount
                    )
                    startActivity(intent)
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after the default back handling to fade out instead of using the default
        // transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun packageDetails() {
        // The request carries the user id from the session prefs plus the two ids read from the
        // intent.
        val request_json = JSONObject().apply {
            val sessionManager: QRPrefs = QRPrefs.getInstance(context)
            put("user_id", sessionManager.getId())
            put("master_id", master_id)
            put("holiday_package_id", holiday_package_id)
        }
        // With no network no request is made, so totalAmount stays empty and booking stays
        // blocked.
        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(context, getString(R.string.internet_connection_not_available))
            return
        }

        val webRequestServices =
            ApiClient.getClient(context).create(ApiInterface::class.java)

        val progressDialog = MyCustomProgressDialog(context)
        // Not cancelable, so the screen waits until onResponse or onFailure dismisses it; both do
        // so first.
        progressDialog.setCancelable(false)
        if (!progressDialog.isShowing) progressDialog.show()

        Log.e(TAG, ":request_json =  ---> " + request_json)
        // The JSON text goes through ParseData2Send before sending, and the reply goes through
        // getJsonResult before parsing.
        val encodedReq = AppUtil.ParseData2Send(request_json.toString())
        Log.e(
            TAG,
            "onRequest: encodedReq =  ---> " + encodedReq
        )

        webRequestServices.packageDetails(encodedReq).enqueue(object : Callback<String?> {
            @SuppressLint("SetTextI18n")
            override fun onResponse(call: Call<String?>, response: Response<String?>) {
                progressDialog.dismiss()
                // A null body, which Retrofit gives for non-2xx replies, leaves the views and
                // totalAmount unchanged.
                if (response.body() != null) {
                    val resp: String? = response.body()
                    Log.e(TAG, "onResponse:  ---> " + response)
                    Log.e(TAG, "onResponse:  ---> " + AppUtil.getJsonResult(context, resp))

                    try {
                        val jsonObject = JSONObject(AppUtil.getJsonResult(context, resp))
                        // optBoolean gives false for a missing key, so a reply without "error" is
                        // read as success.
                        val error = jsonObject.optBoolean("error")
                        val message = jsonObject.optString("message")
                        if (!error) {
                            val dataObject = jsonObject.optJSONObject("data")
                            val strImage = dataObject.optString("image")
                            Glide
                                .with(context)
                                .asBitmap()
                                .placeholder(R.drawable.blank_image)
                                .load(strImage)
                                .into(ivBanner)
                            tvPackageTitle.text = dataObject.optString("title")
                            tvTitle.text =
                                "Hotel : ${dataObject.optString("business_name")}"
                            tvPrice.text = "Price : $" + dataObject.optString("price")
                            // The raw price string is stored, the same text shown in tvPrice;
                            // optString gives "" when "price" is missing, which keeps booking
                            // blocked.
                            totalAmount = dataObject.optString("price")
                            // optInt gives 0 when "day" is missing or not numeric.
                            day = dataObject.optInt("day")
                            tvRoomType.text =
                                "Room Type : ${dataObject.optString("room_type")}"
                            tvDescTxt.text =
                                dataObject.optString("description")
                            tvLocation.text =
                                "Location : ${dataObject.optString("location")}"
                            tvDuration.text =
                                "Duration : ${dataObject.optString("day")} Days, ${
                                    dataObject.optString("night")
                                } Nights"
                            val ratings: String = dataObject.optString("rating")
                            ratingBar.rating = AppUtil.checkNullWithZero(ratings).toFloat()
                        } else {
                            // On error the server's message is shown in a dialog, and nothing is
                            // filled.
                            AppUtil.showDialogOkButton(context, message)
                        }
                    } catch (e: JSONException) {
                        // A malformed reply is only printed, so the screen keeps its blank state.
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<String?>, t: Throwable) {
                progressDialog.dismiss()
                // Failures are only logged; the user sees the dialog close with nothing filled.
                Log.e(TAG , "getFailure: "+t.message)
            }
        })
    }

    private fun setDate() {
        // Captured and reassigned by the listener below, so it must be a var.
        var myCalendar: Calendar = Calendar.getInstance()

        val dateSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            myCalendar.set(Calendar.YEAR, year)
            myCalendar.set(Calendar.MONTH, monthOfYear)
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            val myFormat = AppController.format2
            // Locale.US keeps the digits and month names in the format independent of the device
            // locale.
            val sdf = SimpleDateFormat(myFormat, Locale.US)
            if (isStartDate)
                tvStartDate.text = sdf.format(myCalendar.getTime())
            else
                tvEndDate.text = sdf.format(myCalendar.getTime())
            // Each pick starts from a fresh calendar rather than the one changed by the previous
            // pick.
            myCalendar = Calendar.getInstance()
        }

        tvStartDate.setOnClickListener {
            isStartDate = true
            openDatePikerDialog(dateSetListener)
        }
        tvEndDate.setOnClickListener {
            isStartDate = false
            openDatePikerDialog(dateSetListener)
        }
    }

    /**
     * Set by each field's click just before the picker opens; the shared listener reads it when a
     * date is chosen.
     */
    var isStartDate = true

    private fun openDatePikerDialog(date: DatePickerDialog.OnDateSetListener) {
        val cal = Calendar.getInstance()
        val datepicker = DatePickerDialog(
            context,
            date,
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)
        )
        // Dates before today can't be picked; the end date isn't limited by the start date here,
        // so the day-count check at booking is what ties the two together.
        datepicker.datePicker.minDate = cal.timeInMillis
        datepicker.show()
    }
}
