package com.zenlafen.app.util

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import com.zenlafen.app.R
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class AppUtil {
    val TAG = "AppUtil"

    companion object {

        /**------------- AppUtil.showToast --------------
         *
         * @purpose A toast is a view with simple message. It only fills amount of space required for the message and
         * the current activities remain interactive.
         *
         *------------------------------------------------------------*-------
         * */

        fun showToast(context: Context, message: String) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
        }

        /**------------- AppUtil.isNetworkConnected ------------------
         *
         * @purpose Method used to check app is connected to internet or not
         *
         *---------------------------------------------------------*-*------
         * */
        fun isNetworkConnected(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
            // A connection that is still being set up counts as connected.
            return activeNetwork != null && activeNetwork.isConnectedOrConnecting
        }

        /**------------- AppUtil.hideKeyboard ---------------
         *
         * @purpose Method used to hide the virtual keyboard
         *
         *--------------------------------------------*----
         * */
        fun hideKeyboard(context: Context, view: View?) {
            try {
                // A null view is ignored, and any failure while hiding is only printed.
                if (view != null) {
                    val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    inputManager.hideSoftInputFromWindow(view.windowToken, 0);
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**------------- AppUtil.avoidDoubleClicks ---------------
         *
         * @purpose Here using the handler delay we are preventing button from multiple fast clicks
         *--------------------------------------------*-------------
         * */
        fun avoidDoubleClicks(view: View) {

            // if already disabled by a previous click then just return
            if (!view.isClickable) return

            // The view stays unclickable until the posted runnable runs 900 ms later. A second tap
            // in that window hits the early return above.
            view.isClickable = false

            view.postDelayed({ view.isClickable = true }, 900L)
        }

        /**------------- AppUtil.ParseData2Send ------------------
         *
         * @purpose Method used to encode string type data as Base64 before sending.
         *
         *-------------------------------------------------------*
         * */
        fun ParseData2Send(reqString: String): String {
            return Base64Convert.encodeBytes(reqString.toByteArray(charset("UTF-8")))

        }

        fun getJsonResult(context: Context, response: String?): String {
            return try {
                // Any decoding failure, malformed Base64 included, is caught and yields "{}"
                // instead of throwing.
                val data: ByteArray = android.util.Base64.decode(response, Base64.DEFAULT)
                String(data, Charsets.UTF_8)
            } catch (e: Exception) {
                e.printStackTrace()
                "{}"
            }
        }

        fun showDialogOkButton(context: Context, message: String) {

            val dialog = Dialog(context, R.style.dialogTheme)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // With cancelling by the back key and by an outside touch both off, only the tv_ok
            // view closes the dialog.
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setContentView(R.layout.inflate_popup_message_layout)
            (dialog.findViewById<View>(R.id.tv_message) as TextView).text = message
            (dialog.findViewById<View>(R.id.tv_ok) as TextView).setOnClickListener {
                if (dialog.isShowing) {
                    dialog.dismiss()
                }
            }

            dialog.show()

        }

        fun getImageUri(inContext: Context, inImage: Bitmap): Uri? {
            val bytes = ByteArrayOutputStream();
            inImage.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            // Saves the bitmap into the shared media store under the title "Title" and parses the
            // returned content path into a Uri; a failed insert gives null.
            val path = MediaStore.Images.Media.insertImage(inContext.contentResolver, inImage, "Title", null);
            return path?.let { Uri.parse(it) }
        }

        fun getFileName(filePath: String): String {
            // Keeps everything after the last slash. For example, "a/b/c.png" gives "c.png", a
            // path with no slash comes back whole, and a trailing slash gives "".
            return filePath.substring(filePath.lastIndexOf("/") + 1)
        }

        fun checkNull(text: String): String {
            // Both "" and the literal text "null" count as missing and map to "".
            if (text != "null" && text != "") {
                return text
            } else
                return ""
        }

        fun checkNullWithZero(text: String): String {
            // Same rule as checkNull, but a missing value maps to "0".
            if (text != "null" && text != "") {
                return text
            } else
                return "0"
        }

        fun checkNullWithNotAvailable(text: String): String {
            // Same rule as checkNull, but a missing value maps to "N/A".
            if (text != "null" && text != "") {
                return text
            } else
                return "N/A"
        }

        fun getDate (format:String): String {
            return try {
                val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault())
                calendar.timeZone = TimeZone.getTimeZone("GMT")
                calendar.timeInMillis = System.currentTimeMillis()
                calendar.add(Calendar.MILLISECOND, calendar.timeZone.getOffset(calendar.timeInMillis))
                val date = Date(calendar.time.time)
                // SimpleDateFormat uses the device's default zone and locale, so the printed date
                // is the local date.
                val sdf = SimpleDateFormat(format)
                sdf.format(date)
            } catch (e: Exception) {
                ""
            }
        }

        fun incrementDateByOne(format:String): String {
           val calendar = Calendar.getInstance()
            val timeZone = TimeZone.getTimeZone("GMT")
            calendar.timeInMillis = System.currentTimeMillis()
            // Adds one calendar day in the device zone, so month and year roll over; the last day
            // of a month becomes the 1st.
            calendar.add(Calendar.DATE,1)
            calendar.add(Calendar.MILLISECOND, timeZone.getOffset(calendar.timeInMillis))
            val date = Date(calendar.time.time)
            val sdf = SimpleDateFormat(format)
            return sdf.format(date)
        }

        fun incrementDateByUnlimited(format: String, days: Int): String {
            val calendar = Calendar.getInstance()
            val timeZone = TimeZone.getTimeZone("GMT")
            calendar.timeInMillis = System.currentTimeMillis()
            // days may be zero, giving today, or negative, giving a past day.
            calendar.add(Calendar.DAY_OF_MONTH, days)
            calendar.add(Calendar.MILLISECOND, timeZone.getOffset(calendar.timeInMillis))
            val date = Date(calendar.time.time)
            val sdf = SimpleDateFormat(format)
            return sdf.format(date)
        }

        fun getDateAndMonth (format:String , timestamp: Long): String {
            return try {
                val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault())
                calendar.timeZone = TimeZone.getTimeZone("GMT")
                // The timestamp is in seconds. For example, 86400 becomes 86,400,000 ms, one day
                // after the epoch.
                calendar.timeInMillis = timestamp * 1000
                calendar.add(Calendar.MILLISECOND, calendar.timeZone.getOffset(calendar.timeInMillis))
                val date = Date(calendar.time.time)
                // The formatter prints in the device's default zone and locale. Any failure in
                // this block returns "".
                val sdf = SimpleDateFormat(format)
                sdf.format(date)
            } catch (e: Exception) {
                ""
            }
        }

        /**
         * Days from the later of the created date and today until the expire date.
         */
        fun getCountOfDays(
            createdDateString: String?, expireDateString: String?
        ): Int? {


            // Both input strings must match "dd-MM-yyyy"; if either fails to parse, null is returned.
            val dateFormat = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())

            var createdConvertedDate: Date? = null
            var expireCovertedDate: Date? = null
            var todayWithZeroTime: Date? = null
            try {
                createdConvertedDate = dateFormat.parse(createdDateString);
                expireCovertedDate = dateFormat.parse(expireDateString);

                // Formatting and reparsing today through the same day-only pattern drops the time
                // of day, so both sides of the comparison are midnights.
                todayWithZeroTime = dateFormat.parse(dateFormat.format(Date()));
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }

            var cYear = 0;
            var cMonth = 0;
            var cDay = 0;

            // Counting starts from whichever is later, the created date or today. Both dates parsed
            // above, so the !! cannot throw.
            if (createdConvertedDate!!.after(todayWithZeroTime)) {
                val cCal = Calendar.getInstance();
                cCal.time = createdConvertedDate;
                cYear = cCal.get(Calendar.YEAR);
                cMonth = cCal.get(Calendar.MONTH);
                cDay = cCal.get(Calendar.DAY_OF_MONTH);

            } else {
                val cCal = Calendar.getInstance();
                cCal.time = todayWithZeroTime;
                cYear = cCal.get(Calendar.YEAR);
                cMonth = cCal.get(Calendar.MONTH);
                cDay = cCal.get(Calendar.DAY_OF_MONTH);
            }

            val eCal = Calendar.getInstance();
            eCal.time = expireCovertedDate;

            val eYear = eCal.get(Calendar.YEAR);
            val eMonth = eCal.get(Calendar.MONTH);
            val eDay = eCal.get(Calendar.DAY_OF_MONTH);

            val date1 = Calendar.getInstance();
            val date2 = Calendar.getInstance();

            // clear() resets the time fields, so both calendars sit at local midnight before the
            // difference is taken.
            date1.clear();
            date1.set(cYear, cMonth, cDay);
            date2.clear();
            date2.set(eYear, eMonth, eDay);

            // Get the represented date in milliseconds
            val millis1 = date1.timeInMillis;
            val millis2 = date2.timeInMillis;

            // Calculate difference in milliseconds
            val diff = millis2 - millis1;

            // Calculate difference in days
            var diffDays = diff.toFloat() / (24 * 60 * 60 * 1000);

            // The fraction is rounded, so a day shortened or lengthened by a daylight saving change
            // still counts as one. For example, starting today with expiry ten days later gives 10,
            // and an expiry before the start gives a negative count.
            return Math.round(diffDays);

        }

        fun getFormattedDate(timestamp: Long): String {
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault())
            calendar.timeZone = TimeZone.getTimeZone("GMT")
            // The input is in seconds, hence the multiplication by 1000.
            calendar.timeInMillis = timestamp * 1000
            calendar.add(Calendar.MILLISECOND, calendar.timeZone.getOffset(calendar.timeInMillis))
            // The message's day is read in the device's zone, as today and yesterday are below.
            calendar.timeZone = TimeZone.getDefault()

            val now = Calendar.getInstance()

            val timeFormatString = "h:mm aa"
            val dateTimeFormatString = "dd/MM/yyyy"
            val dateTimeNoYear = "dd/MM/yyyy"
            val parsableTime = Date(calendar.time.time)

            val yesterday = Calendar.getInstance()
            yesterday.add(Calendar.DATE, -1)

            // Today shows the time, as in "3:05 PM". The day before today shows "Yesterday".
            // Anything else shows dd/MM/yyyy.
            return if (now[Calendar.YEAR] == calendar[Calendar.YEAR] && now[Calendar.DAY_OF_YEAR] == calendar[Calendar.DAY_OF_YEAR]) {
                SimpleDateFormat(timeFormatString).format(parsableTime)
            } else if (yesterday[Calendar.YEAR] == calendar[Calendar.YEAR] && yesterday[Calendar.DAY_OF_YEAR] == calendar[Calendar.DAY_OF_YEAR]) {
                "Yesterday"
            } else if (now[Calendar.YEAR] == calendar[Calendar.YEAR]) {
                SimpleDateFormat(dateTimeNoYear).format(parsableTime)
            } else {
                SimpleDateFormat(dateTimeFormatString).format(parsableTime)
            }
        }
    }

}
