package com.example.bluechat

import android.app.Dialog
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The AppCompat dialog shown last, as a user sees it. */
fun latestAlertDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/** Types [text] into the dialog's first EditText (if any), then presses [button]. */
fun Dialog.answer(text: String? = null, button: Int = AlertDialog.BUTTON_POSITIVE) {
    this as AlertDialog
    if (text != null) findEditText(window!!.decorView)!!.setText(text)
    getButton(button).performClick()
    // The dialog hands the click to its listener through the main looper.
    shadowOf(Looper.getMainLooper()).idle()
}

private fun findEditText(v: android.view.View): EditText? = when (v) {
    is EditText -> v
    is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findEditText(v.getChildAt(it)) }
    else -> null
}
