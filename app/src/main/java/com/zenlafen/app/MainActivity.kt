/*
 * Runs the app's home screen: a side-drawer menu, a profile header, a horizontal list of holiday
 * packages loaded from the server, an SOS dialer dialog, logout and a double-press back exit.
 * onCreate calls initialize, which builds the drawer menu, attaches the package adapter, wires the
 * click listeners and then starts the package request, in that order. packageList is shared: the
 * adapter reads it and the request callback fills it. Drawer rows are told apart only by their
 * label text, which onItemClick compares against the same string resources used to build them. The
 * profile header is re-read from QRPrefs on every onResume.
 */
package com.zenlafen.app

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.zenlafen.app.adapter.HolidayPackageAdapter
import com.zenlafen.app.adapter.PopupMenuAdapter
import com.zenlafen.app.model.PackageModel
import com.zenlafen.app.model.PopupModel
import com.zenlafen.app.util.AppUtil
import com.zenlafen.app.util.MyCustomProgressDialog
import com.zenlafen.app.util.QRPrefs
import com.zenlafen.app.webservice.ApiClient
import com.zenlafen.app.webservice.ApiInterface
import com.zenlafen.app.webservice.GetResponseWebServicesListener
import com.zenlafen.app.webservice.WebUtilsServices
import kotlinx.android.synthetic.main.activity_main.*
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {
    /**
     * Set true by the first back press while the drawer is closed and reset to false 2000 ms later
     * by a posted runnable; a press that finds it still true closes the app.
     */
    private var back_flag = false
    var packageAdapter: HolidayPackageAdapter? = null
    var popupAdapter: PopupMenuAdapter? = null
    /**
     * The activity itself, passed wherever a Context is needed: adapters, prefs, intents, dialogs
     * and toasts.
     */
    private val context: MainActivity = this@MainActivity
    val TAG = "MainActivity"
    /**
     * Filled once by showListPopupWindow; each entry's label also acts as the key that onItemClick
     * dispatches on.
     */
    var popupList = ArrayList<PopupModel>()
    /**
     * This same list object is handed to HolidayPackageAdapter, so the request callback adds to it
     * in place and then notifies the adapter; assigning a new list here would leave the adapter
     * showing the old one.
     */
    var packageList = ArrayList<PackageModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initialize()
    }

    /**
     * setHolidayAdapter must run before getHolidayPackage, because the response callback
     * dereferences packageAdapter with !! and would throw if it were still null.
     */
    private fun initialize() {
        showListPopupWindow()
        setHolidayAdapter()
        clickListeners()
        getHolidayPackage()
    }

    private fun setHolidayAdapter() {
        packageAdapter = HolidayPackageAdapter(context, packageList)
        // Horizontal, non-reversed layout, so packages scroll sideways in one row.
        rvHolidays.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        rvHolidays.setHasFixedSize(true)
        rvHolidays.adapter = packageAdapter
    }

    /**
     * Reads the name and image URL from QRPrefs each time, so changes saved in EditProfileActivity
     * appear when the user returns here; user_icon is shown while Glide loads the image.
     */
    private fun setProfileData() {
        tvName.text = QRPrefs.getInstance(context).name
        Glide.with(context).asBitmap().placeholder(R.drawable.user_icon)
            .load(QRPrefs.getInstance(context).image)
            .into(ivProfile)
    }

    /**
     * tvHotel and tvBookNow lead to the same screen, HotelsListingActivity, as does the drawer's
     * search entry.
     */
    private fun clickListeners() {
        ivDrawer.setOnClickListener {
            drawerLayout.openDrawer(Gravity.START)
        }
        tvEditProfile.setOnClickListener {
            val intent = Intent(context, EditProfileActivity::class.java)
            startActivity(intent)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        tvHotel.setOnClickListener {
            val intent = Intent(context, HotelsListingActivity::class.java)
            startActivity(intent)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        tvBookNow.setOnClickListener {
            val intent = Intent(context, HotelsListingActivity::class.java)
            startActivity(intent)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume runs after onCreate and again on every return to this screen, so the header is
        // filled both at start-up and after editing.
        setProfileData()
    }

    /**
     * Adds 16 drawer entries each time it is called, so a second call would duplicate every row;
     * only initialize calls it, once per onCreate.
     */
    private fun showListPopupWindow() {
        popupList.add(PopupModel(getString(R.string.search_here), R.drawable.ic_search_white))
        popupList.add(PopupModel(getString(R.string.favourite_hotels), R.drawable.notification))
        popupList.add(PopupModel(getString(R.string.my_coupon), R.drawable.wallet))
        popupList.add(PopupModel(getString(R.string.my_bookings), R.drawable.my_book))
        popupList.add(PopupModel(getString(R.string.package_bookings), R.drawable.my_book))
        popupList.add(PopupModel(getString(R.string.offline_bookings), R.drawable.my_book))
        popupList.add(PopupModel(getString(R.string.my_wallet), R.drawable.wallet))
        popupList.add(PopupModel(getString(R.string.my_chats), R.drawable.text))
        popupList.add(PopupModel(getString(R.string.qr_key), R.drawable.qr_key))
        popupList.add(PopupModel(getString(R.string.qr_key_offline), R.drawable.qr_key))
        popupList.add(PopupModel(getString(R.string.notifications), R.drawable.notification))
        popupList.add(PopupModel(getString(R.string.refer_a_friend), R.drawable.refer))
        popupList.add(PopupModel(getString(R.string.user_guide), R.drawable.userguide))
        popupList.add(PopupModel(getString(R.string.help_support), R.drawable.help))
        popupList.add(PopupModel(getString(R.string.sos), R.drawable.sos))
        popupList.add(PopupModel(getString(R.string.logout), R.drawable.userguide))

        // The adapter hands back the label of the tapped row, and each branch compares it with
        // getString on the same resource used when building the list, so a change to a label's
        // text keeps both sides in step. If two labels ever had identical text, the earlier branch
        // in this chain would always win.
        val menuInterface = object : PopupMenuAdapter.MenuInterface {
            override fun onItemClick(text: String) {
                if (text.equals(getString(R.string.search_here))) {
                    val intent = Intent(context, HotelsListingActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                } else if (text.equals(getString(R.string.favourite_hotels))) {
                    val intent = Intent(context, FavouriteHotelsActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                } else if (text.equals(getString(R.string.my_coupon))) {
                    val intent = Intent(context, MyCouponsActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                } else if (text.equals(getString(R.string.my_bookings))) {
                    val intent = Intent(context, MyBookingsActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                } else if (text.equals(getString(R.string.my_wallet))) {
                    val intent = Intent(context, MyWalletActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                } else if (text.equals(getString(R.string.my_chats))) {
                    val intent = Intent(context, MyChatActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                } else if (text.equals(getString(R.string.notifications))) {
                    val intent = Intent(context, NotificationActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                } else if (text.equals(getString(R.string.help_support))) {
                    val intent = Intent(context, HelpAndSupportActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                } else if (text.equals(getString(R.string.package_bookings))) {
                    val intent = Intent(context, PackageBookingsActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                } else if (text.equals(getString(R.string.refer_a_friend))) {
                    val intent = Intent(context, ReferAndEarnActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                } else if (text.equals(getString(R.string.user_guide))) {
                    val intent = Intent(context, UserGuideActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                } else if (text.equals(getString(R.string.qr_key))) {
                    val intent = Intent(context, QrKeysActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                } else if (text.equals(getString(R.string.offline_bookings))) {
                    val intent = Intent(context, OfflineBookingsActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                } else if (text.equals(getString(R.string.qr_key_offline))) {
                    val intent = Intent(context, OfflineQrKeyActivity::class.java)
                    startActivity(intent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                } else if (text.equals(getString(R.string.sos))) {
                    // The SOS entry opens no screen; it shows the dialog on top of this activity.
                    Log.e("TAG", "onItemClick: SOS")
                    showSosDialog()
                } else if (text.equals(getString(R.string.logout))) {
                    // Logout only leaves this screen once the server reply reports success; see
                    // callLogoutApi.
                    callLogoutApi()
                }
            }
        }
        val menuAdapter = PopupMenuAdapter(context, popupList, menuInterface)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = menuAdapter
    }

    /**
     * The dialog cannot be cancelled with back or by touching outside it, so it closes only
     * through tv_close or by tapping a number that is set.
     */
    fun showSosDialog() {
        Log.e("TAG", "onItemClick: SOS 11111")
        val dialog = Dialog(context, R.style.dialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.dialog_sos)

        // The three numbers are read from QRPrefs through AppUtil.checkNull once, when the dialog
        // opens; later changes to the prefs do not show until it is opened again.
        val sosNo1 = AppUtil.checkNull(QRPrefs.getInstance(context).sos)
        Log.e("TAG", "showSosDialog: " + QRPrefs.getInstance(context).sos)
        Log.e("TAG", "showSosDialog: " + sosNo1)

        val sosNo2 = AppUtil.checkNull(QRPrefs.getInstance(context).soS2)
        val sosNo3 = AppUtil.checkNull(QRPrefs.getInstance(context).soS3)
        val etSos1 = dialog.findViewById<TextView>(R.id.et_sos1)
        val etSos2 = dialog.findViewById<TextView>(R.id.et_sos2)
        val etSos3 = dialog.findViewById<TextView>(R.id.et_sos3)
        val tvClose = dialog.findViewById<TextView>(R.id.tv_close)

        etSos1.text = sosNo1
        etSos2.text = sosNo2
        etSos3.text = sosNo3

        // Tapping a number opens the dialer with it prefilled
        etSos1.setOnClickListener {
            // An empty number keeps the dialog open and shows a toast instead of opening the
            // dialer.
            if (sosNo1.isNotEmpty()) {
                dialog.dismiss()
                val callIntent = Intent(Intent.ACTION_DIAL)
                // For a stored number 112 the URI becomes tel:112; ACTION_DIAL only fills in the
                // dialer and places no call, so no call permission is needed.
                callIntent.data = Uri.parse("tel:$sosNo1")
                startActivity(callIntent)
            } else {
                AppUtil.showToast(context, "SOS number is not available")
            }
        }

        etSos2.setOnClickListener {
            if (sosNo2.isNotEmpty()) {
                dialog.dismiss()
                val callIntent = Intent(Intent.ACTION_DIAL)
                callIntent.data = Uri.parse("tel:$sosNo2")
                startActivity(callIntent)
            } else {
                AppUtil.showToast(context, "SOS number is not available")
            }
        }

        etSos3.setOnClickListener {
            if (sosNo3.isNotEmpty()) {
                dialog.dismiss()
                val callIntent = Intent(Intent.ACTION_DIAL)
                callIntent.data = Uri.parse("tel:$sosNo3")
                startActivity(callIntent)
            } else {
                AppUtil.showToast(context, "SOS number is not available")
            }
        }

        tvClose.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    override fun onBackPressed() {
        // An open drawer takes priority: the first back press only closes it and never touches
        // back_flag.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers()
        } else {
            // A second back press within two seconds exits the app
            if (back_flag)
                // When finishAffinity runs, the lines below still execute in the same call, so the
                // flag, toast and timer are set once more as the activity finishes.
                finishAffinity()
            back_flag = true
            AppUtil.showToast(context, getString(R.string.please_press_back_again_to_exit))
            // A Handler built with no arguments posts to the current thread's looper, here the
            // main thread, so the reset runs on the UI thread.
            val handler = Handler()
            handler.postDelayed(Runnable { back_flag = false }, 2000)
        }
    }

    /**
     * Sends the stored user_id to the logout endpoint through WebUtilsServices and acts on the
     * reply in getResponse.
     */
    private fun callLogoutApi() {

        val jobj = JSONObject()
        jobj.put("user_id", QRPrefs.getInstance(context).id)
        WebUtilsServices(context, "logout", jobj, object : GetResponseWebServicesListener {
            override fun getResponse(decodedResult: JSONObject?) {
                // The listener is expected to pass a non-null object here; a null would throw at
                // this !!. A missing "error" key reads as false and so counts as success.
                val isError = decodedResult!!.optBoolean("error")
                val message = decodedResult.optString("message")
                if (!isError) {
                    // Keep the push token across the prefs wipe
                    val deviceToken = QRPrefs.getInstance(context).deviceToken
                    QRPrefs.getInstance(context).clearPrefs()
                    QRPrefs.getInstance(context).deviceToken = deviceToken
                    val intent = Intent(context, LoginSignUpActivity::class.java)
                    // CLEAR_TASK combined with NEW_TASK removes every activity in the task, so the
                    // login screen becomes the only one and back cannot return to this logged-out
                    // screen.
                    intent.flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                } else {
                    // On a server-reported error the prefs are left as they were and the server's
                    // message is shown in a dialog.
                    AppUtil.showDialogOkButton(context, message)
                }
            }

            // A failed request leaves the user logged in. WebUtilsServices has already toasted a
            // missing or unreadable reply; a network failure shows nothing.
            override fun getFailure(result: Throwable?) {

            }
        })
    }

    /**
     * Loads the holiday packages for the stored user_id into packageList. The list is cleared
     * first, so a repeat call replaces the rows instead of adding to them. With no network it
     * shows a toast and returns before any request, leaving the list empty, and neither the
     * adapter nor tvNoRecord is updated.
     */
    private fun getHolidayPackage() {
        packageList.clear()
        val request_json = JSONObject()
        request_json.put("user_id", QRPrefs.getInstance(context).id)
        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(context, getString(R.string.internet_connection_not_available))
            return
        }

        // The request body is the JSON text passed through AppUtil.ParseData2Send, and the reply
        // body is passed through AppUtil.getJsonResult before it is parsed; the endpoint returns a
        // plain String.
        val apiService = ApiClient.getClient(context).create(ApiInterface::class.java)
        val progressDialog = MyCustomProgressDialog(context)
        progressDialog.setCancelable(false)

        // The progress dialog cannot be cancelled by the user and stays up until onResponse or
        // onFailure dismisses it.
        if (!progressDialog.isShowing)
            progressDialog.show()
        Log.e(TAG, ":request_json =  ---> $request_json")
        val encodedReq = AppUtil.ParseData2Send(request_json.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")
        apiService.getHolidayPackageList(encodedReq).enqueue(object : Callback<String?> {
            override fun onResponse(call: Call<String?>, response: Response<String?>) {
                progressDialog.dismiss()
                // Retrofit gives a null body for non-2xx replies, so such a reply ends here with
                // the dialog dismissed and nothing shown.
                if (response.body() != null) {
                    val jsonString = response.body()
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(TAG, "onResponse:  ---> " + AppUtil.getJsonResult(context, jsonString))
                    try {
                        val reader =
                            JSONObject(AppUtil.getJsonResult(context, jsonString))
                        val isError = reader.optBoolean("error")
                        val message = reader.optString("message")
                        if (!isError) {
                            // A missing or empty "data" array skips the loop, leaves packageList
                            // empty and leads to tvNoRecord below.
                            val jsonArray = reader.optJSONArray("data")
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (m in 0 until jsonArray.length()) {
                                    val jsonObject = jsonArray.optJSONObject(m)
                                    // Each element's keys map in order to the PackageModel
                                    // constructor; optString yields an empty string for a missing
                                    // key, so a package without "price" gets "" rather than
                                    // failing.
                                    packageList.add(
                                        PackageModel(
                                            jsonObject.optString("id"),
                                            jsonObject.optString("image"),
                                            jsonObject.optString("day"),
                                            jsonObject.optString("night"),
                                            jsonObject.optString("price"),
                                            jsonObject.optString("master_id"),
                                            jsonObject.optString("title")
                                        )
                                    )
                                }
                            }
                            // One notification after the whole loop refreshes every row at once.
                            packageAdapter!!.notifyDataSetChanged()
                            if (packageList.size==0)
                                // This code only ever makes tvNoRecord visible and never hides it
                                // again.
                                tvNoRecord.visibility=View.VISIBLE
                        } else {
                            AppUtil.showDialogOkButton(context, message)
                        }
                    } catch (e: JSONException) {
                        // Thrown when the decoded reply is not valid JSON; it is only printed to
                        // the log, the user sees nothing and packageList stays empty.
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<String?>, t: Throwable) {
                progressDialog.dismiss()
                // Network and conversion failures are only logged after the dialog is dismissed,
                // so the user gets no message and the list stays empty.
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }


}
