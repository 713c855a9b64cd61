/*
 * Builds a titleless dialog whose only content is a text field, prefilled and hinted, with input
 * flags looked up from the mapping table. After the content is set, the window width is widened. A
 * short delayed post then focuses the field and asks for the soft keyboard.
 */
package com.selretra

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout

class TextInputDialog(context: Activity, currentText: String, hintText: String, inputType: ColibriInputType) : Dialog(context) {
    val editText: EditText;

    init {
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        // Must come before setContentView, because Android rejects window feature requests once
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        editText = EditText(context)
        editText.setTextSize(24.0f)
        editText.setLayoutParams(lp)
        editText.setTextIsSelectable(true)
        editText.setText(currentText)
        editText.setHint("Enter $hintText:")
        // For example, Password has ordinal 2, which selects the text class with the password
        // variation.
        editText.setInputType(ColibriToAndroidMappings[inputType.ordinal])
        setContentView(editText)
        // Dialog spans 7/8 of the screen width
        val wmlp = WindowManager.LayoutParams();
        // Copying the current attributes keeps the other window settings, so only the width
        // changes.
        wmlp.copyFrom(getWindow()?.attributes)
        // On a 1080-pixel-wide display this gives 1080*7/8 = 945 pixels, and integer division
        // truncates.
        wmlp.width = context.getResources().getDisplayMetrics().widthPixels * 7 / 8;
        getWindow()?.attributes = wmlp
        // Focus the field and open the keyboard shortly after the dialog is set up
        Handler(Looper.myLooper()!!).postDelayed({
            editText.requestFocus();
            editText.requestFocusFromTouch()
            val imm =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
            imm.showSoftInput(editText, 0);
        }, 50)
    }
}
