/*
 * Collects a star rating and an optional comment for one booking and posts them to the
 * review-feedback endpoint, along with the user id stored in QRPrefs. The booking and hotel ids
 * come from the launching intent, and the Close and Later buttons just go back. The request goes
 * through AppUtil.ParseData2Send and the reply through AppUtil.getJsonResult, with a
 * non-cancelable progress dialog shown between the send and the callback. A success reply opens a
 * one-button dialog whose OK returns to the previous screen; an error reply shows its message via
 * AppUtil.showDialogOkButton.
 */
package com.zenlafen.app

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zenlafen.app.util.AppUtil
import com.zenlafen.app.util.MyCustomProgressDialog
import com.zenlafen.app.util.QRPrefs
import com.zenlafen.app.webservice.ApiClient
import com.zenlafen.app.webservice.ApiInterface
import kotlinx.android.synthetic.main.activity_review_and_rating.*
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReviewAndRatingActivity : AppCompatActivity() {

    val context = this@ReviewAndRatingActivity
    val TAG = "ReviewAndRatingActivity"

    var booking_id = ""
    var hotel_id = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_review_and_rating)

        initialize()
    }

    private fun initialize() {

        // A missing extra becomes the text "null", because toString on a null String? returns
        // "null", and that text is then sent to the server.
        booking_id = intent.getStringExtra("id").toString()
        hotel_id = intent.getStringExtra("hotel_id").toString()

        clickListeners()
    }

    private fun clickListeners() {

        // Close and Later both go through onBackPressed, so the fade transition is applied.
        ivClose.setOnClickListener {
            onBackPressed()
        }

        tvLater.setOnClickListener {
            onBackPressed()
        }

        // Submits without validation: a blank comment is sent as an empty string, and the rating
        // is whatever the bar holds.
        tvSubmit.setOnClickListener {
            submitReviewAPI()
        }

        // Rating can't go below one star
        ratingBar.onRatingBarChangeListener =
            RatingBar.OnRatingBarChangeListener { ratingBar, rating, fromUser ->
                if (rating < 1.0f) {
                    // Setting the rating fires this listener again with 1.0, which fails the
                    // check, so the reset does not loop. For example, a drag to 0 stars is pushed
                    // back to 1.
                    ratingBar.rating = 1.0f
                }
            }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun submitReviewAPI() {

        var request_json = JSONObject()
        // The stored id from this QRPrefs instance is what goes out as "user_id".
        var prefs = QRPrefs.getInstance(context)

        request_json.put("user_id", prefs.id)
        request_json.put("booking_id", booking_id)
        request_json.put("hotel_id", hotel_id)
        // The rating is sent as the float's text, so four stars becomes "4.0".
        request_json.put("store_rating", ratingBar.rating.toString())
        request_json.put("store_feedback", etAdditionalComments.text.toString().trim())

        // This check runs after the JSON is built. When offline, only a toast is shown; no
        // progress dialog opens and nothing is sent.
        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(
                context,
                context.getString(R.string.internet_connection_not_available)
            )
            return
        }

        var apiInterface = ApiClient.getClient(context).create(ApiInterface::class.java)
        var progressDialog = MyCustomProgressDialog(context)
        // Back and outside taps cannot close it, so it stays up until onResponse or onFailure
        // dismisses it.
        progressDialog.setCancelable(false)
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
        Log.e(TAG, ":request_json =  ---> " + request_json)
        var encodedReq = AppUtil.ParseData2Send(request_json.toString())
        Log.e(
            TAG,
            "onRequest: encodedReq =  ---> $encodedReq"
        )

        //Calling review feedback api
        apiInterface.reviewFeedback(encodedReq).enqueue(object : Callback<String?> {
            override fun onResponse(call: Call<String?>, response: Response<String?>) {
                // The dialog is dismissed before any body check, so it closes even when the body
                // is null, which Retrofit gives for non-2xx responses; that case shows nothing
                // else.
                progressDialog.dismiss()
                if (response.body() != null) {
                    var responseString: String = response.body()!!
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(
                        TAG,
                        "onResponse:  ---> " + AppUtil.getJsonResult(
                            context,
                            responseString
                        )
                    )
                    try {
                        val resultObj =
                            JSONObject(
                                AppUtil.getJsonResult(
                                    context,
                                    responseString
                                )
                            )

                        // optBoolean yields false when "error" is missing or not a boolean, so
                        // such replies take the success branch. A missing "message" gives empty
                        // text.
                        val error = resultObj.optBoolean("error")
                        val message = resultObj.optString("message")

                        if (!error) {

                            // Built on the dialog_error layout with back and outside taps
                            // disabled, so the OK button is the only way to close it.
                            val dialog = Dialog(context, R.style.dialogTheme)
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                            dialog.setCancelable(false)
                            dialog.setCanceledOnTouchOutside(false)
                            dialog.setContentView(R.layout.dialog_error)
                            val tvOk: TextView = dialog.findViewById(R.id.tv_yes)
                            val tvCancel: TextView = dialog.findViewById(R.id.tv_no)
                            val tvTitle: TextView = dialog.findViewById(R.id.tv_title)
                            val tvMessage: TextView = dialog.findViewById(R.id.tv_message)

                            tvTitle.text = context.getString(R.string.app_name)
                            tvMessage.text = message

                            tvOk.text = context.getString(R.string.ok)

                            // On success only the single OK button is shown.
                            tvCancel.visibility =
                                View.GONE

                            tvOk.setOnClickListener {
                                dialog.dismiss()
                                // The dialog is dismissed before leaving so its window is not left
                                // attached to the finishing activity. The activity's own
                                // onBackPressed adds the fade transition.
                                this@ReviewAndRatingActivity.onBackPressed()
                            }

                            tvCancel.setOnClickListener {
                                dialog.dismiss()
                            }

                            dialog.show()

                        } else {
                            AppUtil.showDialogOkButton(context, message)
                        }

                    } catch (e: JSONException) {
                        // A reply that is not valid JSON only prints a stack trace, and the user
                        // sees no message.
                        e.printStackTrace()
                    }
                }
            }

            // Failures are only logged after the progress dialog closes.
            override fun onFailure(call: Call<String?>, t: Throwable) {
                progressDialog.dismiss()
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }
}
