/*
 * Shows one hotel's details for the chosen stay and lets the user pick a room type, edit guest
 * details, dates and counts, attach a guest photo, and send a partial booking that opens
 * VerifyRoomDetailsActivity with a summary. onCreate calls initialize, which resets the shared
 * room, adult and child counts, reads the intent extras, and wires the click listeners and the
 * three adapters before the hotel details request is sent. The adapters hold the same ArrayList
 * instances this activity fills, so each list is cleared and refilled in place and then notified.
 * Room, guest, child and date values are read and written only through the AppController companion
 * getters and setters, while prices, ids and guest details live in the activity's fields.
 */
package com.zenlafen.app

import android.Manifest
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView.LayoutManager

import com.google.android.gms.maps.model.LatLng
import com.zenlafen.app.adapter.AmenitiesDetailsAdapter
import com.zenlafen.app.adapter.GalleryImagesAdapter
import com.zenlafen.app.adapter.SelectRoomAdapter
import com.zenlafen.app.model.AmenitiesModel
import com.zenlafen.app.model.CommonDropDownModel
import com.zenlafen.app.model.SelectRoomModel
import com.zenlafen.app.util.AppController.Companion.getApiFromDate
import com.zenlafen.app.util.AppController.Companion.getApiToDate
import com.zenlafen.app.util.AppController.Companion.getChild
import com.zenlafen.app.util.AppController.Companion.getFormat1
import com.zenlafen.app.util.AppController.Companion.getFormat2
import com.zenlafen.app.util.AppController.Companion.getFromDate
import com.zenlafen.app.util.AppController.Companion.getGuest
import com.zenlafen.app.util.AppController.Companion.getRoom
import com.zenlafen.app.util.AppController.Companion.getToDate
import com.zenlafen.app.util.AppController.Companion.setApiFromDate
import com.zenlafen.app.util.AppController.Companion.setApiToDate
import com.zenlafen.app.util.AppController.Companion.setChild
import com.zenlafen.app.util.AppController.Companion.setFromDate
import com.zenlafen.app.util.AppController.Companion.setGuest
import com.zenlafen.app.util.AppController.Companion.setRoom
import com.zenlafen.app.util.AppController.Companion.setToDate
import com.zenlafen.app.util.AppUtil.Companion.ParseData2Send
import com.zenlafen.app.util.AppUtil.Companion.checkNullWithNotAvailable
import com.zenlafen.app.util.AppUtil.Companion.checkNullWithZero
import com.zenlafen.app.util.AppUtil.Companion.getCountOfDays
import com.zenlafen.app.util.AppUtil.Companion.getFileName
import com.zenlafen.app.util.AppUtil.Companion.getImageUri
import com.zenlafen.app.util.AppUtil.Companion.getJsonResult
import com.zenlafen.app.util.AppUtil.Companion.isNetworkConnected
import com.zenlafen.app.util.AppUtil.Companion.showDialogOkButton
import com.zenlafen.app.util.AppUtil.Companion.showToast
import com.zenlafen.app.util.FileUtils.getPath
import com.zenlafen.app.util.MyCustomProgressDialog
import com.zenlafen.app.util.QRPrefs
import com.zenlafen.app.util.Utils.getMultipartFile
import com.zenlafen.app.webservice.ApiClient
import com.zenlafen.app.webservice.ApiInterface

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_room_detail.*

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RoomDetailActivity : AppCompatActivity() {

    /**
     * Holds the activity itself, so every dialog, toast, QRPrefs lookup and intent built here uses
     * this activity as its Context.
     */
    val context: Context = this@RoomDetailActivity
    /**
     * Tag for every Log.e call in this class.
     */
    val TAG: String = "RoomDetailActivity"

    /**
     * Created in setAmenitiesAdapter and notified after the details response fills
     * amenitiesArrayList; it is unwrapped with !! there, so it must exist before that response
     * arrives.
     */
    var amenitiesAdapter: AmenitiesDetailsAdapter? = null
    /**
     * Created in setImageAdapter and notified with !! after the details response adds image
     * entries to imagesList.
     */
    var imageAdapter: GalleryImagesAdapter? = null

    /**
     * None of these four lists is reassigned in this class: adapters and intents keep references
     * to them, so their contents are replaced with clear and add.
     */
    var amenitiesArrayList = ArrayList<AmenitiesModel>()
    /**
     * Label and value pairs built from the partial booking response and passed whole to
     * VerifyRoomDetailsActivity as its summary.
     */
    var dataList = ArrayList<CommonDropDownModel>()
    /**
     * Room types from the details response, where at most one entry has isSelected set: the first
     * after a fill, the clicked one after a click.
     */
    var arrayList = ArrayList<SelectRoomModel>()
    /**
     * Image entries from the response's hotel_images array; the gallery adapter shows them and a
     * tap sends the whole list to FullImageActivity.
     */
    var imagesList = ArrayList<String>()
    /**
     * The two request codes serve both startActivityForResult and the permission requests, so
     * onActivityResult and onRequestPermissionsResult tell camera from gallery by them; they must
     * stay different.
     */
    private var CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 11
    private var GALLARY_CAPTURE_IMAGE_REQUEST_CODE = 21

    /**
     * Read from the intent in initialize and sent with every request; the chat screen also gets it
     * as sender_id.
     */
    var hotel_id = ""
    var hotel_name = ""
    /**
     * Id of the selected room type; callPartialBookingApi sends it under the key room_type, while
     * roomType holds the type's name for the summary.
     */
    var roomId = ""
    var roomType = ""

    var roomsAdapter: SelectRoomAdapter? = null
    /**
     * Per-room, per-night price and discount price of the selected room type, set from the first
     * room type on load and from each room click.
     */
    var roomPrice: Double = 0.0
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var discountedRoomprice: Double = 0.0
    /**
     * The totals are overwritten in several places: per-night price times rooms after loading, a
     * room click or the dates dialog, and times rooms and nights when Book Now is tapped.
     */
    var totalRoomPrice: Double = 0.0
    var totalDiscountedPrice: Double = 0.0
    var coupon_code: String = ""
    /**
     * Per-room incidental amount of the selected room type; callPartialBookingApi multiplies it by
     * the room count.
     */
    var incidental_amount: Double = 0.0

    /**
     * Hotel check-in and check-out times from the details response, shown in tvTime and copied
     * into the booking summary.
     */
    var check_in_time = ""
    var check_out_time = ""

    /**
     * Guest details start from QRPrefs and can be changed in editGuestDialog; only these fields
     * change, not the stored prefs.
     */
    var guestName = ""
    var guestEmail = ""
    var guestMobile = ""
    /**
     * guestImage is the picked file's full path, which callPartialBookingApi turns into the
     * guest_image multipart part; guestImageName is the file name shown in the guest dialog.
     */
    var guestImage = ""
    var guestImageName = ""
    /**
     * Tells the date picker callback in setDate whether it is setting the from date or the to
     * date; each field's click listener sets it just before opening the picker.
     */
    var isFromDate: Boolean = true

    /**
     * The open guest dialog, remembered when its image field is tapped, so onActivityResult can
     * write the picked file name into that dialog's etGuestImage.
     */
    var dialogDetails: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initialize, because the synthetic view properties used
        // there look views up in this layout.
        setContentView(R.layout.activity_room_detail)
        initialize()
    }

    private fun initialize() {
        // Every creation of this screen resets the shared counts to 1 room, 2 adults and 0
        // children, replacing any values set on earlier screens.
        setRoom(1)
        setGuest(2)
        setChild(0)
        // toString on a missing extra yields the text "null" rather than failing, and that text is
        // then sent as the hotel id or date.
        hotel_id = intent.getStringExtra("hotel_id").toString()
        setApiFromDate(intent.getStringExtra("from_date").toString())
        setApiToDate(intent.getStringExtra("to_date").toString())

        // The labels written here use the same prefixes that editGuestDialog writes after an
        // update.
        guestName = QRPrefs.getInstance(context).name
        guestMobile = QRPrefs.getInstance(context).phone
        guestEmail = QRPrefs.getInstance(context).email
        tvName.text = "Name : " + guestName
        tvMobile.text = "Mobile no : " + guestMobile
        tvEmail.text = "Email : " + guestEmail

        // Order matters: the adapters must be created before hotelDetailsApi, because its response
        // callback calls notifyDataSetChanged on them through !!.
        clickListeners()
        setAmenitiesAdapter()
        setImageAdapter()
        setRoomsAdapter()
        hotelDetailsApi()
    }

    private fun clickListeners() {
        // Routes through onBackPressed so the back arrow also gets the fade transition.
        ivBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        viewMap.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // latitude and longitude stay 0.0 until the details response sets them, so a tap
                // before that opens the map at 0,0.
                openGoogleMap(LatLng(latitude, longitude))
            }
        })

        tvBookNow.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Counts nights between the API-format from and to dates; the !! below throws if
                // getCountOfDays yields null.
                val totalDays = getCountOfDays(getApiFromDate(), getApiToDate())
                Log.e(TAG, "clickListeners: totalDays = " + totalDays)
                // Totals for the whole stay, based on the per-night totals of the selected rooms
                totalRoomPrice = roomPrice * getRoom() * totalDays!!
                // Example: price 100, discount 80, 2 rooms and 3 nights give totalRoomPrice 600.0
                // and totalDiscountedPrice 480.0; tvPrice and tvPriceNew keep their per-night
                // figures.
                totalDiscountedPrice = discountedRoomprice * getRoom() * totalDays
                Log.e(TAG, "clickListeners: totalPrice = " + totalRoomPrice)
                Log.e(TAG, "clickListeners: totalPrice = " + totalDiscountedPrice)
                // Must come after the totals above, because the booking request reads
                // totalDiscountedPrice as the stay's total price.
                callPartialBookingApi()
            }
        })

        ivEditGuest.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                editGuestDialog()
            }
        })

        ivEditGuestFare.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                editDateRoomDialog()
            }
        })

        // Opens the chat with this hotel's id passed as sender_id.
        viewChat.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(context, ChatActivity::class.java)
                intent.putExtra("sender_id", hotel_id)
                startActivity(intent)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        })
    }

    /**
     * Handles both image sources: the camera gives a thumbnail Bitmap in the extras, the gallery
     * gives a content Uri, and both end as a file path checked by extension. Results that are not
     * RESULT_OK, or that arrive without data, are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE || requestCode == GALLARY_CAPTURE_IMAGE_REQUEST_CODE) {
                // Starts as Uri.EMPTY and is replaced in both branches below.
                var uri: Uri? = Uri.EMPTY
                if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
                    // With no EXTRA_OUTPUT in cameraIntent, the camera returns its picture as a
                    // small Bitmap under "data"; the !! throws if the result has no extras.
                    val bitmap = data.extras!!.get("data") as Bitmap
                    uri = getImageUri(context, bitmap)
                } else {
                    uri = data.data
                }

                // A null path ends the handling silently, with no toast and no change to the guest
                // image.
                val filePath = getPath(context, uri)
                Log.e("KYCDocuments", "onActivityResult: filePath = " + filePath)
                if (filePath != null) {
                    // Takes the text after the last dot, for example "IMG_1.JPEG" gives "JPEG",
                    // which passes the case-insensitive check below; a path with no dot gives the
                    // whole path, which fails it.
                    val extension = filePath.substring(filePath.lastIndexOf(".") + 1)
                    if (extension.equals("jpg", ignoreCase = true) || extension.equals("jpeg", ignoreCase = true) || extension.equals("png", ignoreCase = true)) {

                        guestImageName = getFileName(filePath)
                        guestImage = filePath
                        // Fills the dialog's field only if the guest dialog is still open;
                        // otherwise the path and name are still kept for the booking.
                        if (dialogDetails != null && dialogDetails!!.isShowing) {
                            val etGuestImage: EditText? = dialogDetails?.findViewById(R.id.etGuestImage) as EditText?
                            etGuestImage?.setText(guestImageName)
                        }

                    } else {
                        val message = getString(R.string.image_type_validation)
                        showToast(context, message)
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        // The activity finishes first and then the fade transition is applied to the exit.
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun setAmenitiesAdapter() {
        amenitiesAdapter = AmenitiesDetailsAdapter(context, amenitiesArrayList)
        // Two-column grid; nested scrolling is off so the list scrolls with the enclosing layout
        // rather than on its own.
        val mLayoutManager: LayoutManager = GridLayoutManager(this, 2)
        recyclerViewAmenities.layoutManager = mLayoutManager
        recyclerViewAmenities.setHasFixedSize(true)
        recyclerViewAmenities.isNestedScrollingEnabled = false
        recyclerViewAmenities.adapter = amenitiesAdapter
    }

    private fun setImageAdapter() {

        imageAdapter = GalleryImagesAdapter(context, imagesList, object : GalleryImagesAdapter.ChooseImageInterface {
            override fun onImageClick(data: String, pos: Int) {
                val intent = Intent(context, FullImageActivity::class.java)
                // The whole list is passed, cast to Serializable, and not the tapped position, so
                // the full-image screen gets every image.
                intent.putExtra("path", imagesList as Serializable)
                startActivity(intent)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }

            override fun removeImage(pos: Int) {

            }
        })
        // Horizontal strip of hotel images using the same nested scrolling setup as the amenities
        // grid.
        val mLayoutManager: LayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerViewGallery.layoutManager = mLayoutManager
        recyclerViewGallery.setHasFixedSize(true)
        recyclerViewGallery.isNestedScrollingEnabled = false
        recyclerViewGallery.adapter = imageAdapter
    }

    /**
     * Loads the hotel's details for the current dates: builds the request JSON, checks the
     * network, shows a progress dialog, encodes the JSON with ParseData2Send and enqueues the
     * call; the callback fills fields, labels and the three lists.
     */
    private fun hotelDetailsApi() {
        val request_json = JSONObject()
        request_json.put("user_id", QRPrefs.getInstance(context).id)
        request_json.put("hotel_id", hotel_id)
        request_json.put("date_from", getApiFromDate())
        request_json.put("date_to", getApiToDate())

        // Without a network only a toast is shown, and the return comes before the progress dialog
        // exists, so none is left open.
        if (!isNetworkConnected(context)) {
            showToast(context, context.resources.getString(R.string.internet_connection_not_available))
            return
        }
        val apiInterface = ApiClient.getClient(context).create(ApiInterface::class.java)
        // A new non-cancelable progress dialog for each request; onResponse and onFailure both
        // dismiss it.
        val customProgressDialog = MyCustomProgressDialog(context)
        customProgressDialog.setCancelable(false)
        if (!customProgressDialog.isShowing) {
            customProgressDialog.show()
        }
        Log.e(TAG, ":request_json =  ---> $request_json")


        val encodedReq = ParseData2Send(request_json.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")

        // Images and amenities are cleared before the request so the response appends to empty
        // lists; the room list is cleared inside the response instead.
        imagesList.clear()
        amenitiesArrayList.clear()
        val call = apiInterface.hotelDetails(encodedReq)
        // Retrofit's enqueue delivers these callbacks on the Android main thread, which is why the
        // views are updated directly inside them.
        call.enqueue(object : Callback<String?> {
            override fun onResponse(call: Call<String?>, response: Response<String?>) {
                customProgressDialog.dismiss()
                // Retrofit gives a null body for error responses, so then only the progress dialog
                // is dismissed and nothing is shown.
                if (response.body() != null) {
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(TAG, "onResponse:  ---> " + getJsonResult(context, response.body()))
                    try {
                        val jsonObject = JSONObject(getJsonResult(context, response.body()))
                        // optBoolean gives false when "error" is missing, so a reply without that
                        // key takes the success branch.
                        val error = jsonObject.optBoolean("error")
                        val message = jsonObject.optString("message")
                        if (error == false) {
                            val dataObj = jsonObject.optJSONObject("data")
                            val amenitiesArray = dataObj.optJSONArray("amenities")
                            val imagesArray = dataObj.optJSONArray("hotel_images")

                            check_in_time = dataObj.optString("check_in_time")
                            check_out_time = dataObj.optString("check_out_time")

                            // These labels show the API-format dates and the shared room and adult
                            // counts reset in initialize.
                            tvDate.text = getApiFromDate() + " - " + getApiToDate()
                            tvTime.text = check_in_time + " - " + check_out_time
                            tvRoom.text = getRoom().toString() + " Room"
                            tvGuestTotal.text = getGuest().toString() + " Adults"

                            latitude = checkNullWithZero(dataObj.optString("latitude")).toDouble()
                            longitude = checkNullWithZero(dataObj.optString("longitude")).toDouble()

                            hotel_name = dataObj.optString("name")
                            // The hotel name is shown in tvCoupon.
                            tvCoupon.text = hotel_name
                            tvDesc.text = checkNullWithNotAvailable(dataObj.optString("bio_description"))

                            if (amenitiesArray != null && amenitiesArray.length() > 0) {
                                for (i in 0 until amenitiesArray.length()) {
                                    val amenitiesObj = amenitiesArray.optJSONObject(i)
                                    val id = amenitiesObj.optString("id")
                                    val name = amenitiesObj.optString("name")
                                    // Every amenity from the response is added with its flag set
                                    // to true.
                                    amenitiesArrayList.add(AmenitiesModel(id, name, true))
                                }
                            }
                            //Room Types Details
                            val roomTypesArray = dataObj.optJSONArray("room_types")
                            // Cleared only when the request succeeded, so an error reply leaves
                            // the previous room list in place.
                            arrayList.clear()
                            if (roomTypesArray != null && roomTypesArray.length() > 0) {
                                for (i in 0 until roomTypesArray.length()) {
                                    val roomTypeObj = roomTypesArray.optJSONObject(i)

                                    // The first room type becomes the default selection, so its
                                    // price, discount, incidental amount and id fill the fields
                                    // Book Now uses before any room is clicked.
                                    if (i == 0) {
                                        roomType = roomTypeObj.optString("room_type")
                                        roomPrice = checkNullWithZero(roomTypeObj.optString("price")).toDouble()
                                        discountedRoomprice = checkNullWithZero(roomTypeObj.optString("discount_price")).toDouble()
                                        Log.e(TAG, "onResponse: roomPrice = " + roomPrice)
                                        Log.e(TAG, "onResponse: discountedRoomprice = " + discountedRoomprice)
                                        // Equal prices hide the second price; otherwise the full
                                        // price is struck through and the discount is shown beside
                                        // it, for example 120.0 struck and 100.0.
                                        if (roomPrice == discountedRoomprice) {
                                            tvPrice.text = "$" + checkNullWithZero(roomPrice.toString())
                                            tvPriceNew.visibility = View.GONE
                                        } else {
                                            tvPrice.text = "$" + checkNullWithZero(roomPrice.toString())
                                            tvPriceNew.text = "$" + checkNullWithZero(discountedRoomprice.toString())
                                            tvPrice.paintFlags = tvPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                                            tvPriceNew.visibility = View.VISIBLE
                                        }
                                        totalRoomPrice = 0.0
                                        totalDiscountedPrice = 0.0
                                        totalRoomPrice = roomPrice * getRoom()
                                        totalDiscountedPrice = discountedRoomprice * getRoom()
                                        // Both labels are then overwritten with per-night price
                                        // times rooms, for example 100.0 for 1 room becomes
                                        // "$100.0", since a Double prints with a decimal part.
                                        tvPrice.text = "$" + totalRoomPrice
                                        tvPriceNew.text = "$" + totalDiscountedPrice
                                        incidental_amount = checkNullWithZero(roomTypeObj.optString("incidental_amount")).toDouble()
                                        roomId = roomTypeObj.optString("id")
                                    }

                                    val id = roomTypeObj.optString("id")
                                    val roomType = roomTypeObj.optString("room_type")
                                    val price = roomTypeObj.optString("price")
                                    val discountPrice = roomTypeObj.optString("discount_price")
                                    val incidentalAmount = roomTypeObj.optString("incidental_amount")

                                    // Marks only the first entry selected, matching the default
                                    // fields set above, so the list and the fields agree.
                                    val isSelected: Boolean = if (i == 0) {
                                        true
                                    } else {
                                        false
                                    }
                                    arrayList.add(SelectRoomModel(id,
                                        roomType,
                                        price,
                                        discountPrice,
                                        incidentalAmount,
                                        isSelected))

                                }
                            }
                            // Both !! calls depend on initialize having created the adapters
                            // before this request was sent.
                            amenitiesAdapter!!.notifyDataSetChanged()
                            roomsAdapter!!.notifyDataSetChanged()

                            if (imagesArray != null && imagesArray.length() > 0) {
                                for (j in 0 until imagesArray.length()) {
                                    imagesList.add(imagesArray.optString(j))
                                }
                            }
                            Log.e(TAG, "onResponse: imagesList = " + imagesList.size)
                            imageAdapter!!.notifyDataSetChanged()
                        } else {
                            // An error reply shows the server's message in a dialog and leaves the
                            // screen's earlier values in place.
                            showDialogOkButton(context, message)
                        }
                    } catch (e: JSONException) {
                        // A malformed reply is only logged; the user sees no message.
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<String?>, t: Throwable) {
                customProgressDialog.dismiss()
                // A network failure is only logged after the progress dialog is dismissed.
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }

    private fun setRoomsAdapter() {
        roomsAdapter = SelectRoomAdapter(context, arrayList, object : SelectRoomAdapter.RoomListener {
            // Single selection: every entry is cleared first, then the clicked one is set, and the
            // selected type's prices, incidental amount, name and id replace the current ones.
            override fun onItemClick(roomModel: SelectRoomModel, position: Int) {

                val total = arrayList.size
                for (i in 0 until total) {
                    arrayList[i].isSelected = false
                }
                arrayList[position].isSelected = true

                roomPrice = checkNullWithZero(arrayList[position].price).toDouble()
                discountedRoomprice = checkNullWithZero(arrayList[position].discount_price).toDouble()
                totalRoomPrice = 0.0
                totalDiscountedPrice = 0.0
                // Example: price "150" and discount "120" with 2 rooms give 300.0 and 240.0, shown
                // as "$300.0" and "$240.0"; nights are applied only when Book Now is tapped.
                totalRoomPrice = roomPrice * getRoom()
                totalDiscountedPrice = discountedRoomprice * getRoom()
                tvPrice.text = "$" + totalRoomPrice
                tvPriceNew.text = "$" + totalDiscountedPrice
                incidental_amount = checkNullWithZero(arrayList[position].incidental_amount).toDouble()
                roomType = arrayList[position].name
                roomId = arrayList[position].id
                // Notifies the whole list so the previously selected row is also redrawn
                // unselected.
                roomsAdapter?.notifyDataSetChanged()
            }
        })
        rvRooms.layoutManager = LinearLayoutManager(context)
        rvRooms.setHasFixedSize(true)
        rvRooms.adapter = roomsAdapter
    }

    /**
     * Dialog for editing the guest's name, mobile and email, and for starting the image pick; the
     * fields start from the QRPrefs values on every opening.
     */
    private fun editGuestDialog() {
        val dialog = Dialog(context, R.style.dialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Neither the back key nor an outside tap closes it; only Update with valid input or
        // Discard does.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.dialog_edit_guest)

        val etGuestName: EditText = dialog.findViewById(R.id.etGuestName) as EditText
        etGuestName.setText(QRPrefs.getInstance(context).name)

        val etMobile: EditText = dialog.findViewById(R.id.etMobile) as EditText
        etMobile.setText(QRPrefs.getInstance(context).phone)

        val etEmail: EditText = dialog.findViewById(R.id.etEmail) as EditText
        etEmail.setText(QRPrefs.getInstance(context).email)

        val tvUpdate: TextView = dialog.findViewById(R.id.tvUpdate) as TextView
        tvUpdate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val name: String = (dialog.findViewById(R.id.etGuestName) as EditText).text.toString().trim()
                val mobile: String = (dialog.findViewById(R.id.etMobile) as EditText).text.toString().trim()
                val email: String = (dialog.findViewById(R.id.etEmail) as EditText).text.toString().trim()

                // Fields are checked in order name, mobile, email; the first empty one gives a
                // toast and the dialog stays open.
                if (name.isEmpty()) {
                    val message = getString(R.string.please_enter_name)
                    showToast(context, message)
                } else if (mobile.isEmpty()) {
                    val message = getString(R.string.please_enter_mobile_number)
                    showToast(context, message)
                } else if (email.isEmpty()) {
                    val message = getString(R.string.please_enter_email)
                    showToast(context, message)
                } else {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                    // Only the activity's fields and labels change; QRPrefs keeps its stored
                    // values.
                    guestName = name
                    guestMobile = mobile
                    guestEmail = email

                    tvName.text = "Name : " + guestName
                    tvMobile.text = "Mobile no : " + guestMobile
                    tvEmail.text = "Email : " + guestEmail
                }
            }
        })

        val tvDiscard: TextView = dialog.findViewById(R.id.tvDiscard) as TextView
        tvDiscard.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })

        val etGuestImage: EditText = dialog.findViewById(R.id.etGuestImage) as EditText
        etGuestImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The dialog is remembered before the attachment sheet opens, so the picked
                // image's name can be written back into it in onActivityResult.
                dialogDetails = dialog
                dialogAttachment()
            }
        })

        dialog.show()
    }

    private fun showPromoDialog() {

        // Non-cancelable dialog whose Update closes it only when etCode holds text after trimming;
        // an empty code gives a toast and keeps it open.
        val dialog = Dialog(context, R.style.dialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.dialog_promo_code)

        val tvUpdate: TextView = dialog.findViewById(R.id.tvUpdate) as TextView
        tvUpdate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val code: String = (dialog.findViewById(R.id.etCode) as EditText).text.toString().trim()
                if (code.isEmpty()) {
                    val message = getString(R.string.please_enter_promo_code)
                    showToast(context, message)
                } else {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                }
            }
        })

        val tvCancel: TextView = dialog.findViewById(R.id.tvCancel) as TextView
        tvCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })

        dialog.show()
    }

    /**
     * Checks a coupon against the hotel for the amount in totalDiscountedPrice at the time of the
     * call, using the same network check, progress dialog and ParseData2Send encoding as the other
     * requests.
     */
    private fun verifyCouponApi(code: String) {
        val request_json = JSONObject()
        request_json.put("user_id", QRPrefs.getInstance(context).id)
        request_json.put("hotel_id", hotel_id)
        request_json.put("amount", totalDiscountedPrice)
        request_json.put("coupon_code", code)
        if (!isNetworkConnected(context)) {
            showToast(context, context.resources.getString(R.string.internet_connection_not_available))
            return
        }
        val apiInterface = ApiClient.getClient(context).create(ApiInterface::class.java)
        val customProgressDialog = MyCustomProgressDialog(context)
        customProgressDialog.setCancelable(false)
        if (!customProgressDialog.isShowing) {
            customProgressDialog.show()
        }
        Log.e(TAG, ":request_json =  ---> $request_json")

        val encodedReq = ParseData2Send(request_json.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")
        val call = apiInterface.verifyCoupon(encodedReq)
        call.enqueue(object : Callback<String?> {
            override fun onResponse(call: Call<String?>, response: Response<String?>) {
                customProgressDialog.dismiss()
                if (response.body() != null) {
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(TAG, "onResponse:  ---> " + getJsonResult(context, response.body()))
                    try {
                        val jsonObject = JSONObject(getJsonResult(context, response.body()))
                        val error = jsonObject.optBoolean("error")
                        val message = jsonObject.optString("message")

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<String?>, t: Throwable) {
                customProgressDialog.dismiss()
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }

    /**
     * Sends the booking with the selected room type, shared dates and counts, prices, guest
     * details and the image part; a successful reply becomes the summary list passed to
     * VerifyRoomDetailsActivity.
     */
    private fun callPartialBookingApi() {
        val request_json = JSONObject()
        request_json.put("user_id", QRPrefs.getInstance(context).id)
        request_json.put("hotel_id", hotel_id)
        request_json.put("room_type", roomId)
        request_json.put("hotel_check_in", getApiFromDate())
        request_json.put("hotel_check_out", getApiToDate())
        request_json.put("adult_count", getGuest())
        request_json.put("child_count", getChild())
        // The per-room price sent is the discounted one, and total_price is the discounted
        // whole-stay total set by Book Now.
        request_json.put("room_price", discountedRoomprice)
        request_json.put("total_room", getRoom())
        request_json.put("total_price", totalDiscountedPrice)
        // toInt drops the fraction before multiplying: an incidental amount of 25.5 with 2 rooms
        // sends 50.
        request_json.put("incidental_amount", incidental_amount.toInt() * getRoom())
        request_json.put("request", "" + etExtraReq.getText().toString().trim())
        request_json.put("guest_name", guestName)
        request_json.put("guest_email", guestEmail)
        // The mobile number goes under the key guest_address; the summary reads that key back and
        // labels it Guest Mobile.
        request_json.put("guest_address", guestMobile)
        // The image part is built from guestImage before the network check, so it is built even
        // when the request is not sent.
        val body = getMultipartFile(guestImage, "guest_image")

        if (!isNetworkConnected(context)) {
            showToast(context, context.resources.getString(R.string.internet_connection_not_available))
            return
        }
        val apiInterface = ApiClient.getClient(context).create(ApiInterface::class.java)
        val customProgressDialog = MyCustomProgressDialog(context)
        customProgressDialog.setCancelable(false)
        if (!customProgressDialog.isShowing) {
            customProgressDialog.show()
        }
        Log.e(TAG, ":request_json =  ---> $request_json")


        val encodedReq = ParseData2Send(request_json.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")

        // The encoded JSON and the image part travel in the same request.
        val call = apiInterface.partialHotelBook(encodedReq, body)
        call.enqueue(object : Callback<String?> {
            override fun onResponse(call: Call<String?>, response: Response<String?>) {
                customProgressDialog.dismiss()
                if (response.body() != null) {
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(TAG, "onResponse:  ---> " + getJsonResult(context, response.body()))
                    try {
                        val jsonObject = JSONObject(getJsonResult(context, response.body()))
                        val error = jsonObject.optBoolean("error")
                        val message = jsonObject.optString("message")
                        // Cleared before the error check, so a rejected booking leaves no older
                        // summary rows in the list.
                        dataList.clear()
                        if (error == false) {
                            val dataObj = jsonObject.optJSONObject("data")

                            // Hotel name, room type and the check-in and check-out times come from
                            // this activity's state; the other rows come from the booking reply.
                            dataList.add(CommonDropDownModel("Hotel Name : ", hotel_name))
                            dataList.add(CommonDropDownModel("Room Type : ", roomType))

                            val hotelCheckIn = dataObj.optString("hotel_check_in")
                            dataList.add(CommonDropDownModel("Check in date : ", hotelCheckIn))

                            val hotelCheckOut = dataObj.optString("hotel_check_out")
                            dataList.add(CommonDropDownModel("Check out date : ", hotelCheckOut))

                            dataList.add(CommonDropDownModel("Check in time : ", check_in_time))
                            dataList.add(CommonDropDownModel("Check out time : ", check_out_time))

                            val guestName = dataObj.optString("guest_name")
                            dataList.add(CommonDropDownModel("Guest Name : ", guestName))

                            val guestEmail = dataObj.optString("guest_email")
                            dataList.add(CommonDropDownModel("Guest Email : ", guestEmail))

                            val guestAddress = dataObj.optString("guest_address")
                            dataList.add(CommonDropDownModel("Guest Mobile : ", guestAddress))

                            val totalRoom = dataObj.optString("total_room")
                            dataList.add(CommonDropDownModel("Total Rooms : ", totalRoom))

                            val adultCount = dataObj.optString("adult_count")
                            dataList.add(CommonDropDownModel("Adult : ", adultCount))

                            val childCount = checkNullWithZero(dataObj.optString("child_count"))
                            dataList.add(CommonDropDownModel("Child : ", childCount))

                            val roomPrice = dataObj.optString("room_price")
                            dataList.add(CommonDropDownModel("Per Room Price : $", roomPrice))

                            val totalPrice = dataObj.optString("total_price")
                            dataList.add(CommonDropDownModel("Total Room Price : $", totalPrice))

                            val incAmt = dataObj.optString("incidental_amount")
                            dataList.add(CommonDropDownModel("Incidental amount : $", incAmt))

                            // Adds the reply's total price and incidental amount, for example 480
                            // and 50 give "530.0"; optDouble yields NaN for a missing key, which
                            // would carry into the sum.
                            val totalAmt =
                                dataObj.optDouble("total_price") + dataObj.optDouble("incidental_amount")
                            dataList.add(CommonDropDownModel("Total amount : $", "" + totalAmt))

                            val extRequest =
                                checkNullWithNotAvailable(dataObj.optString("request"))
                            dataList.add(CommonDropDownModel("Extra Request : ", extRequest))

                            val intent = Intent(context, VerifyRoomDetailsActivity::class.java)
                            // The summary list goes as Serializable with the coupon code and the
                            // ids of the booking and hotel from the reply.
                            intent.putExtra("dataList", dataList as Serializable)
                            intent.putExtra("coupon_code", coupon_code)
                            intent.putExtra("id", dataObj.optString("id"))
                            intent.putExtra("hotel_id", dataObj.optString("hotel_id"))
                            startActivity(intent)
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

                        } else {
                            showDialogOkButton(context, message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<String?>, t: Throwable) {
                customProgressDialog.dismiss()
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }

    /**
     * Full-width dialog anchored to the bottom with a transparent background, offering camera,
     * gallery or cancel; each option first dismisses it, then on Android M and later asks for
     * permissions if they are missing.
     */
    fun dialogAttachment() {
        val dialog: Dialog
        dialog = Dialog(context, R.style.ThemeDialogCustom)
        dialog.setContentView(R.layout.dialog_attachment)
        val window = dialog.window
        // The dialog's window exists once content is set, so the !! holds here.
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val wlp = window.attributes
        wlp.gravity = Gravity.BOTTOM
        window.attributes = wlp

        val tv_cancel = dialog.findViewById<TextView>(R.id.tv_cancel)
        val tv_take_a_picture = dialog.findViewById<TextView>(R.id.tv_take_a_picture)
        val tv_choose_a_picture = dialog.findViewById<TextView>(R.id.tv_choose_a_picture)

        tv_take_a_picture.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // If permissions are missing, the request goes out and cameraIntent is called
                    // from onRequestPermissionsResult once they are granted.
                    if (!checkPermission(CAMERA_CAPTURE_IMAGE_REQUEST_CODE)) {
                        requestPermission(CAMERA_CAPTURE_IMAGE_REQUEST_CODE)
                    } else {
                        cameraIntent()
                    }
                } else {
                    cameraIntent()
                }
            }
        })

        tv_choose_a_picture.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!checkPermission(GALLARY_CAPTURE_IMAGE_REQUEST_CODE)) {
                        requestPermission(GALLARY_CAPTURE_IMAGE_REQUEST_CODE)
                    } else {
                        galleryIntent()
                    }
                } else {
                    galleryIntent()
                }
            }
        })


        tv_cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })
        dialog.show()
    }

    /**
     * Opens a chooser for a single image through ACTION_GET_CONTENT; onActivityResult reads the
     * chosen item's Uri from the result data.
     */
    fun galleryIntent() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        startActivityForResult(Intent.createChooser(intent, "Select File"), GALLARY_CAPTURE_IMAGE_REQUEST_CODE);
    }

    /**
     * Starts the camera with no EXTRA_OUTPUT, so the result carries only a thumbnail Bitmap that
     * onActivityResult turns into a Uri.
     */
    private fun cameraIntent() {

        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        takePictureIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        takePictureIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        startActivityForResult(takePictureIntent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE)
    }

    /**
     * The camera path needs both CAMERA and WRITE_EXTERNAL_STORAGE; the gallery path needs only
     * WRITE_EXTERNAL_STORAGE.
     */
    private fun checkPermission(requestCode: Int): Boolean {
        return if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
            val result = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
            val writeExternalStorageResult = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            (result == PackageManager.PERMISSION_GRANTED
                    && writeExternalStorageResult == PackageManager.PERMISSION_GRANTED)
        } else {
            val writeExternalStorageResult = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            writeExternalStorageResult == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun requestPermission(requestCode: Int) {
        if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
            // The permission order here decides the grantResults order read in
            // onRequestPermissionsResult: CAMERA first, then WRITE_EXTERNAL_STORAGE.
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE),
                CAMERA_CAPTURE_IMAGE_REQUEST_CODE)
        } else {
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                GALLARY_CAPTURE_IMAGE_REQUEST_CODE)
        }
    }

    /**
     * Continues the picture flow after the permission prompt: if all needed permissions are
     * granted the camera or gallery opens; if one is refused and a rationale should be shown, an
     * OK/Cancel dialog offers to ask again. Empty results, or refusal with no rationale to show,
     * end it silently.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
            if (grantResults.size > 0) {
                val cameraPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED
                val writePermission = grantResults[1] == PackageManager.PERMISSION_GRANTED
                if (cameraPermission && writePermission) {
                    cameraIntent()
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            showMessageOKCancel("Please allow camera permission to perform this action",
                                DialogInterface.OnClickListener { dialogInterface, i ->
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermission(CAMERA_CAPTURE_IMAGE_REQUEST_CODE)
                                    }
                                })
                            return
                        }
                    }
                }
            }
        } else if (requestCode == GALLARY_CAPTURE_IMAGE_REQUEST_CODE) {
            if (grantResults.size > 0) {
                // The gallery request asked only for storage, so its single result is at index 0.
                val writePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED
                if (writePermission) {
                    galleryIntent()
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            showMessageOKCancel("Please allow storage permission to perform this action",
                                DialogInterface.OnClickListener { dialogInterface, i ->
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermission(GALLARY_CAPTURE_IMAGE_REQUEST_CODE)
                                    }
                                })
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancel has no listener, so it only closes the dialog and no new request is made.
     */
    private fun showMessageOKCancel(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(R.string.ok, okListener)
            .setNegativeButton(R.string.cancel, null)
            .create()
            .show()
    }

    /**
     * Dialog for changing dates, rooms, adults and children, prefilled from the shared values; it
     * can be closed with back but not with an outside tap.
     */
    private fun editDateRoomDialog() {
        val dialog = Dialog(context, R.style.dialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.dialog_room_guests)

        val etChild: EditText = dialog.findViewById(R.id.etChild) as EditText
        val etAdults: EditText = dialog.findViewById(R.id.etAdults) as EditText
        val etRooms: EditText = dialog.findViewById(R.id.etRooms) as EditText
        val etToDate: EditText = dialog.findViewById(R.id.etToDate) as EditText
        val etFromDate: EditText = dialog.findViewById(R.id.etFromDate) as EditText
        etChild.setText("" + getChild())
        etAdults.setText("" + getGuest())
        etRooms.setText("" + getRoom())
        etToDate.setText("" + getApiToDate())
        etFromDate.setText("" + getApiFromDate())
        // setDate stores each picked date at once, so Discard (or back) puts back the dates the
        // dialog opened with.
        val keptFrom = getApiFromDate()
        val keptTo = getApiToDate()
        // The cancel listener runs for cancel and back, but not for dismiss, so closing through
        // Update keeps the picked dates.
        dialog.setOnCancelListener {
            setApiFromDate(keptFrom)
            setApiToDate(keptTo)
        }

        val tvUpdate: TextView = dialog.findViewById(R.id.tvUpdate) as TextView
        tvUpdate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val fromDate: String = (etFromDate).text.toString().trim()
                val adults: String = (etAdults).text.toString().trim()
                val toDate: String = (etToDate).text.toString().trim()
                val rooms: String = (etRooms).text.toString().trim()
                val child: String = (etChild).text.toString().trim()

                // Checked in order: from date, to date, to date after from date (at least one night,
                // as Book Now counts them), rooms, adults. Children may be left empty.
                if (fromDate.isEmpty()) {
                    val message = getString(R.string.please_select_from_date)
                    showToast(context, message)
                } else if (toDate.isEmpty()) {
                    val message = getString(R.string.please_select_end_date)
                    showToast(context, message)
                } else if (getCountOfDays(fromDate, toDate)!! <= 0) {
                    val message = getString(R.string.end_date_must_be_after_from_date)
                    showToast(context, message)
                } else if (rooms.isEmpty()) {
                    val message = getString(R.string.please_enter_room)
                    showToast(context, message)
                } else if (adults.isEmpty()) {
                    val message = getString(R.string.please_enter_adult)
                    showToast(context, message)
                } else {
                    // The from and to dates are stored through setFromDate and setToDate, while
                    // setDate already stored the API-format ones; toInt throws on text that is not
                    // a whole number.
                    setFromDate(fromDate)
                    setToDate(toDate)
                    setGuest(adults.toInt())
                    setRoom(rooms.toInt())
                    setChild(checkNullWithZero(child).toInt())
                    totalRoomPrice = 0.0
                    totalDiscountedPrice = 0.0
                    // Per-night price times the new room count; the new nights are applied only
                    // when Book Now is tapped.
                    totalRoomPrice = roomPrice * getRoom()
                    totalDiscountedPrice = discountedRoomprice * getRoom()
                    Log.e(TAG, "editDateRoomDialog: total = " + totalRoomPrice)
                    Log.e(TAG, "editDateRoomDialog: totalDiscountedPrice = " + totalDiscountedPrice)
                    tvPrice.text = "$" + totalRoomPrice
                    tvPriceNew.text = "$" + totalDiscountedPrice
                    tvDate.text = getFromDate() + " - " + getToDate()
                    tvRoom.text = getRoom().toString() + " Room"
                    tvGuestTotal.text = getGuest().toString() + " Adults"
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                }
            }
        })

        val tvDiscard: TextView = dialog.findViewById(R.id.tvDiscard) as TextView
        tvDiscard.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // cancel rather than dismiss, so the cancel listener above puts back the dates the
                // dialog opened with.
                dialog.cancel()
            }
        })

        etFromDate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The flag must be set before setDate, because the picker's callback reads it only
                // when a date is chosen.
                isFromDate = true
                setDate(etFromDate)
            }
        })

        etToDate.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                isFromDate = false
                setDate(etToDate)
            }
        })

        dialog.show()
    }

    /**
     * Opens the picker and, on a chosen date, stores it at once in both the display format from
     * getFormat1 and the API format from getFormat2; the field shows the API-format date.
     */
    private fun setDate(tv: EditText) {
        var myCalendar = Calendar.getInstance()
        openDatePikerDialog(object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                myCalendar[Calendar.YEAR] = year
                myCalendar[Calendar.MONTH] = monthOfYear
                myCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                val sdf1 = SimpleDateFormat("EEE, MMM dd", Locale.US)
                if (isFromDate) {
                    val sdf = SimpleDateFormat(getFormat1(), Locale.US)
                    val date = sdf.format(myCalendar.time)
                    setFromDate(date)

                    val apiFormat = SimpleDateFormat(getFormat2(), Locale.US)
                    val apiDate = apiFormat.format(myCalendar.time)
                    setApiFromDate(apiDate)
                    tv.setText(getApiFromDate())
                } else {
                    val sdf = SimpleDateFormat(getFormat1(), Locale.US)
                    val date = sdf.format(myCalendar.time)
                    setToDate(date)

                    val apiFormat = SimpleDateFormat(getFormat2(), Locale.US)
                    val apiDate = apiFormat.format(myCalendar.time)
                    setApiToDate(apiDate)
                    tv.setText(getApiToDate())
                }

                myCalendar = Calendar.getInstance()
            }
        })
    }

    fun openDatePikerDialog(date: DatePickerDialog.OnDateSetListener) {
        val cal = Calendar.getInstance()
        // Opens on today's date with the minimum set to the current moment, so past days cannot be
        // chosen but today can.
        val dpd = DatePickerDialog(context, date, cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH])
        val view = dpd.datePicker
        view.minDate = cal.timeInMillis
        dpd.show()
    }

    /**
     * Tries the Google Maps app with a geo URI, for example "geo:12.5,77.1"; if it is not
     * installed, opens its store page in the store app, and failing that the store's web page.
     */
    private fun openGoogleMap(pickup: LatLng) {
        try {// when Google Maps is installed
            val gmmIntentUri = Uri.parse("geo:" + pickup.latitude + "," + pickup.longitude)
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            mapIntent.setComponent(ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"))
            startActivity(mapIntent)
        } catch (ex: ActivityNotFoundException) {
            try {
                // when Google Play Market is installed
                startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.google.android.apps.maps")))
            } catch (e: ActivityNotFoundException) {
                // when Google Play Market is not installed
                startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.apps.maps")))
            }
            // Reached only after one of the fallbacks has been started, and only logs why the map
            // app could not open.
            ex.printStackTrace()
        }
    }
}
