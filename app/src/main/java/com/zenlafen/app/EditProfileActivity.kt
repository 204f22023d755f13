/*
 * Shows and edits the signed-in user's profile. On creation it fetches the profile with is_update
 * "1" and fills the name, email, mobile and address fields and the avatar. Submit validates the
 * name and address, then posts them with is_update "2". The edit icon opens a bottom dialog
 * offering camera or gallery; on API 23+ runtime permissions gate both, and
 * onRequestPermissionsResult resumes the chosen action once they are granted. The picked image
 * comes back through onActivityResult, is resolved to a file path, filtered by extension and
 * uploaded as multipart. Each server call builds JSON holding the QRPrefs user id, stops with a
 * toast when offline, shows a non-cancelable progress dialog, and reads an error flag, message and
 * data object from the reply.
 */
package com.zenlafen.app

import android.Manifest
import android.app.DatePickerDialog
import android.app.DatePickerDialog.OnDateSetListener
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.zenlafen.app.util.AppUtil
import com.zenlafen.app.util.FileUtils
import com.zenlafen.app.util.MyCustomProgressDialog
import com.zenlafen.app.util.QRPrefs
import com.zenlafen.app.util.Utils
import com.zenlafen.app.webservice.ApiClient
import com.zenlafen.app.webservice.ApiInterface

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditProfileActivity : AppCompatActivity() {
    /**
     * The activity itself, kept as a field so dialogs, toasts, Glide and the API client all get a
     * Context from one place.
     */
    val context: Context = this@EditProfileActivity
    var TAG: String = "EditProfileActivity"
    /**
     * The same code routes both the permission result and the activity result back to camera or
     * gallery handling, so the two values must stay distinct.
     */
    private var CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 11
    private var GALLARY_CAPTURE_IMAGE_REQUEST_CODE = 21

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        // Runs after setContentView because the listeners and the response handlers look views up
        // by id, which would fail before the layout is set.
        initialize()
    }

    private fun initialize() {
        clickListeners()
        // The profile request starts at once and fills the fields only when it answers, so
        // anything typed before the reply arrives is replaced by setText.
        getProfileData()
    }

    private fun clickListeners() {
        findViewById<ImageView>(R.id.ivEdit).setOnClickListener {
            dialogAttachment()
        }
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.btSubmit).setOnClickListener {
            // Only a form that passes validation is sent; the image upload is separate and does
            // not go through this button.
            if (isValidate()) {
                updateProfileData()
            }
        }
    }

    val myCalendar = Calendar.getInstance()
    /**
     * Stores the picked year, month (zero-based, as DatePickerDialog delivers it) and day into
     * myCalendar, so the next opening of the picker starts from that date.
     */
    val dob = OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
        myCalendar[Calendar.YEAR] = year
        myCalendar[Calendar.MONTH] = monthOfYear
        myCalendar[Calendar.DAY_OF_MONTH] = dayOfMonth
        val myFormat = "dd-MM-yyyy"
        val sdf = SimpleDateFormat(myFormat, Locale.US)
    }

    /**
     * The picker starts from the calendar's current fields, and its max date is the current time,
     * so future dates cannot be chosen.
     */
    private fun openDatePikerDialog(date: OnDateSetListener, myCalendar: Calendar) {
        val dialog = DatePickerDialog(
            context, date,
            myCalendar[Calendar.YEAR],
            myCalendar[Calendar.MONTH],
            myCalendar[Calendar.DAY_OF_MONTH]
        )
        // The dialog has already read its initial year, month and day, so this shifts only
        // myCalendar, not the date the picker shows.
        myCalendar.add(Calendar.DATE, -1)
        val datePicker = dialog.datePicker
        datePicker.maxDate = System.currentTimeMillis()
        dialog.show()
    }

    /**
     * Checks the name, then the address, and stops at the first failure, so only one toast
     * appears; a value of spaces only, such as "   ", trims to empty and fails. Email and mobile
     * are not checked.
     */
    private fun isValidate(): Boolean {
        val name: String = findViewById<EditText>(R.id.etName).text.toString()
        if (name.trim().isEmpty()) {
            AppUtil.showToast(context, getString(R.string.please_enter_name))
            return false
        }

        val address: String = findViewById<EditText>(R.id.etAddress).text.toString()
        if (address.trim().isEmpty()) {
            AppUtil.showToast(context, getString(R.string.please_enter_address))
            return false
        }

        return true
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Applies a fade to the transition that follows finishing this screen.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    fun dialogAttachment() {
        // The sheet spans the full width, wraps its content height and sits at the bottom, with a
        // transparent window background so only the layout's own background shows.
        val dialog = Dialog(context, R.style.ThemeDialogCustom)
        dialog.setContentView(R.layout.dialog_attachment)
        val window: Window? = dialog.window
        window!!.setLayout(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val wlp = window.attributes
        wlp.gravity = Gravity.BOTTOM
        window.attributes = wlp
        val tv_cancel: TextView = dialog.findViewById(R.id.tv_cancel)
        val tv_take_a_picture: TextView = dialog.findViewById(R.id.tv_take_a_picture)
        val tv_choose_a_picture: TextView =
            dialog.findViewById<TextView>(R.id.tv_choose_a_picture)
        tv_take_a_picture.setOnClickListener {
            // Dismissed before any permission prompt or chooser opens, so the sheet never stays
            // behind them.
            dialog.dismiss()
            // Below API 23 permissions are granted at install time, so the intent is launched
            // without checking.
            if (Build.VERSION.SDK_INT >= 23) {
                if (!checkPermission(CAMERA_CAPTURE_IMAGE_REQUEST_CODE)) {
                    requestPermission(CAMERA_CAPTURE_IMAGE_REQUEST_CODE)
                } else {
                    cameraIntent()
                }
            } else {
                cameraIntent()
            }
        }
        tv_choose_a_picture.setOnClickListener {
            dialog.dismiss()
            if (Build.VERSION.SDK_INT >= 23) {
                if (!checkPermission(GALLARY_CAPTURE_IMAGE_REQUEST_CODE)) {
                    requestPermission(GALLARY_CAPTURE_IMAGE_REQUEST_CODE)
                } else {
                    galleryIntent()
                }
            } else {
                galleryIntent()
            }
        }
        tv_cancel.setOnClickListener { v: View? -> dialog.dismiss() }
        dialog.show()
    }

    /**
     * Asks for any image through a chooser; the picked content Uri arrives in data.data in
     * onActivityResult under the gallery request code.
     */
    fun galleryIntent() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
        startActivityForResult(
            Intent.createChooser(intent, "Select File"),
            GALLARY_CAPTURE_IMAGE_REQUEST_CODE
        )
    }

    private fun cameraIntent() {
        // No EXTRA_OUTPUT is set, so the camera app returns only a small thumbnail Bitmap in the
        // "data" extra, which is what onActivityResult reads.
        val i = Intent("android.media.action.IMAGE_CAPTURE")
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        i.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        startActivityForResult(i, CAMERA_CAPTURE_IMAGE_REQUEST_CODE)
    }

    /**
     * The camera code needs both CAMERA and WRITE_EXTERNAL_STORAGE granted; any other code needs
     * storage alone.
     */
    private fun checkPermission(requestcode: Int): Boolean {
        if (requestcode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
            val result_camera =
                ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
            val result_write_external_storage =
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            return result_camera == PackageManager.PERMISSION_GRANTED && result_write_external_storage == PackageManager.PERMISSION_GRANTED
        } else {
            val result_write_external_storage =
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            return result_write_external_storage == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun requestPermission(requestCode: Int) {
        if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
            // The array order is camera then storage, and onRequestPermissionsResult reads
            // grantResults[0] as camera and grantResults[1] as storage, so the two must stay in
            // step.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                CAMERA_CAPTURE_IMAGE_REQUEST_CODE
            )
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                GALLARY_CAPTURE_IMAGE_REQUEST_CODE
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
            // An empty result array comes back when the request is interrupted; then nothing is
            // done.
            if (grantResults.isNotEmpty()) {
                val cameraAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED
                val storageAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED
                if (cameraAccepted && storageAccepted) {
                    cameraIntent()
                } else {
                    if (Build.VERSION.SDK_INT < 23) {
                        return
                    }
                    // The rationale is shown only when the system says so for CAMERA; pressing OK
                    // asks again, and if no rationale is due the denial ends quietly.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        showMessageOKCancel(
                            "Please allow camera permission to perform this action"
                        ) { dialog, which ->
                            if (Build.VERSION.SDK_INT >= 23) {
                                requestPermission(CAMERA_CAPTURE_IMAGE_REQUEST_CODE)
                            }
                        }
                        return
                    }
                }
            }
        } else if (requestCode == GALLARY_CAPTURE_IMAGE_REQUEST_CODE && grantResults.isNotEmpty()) {
            val storageAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED
            if (storageAccepted) {
                galleryIntent()
            } else {
                if (Build.VERSION.SDK_INT < 23) {
                    return
                }
                // Same pattern for storage: OK in the rationale dialog repeats the gallery
                // request, otherwise a denial ends with no message.
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    showMessageOKCancel(
                        "Please allow storage permission to perform this action"
                    ) { dialog, which ->
                        if (Build.VERSION.SDK_INT >= 23) {
                            requestPermission(GALLARY_CAPTURE_IMAGE_REQUEST_CODE)
                        }
                    }
                    return
                }
            }
        }
    }

    /**
     * The Cancel button has no listener, so it only closes the dialog and nothing is requested
     * again.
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
     * Proceeds only for RESULT_OK with non-null data and one of the two request codes. A camera
     * thumbnail is turned into a Uri through AppUtil.getImageUri, a gallery pick already carries
     * one, and both then go through FileUtils.getPath; a null path ends without any message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (data != null) {
                if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE || requestCode == GALLARY_CAPTURE_IMAGE_REQUEST_CODE) {
                    val imageUri: Uri?
                    if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
                        val extras: Bundle = data.getExtras()!!
                        val bitmap: Bitmap = extras["data"] as Bitmap
                        imageUri = AppUtil.getImageUri(context, bitmap)
                    } else {
                        imageUri = data.data
                    }
                    val filePath = FileUtils.getPath(context, imageUri)
                    Log.e("KYCDocuments", "onActivityResult: filePath = $filePath")
                    if (filePath != null) {
                        // Takes the text after the last dot; with no dot, lastIndexOf gives -1,
                        // the start becomes 0 and the whole path is compared. For "/pics/a.PNG"
                        // the extension is "PNG", which matches ignoring case; "/pics/a.heic"
                        // gives "heic" and shows the type toast.
                        val extension = filePath.substring(filePath.lastIndexOf(".") + 1)
                        if (extension.equals("jpg", ignoreCase = true) || extension.equals(
                                "jpeg",
                                ignoreCase = true
                            ) || extension.equals("png", ignoreCase = true)
                        ) {
                            callUpdateProfileImage(filePath)
                        } else {
                            AppUtil.showToast(context, getString(R.string.image_type_validation))
                        }
                    }
                }
            }
        }
    }

    /**
     * The JSON holds only user_id; the image travels as a separate multipart part named "image"
     * built by Utils.getMultipartFile from the path.
     */
    private fun callUpdateProfileImage(filePath: String) {
        val jsonObject: JSONObject = JSONObject()
        val prefs = QRPrefs.getInstance(context)
        jsonObject.put("user_id", prefs.id)
        // The offline check runs before the progress dialog is created, so no spinner is left
        // showing when there is no connection.
        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(context, context.getString(R.string.internet_connection_not_available))
            return
        }
        val apiInterface: ApiInterface =
            ApiClient.getClient(context).create(ApiInterface::class.java)
        val progressDialog = MyCustomProgressDialog(context)
        progressDialog.setCancelable(false)
        // A fresh dialog is made on every call, so it is shown here and then dismissed in
        // whichever callback Retrofit runs.
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
        Log.e(TAG, ":request_json =  ---> $jsonObject")
        val encodedReq: String = AppUtil.ParseData2Send(jsonObject.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")
        val call: Call<String> = apiInterface.updateImage(
            encodedReq,
            Utils.getMultipartFile(filePath, "image")
        )
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // Dismissed first in both callbacks so the spinner never outlives the request.
                // Retrofit leaves body() null for non-2xx replies, and then nothing else happens.
                progressDialog.dismiss()
                if (response.body() != null) {
                    val result: String? = response.body()
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(
                        TAG,
                        "onResponse:  ---> " + AppUtil.getJsonResult(context, result)
                    )
                    try {
                        // The raw body is passed through AppUtil.getJsonResult before parsing; a
                        // JSONException is only printed. optBoolean returns false when "error" is
                        // absent, so a reply without that key takes the success branch.
                        val resultObject =
                            JSONObject(AppUtil.getJsonResult(context, result))
                        val error = resultObject.optBoolean("error")
                        val message = resultObject.optString("message")
                        if (error == false) {
                            val data = resultObject.optJSONObject("data")!!
                            val prefs = QRPrefs.getInstance(context)
                            // The new image URL is saved to QRPrefs and also loaded straight into
                            // the avatar, so the screen updates without fetching the profile
                            // again.
                            prefs.image = data.optString("image")
                            Glide.with(context).load(data.optString("image")).into(
                                findViewById<View>(R.id.ivProfile) as CircleImageView)
                        } else {
                            AppUtil.showDialogOkButton(context, message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                progressDialog.dismiss()
                // Unlike the profile fetch and update, an upload failure is shown to the user in a
                // dialog with the throwable's message.
                AppUtil.showDialogOkButton(context, t.message.toString())
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }


    /**
     * Uses the same profileApi endpoint as updateProfileData; is_update "1" here against "2" there
     * is what tells the two requests apart.
     */
    private fun getProfileData() {
        val jsonObject: JSONObject = JSONObject()
        val prefs = QRPrefs.getInstance(context)
        jsonObject.put("user_id",prefs.id)
        jsonObject.put("is_update", "1")


        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(context, context.getString(R.string.internet_connection_not_available))
            return
        }
        val apiInterface: ApiInterface =
            ApiClient.getClient(context).create(ApiInterface::class.java)
        val progressDialog = MyCustomProgressDialog(context)
        progressDialog.setCancelable(false)
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
        Log.e(TAG, ":request_json =  ---> $jsonObject")
        val encodedReq: String = AppUtil.ParseData2Send(jsonObject.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")
        val call: Call<String> = apiInterface.profileApi(encodedReq)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                progressDialog.dismiss()
                if (response.body() != null) {
                    val result: String? = response.body()
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(
                        TAG,
                        "onResponse:  ---> " + AppUtil.getJsonResult(context, result)
                    )
                    try {
                        val resultObject =
                            JSONObject(AppUtil.getJsonResult(context, result))
                        val error = resultObject.optBoolean("error")
                        val message = resultObject.optString("message")
                        if (error == false) {
                            val data = resultObject.optJSONObject("data")!!
                            val email = AppUtil.checkNull(data.optString("email"))
                            val full_name = AppUtil.checkNull(data.optString("full_name"))
                            val image = AppUtil.checkNull(data.optString("image"))
                            val dob = AppUtil.checkNull(data.optString("date_of_birth"))
                            val gender = AppUtil.checkNull(data.optString("gender"))
                            val phone = AppUtil.checkNull(data.optString("phone"))
                            val location = AppUtil.checkNull(data.optString("location"))

                            // The user_icon placeholder shows until the image loads or in its
                            // place if the load fails.
                            Glide.with(context).asBitmap().placeholder(R.drawable.user_icon)
                                .load(image).into(
                                    findViewById<View>(R.id.ivProfile) as CircleImageView)
                            // Only name, email, mobile and address reach the form; isValidate and
                            // updateProfileData read back just name and address.
                            findViewById<EditText>(R.id.etName).setText(full_name)
                            findViewById<EditText>(R.id.etEmail).setText(email)
                            findViewById<EditText>(R.id.etMobile).setText(phone)
                            findViewById<EditText>(R.id.etAddress).setText(location)

                        } else {
                            AppUtil.showDialogOkButton(context, message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                progressDialog.dismiss()
                // A failed fetch is only logged, so the form stays empty and the user sees no
                // error.
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }



    /**
     * Sends the trimmed location and full_name with is_update "2"; email and mobile are not part
     * of the update.
     */
    private fun updateProfileData() {
        val jsonObject: JSONObject = JSONObject()
        val prefs = QRPrefs.getInstance(context)
        jsonObject.put("user_id",prefs.id)
        jsonObject.put("is_update", "2")

        val etAddress = findViewById<EditText>(R.id.etAddress)
        val address: String = etAddress.text.toString()
        jsonObject.put("location", address.trim())

        val etName = findViewById<EditText>(R.id.etName)
        val name: String = etName.text.toString()
        jsonObject.put("full_name", name.trim())

        if (!AppUtil.isNetworkConnected(context)) {
            AppUtil.showToast(context, context.getString(R.string.internet_connection_not_available))
            return
        }
        val apiInterface: ApiInterface =
            ApiClient.getClient(context).create(ApiInterface::class.java)
        val progressDialog = MyCustomProgressDialog(context)
        progressDialog.setCancelable(false)
        if (!progressDialog.isShowing) {
            progressDialog.show()
        }
        Log.e(TAG, ":request_json =  ---> $jsonObject")
        val encodedReq: String = AppUtil.ParseData2Send(jsonObject.toString())
        Log.e(TAG, "onRequest: encodedReq =  ---> $encodedReq")
        val call: Call<String> = apiInterface.profileApi(encodedReq)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                progressDialog.dismiss()
                if (response.body() != null) {
                    val result: String? = response.body()
                    Log.e(TAG, "onResponse:  ---> $response")
                    Log.e(
                        TAG,
                        "onResponse:  ---> " + AppUtil.getJsonResult(context, result)
                    )
                    try {
                        val resultObject =
                            JSONObject(AppUtil.getJsonResult(context, result))
                        val error = resultObject.optBoolean("error")
                        val message = resultObject.optString("message")
                        if (error == false) {
                            val data = resultObject.optJSONObject("data")!!
                            val prefs = QRPrefs.getInstance(context)
                            // The name kept in QRPrefs is the one the server returns in data, not
                            // the text typed into the field.
                            prefs.name = data.optString("full_name")

                                // A non-cancelable popup that cannot be closed by touching
                                // outside; only OK closes it, and OK also leaves the screen
                                // through onBackPressed, which plays the fade.
                                val dialog = Dialog(context, R.style.dialogTheme)
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                                dialog.setCancelable(false)
                                dialog.setCanceledOnTouchOutside(false)
                                dialog.setContentView(R.layout.inflate_popup_message_layout)
                                val tvMessage = dialog.findViewById<TextView>(R.id.tv_message)
                                tvMessage.text = message
                                val tvOk = dialog.findViewById<TextView>(R.id.tv_ok)
                                tvOk.setOnClickListener(View.OnClickListener {
                                    if (dialog.isShowing) {
                                        dialog.dismiss()
                                    }
                                    onBackPressed()
                                })
                                dialog.show()
                        } else {
                            AppUtil.showDialogOkButton(context, message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                progressDialog.dismiss()
                // As in the fetch, a failure is only logged; the form keeps its text so the user
                // can submit again.
                Log.e(TAG, "getFailure: " + t.message)
            }
        })
    }
}
