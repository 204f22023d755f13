/*
 * Click handler that dismisses the dialog it was built with, whichever view was clicked.
 */
package com.zenlafen.app

import android.app.Dialog
import android.view.View

internal class DialogAttachmentDismissListener(private val dialog: Dialog) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        // Close dialog
        dialog.dismiss()
    }

}
