/*
 * Click handler that dismisses its dialog, but only while that dialog is showing.
 */
package com.zenlafen.app

import android.app.Dialog
import android.view.View

internal class ShowPromoDialogCloseListener(private val dialog: Dialog) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        // Close dialog
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }

}
