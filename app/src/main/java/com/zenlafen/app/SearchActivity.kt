/*
 * Collects a search phrase and a stay date range and hands them back to the activity that started
 * this one as a result; it never starts a screen itself. onCreate fills both date fields from
 * AppController's current dates and makes each field open the date picker. The search button packs
 * the three extras, sets RESULT_OK and closes with a fade.
 */
package com.zenlafen.app

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.zenlafen.app.util.AppController
import kotlinx.android.synthetic.main.activity_search.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Search text and stay dates for the hotel listing, which reads them back as "search",
 * "from_date" and "to_date" (dates in AppController.format2).
 */
class SearchActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        // If the user never touches a date, the values it was opened with go back unchanged.
        etFromDate.setText(AppController.apiFromDate)
        etToDate.setText(AppController.apiToDate)
        etFromDate.setOnClickListener { openDatePikerDialog(etFromDate) }
        etToDate.setOnClickListener { openDatePikerDialog(etToDate) }
        ivBack.setOnClickListener { onBackPressed() }
        btSearch.setOnClickListener {
            val intent = Intent()
            intent.putExtra("search", etSearch.text.toString().trim())
            intent.putExtra("from_date", etFromDate.text.toString())
            intent.putExtra("to_date", etToDate.text.toString())
            // The result is set before finish so the caller receives it; leaving through
            // onBackPressed sets nothing, so the caller gets RESULT_CANCELED.
            setResult(RESULT_OK, intent)
            finish()
            // Called right after finish so the fade replaces the default closing animation;
            // onBackPressed does the same for the back path.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun openDatePikerDialog(field: EditText) {
        val cal = Calendar.getInstance()
        // The picker always opens on today, not on the date already in the field, and writes the
        // pick with Locale.US so the digits and month names do not follow the device language.
        val datepicker = DatePickerDialog(this, { _, year, month, day ->
            cal.set(year, month, day)
            field.setText(SimpleDateFormat(AppController.format2, Locale.US).format(cal.time))
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
        // Past days cannot be picked.
        datepicker.datePicker.minDate = cal.timeInMillis
        datepicker.show()
    }
}
