/*
 * Checks TextInputDialog under Robolectric: its initial text, a hint built from the label, no
 * title bar and a width of seven eighths of the screen. It also checks that focus and the soft
 * keyboard arrive only after the main looper has run, and which Android input type each
 * ColibriInputType gives.
 */
package com.selretra

import android.app.Activity
import android.content.Context
import android.text.InputType
import android.view.Window
import android.view.inputmethod.InputMethodManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TextInputDialogTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun showsCurrentTextWithHintThenFocusesAndOpensKeyboard() {
        val dialog = TextInputDialog(activity, "Ada", "your name", ColibriInputType.Text)
        dialog.show()
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        assertEquals("Ada", dialog.editText.text.toString())
        // The label is wrapped as "Enter " + label + ":", so "your name" gives "Enter your name:".
        assertEquals("Enter your name:", dialog.editText.hint.toString())
        assertTrue(dialog.window!!.hasFeature(Window.FEATURE_NO_TITLE))
        // Integer arithmetic: a screen 1080 px wide gives 1080 * 7 / 8 = 945 px.
        assertEquals(activity.resources.displayMetrics.widthPixels * 7 / 8,
            dialog.window!!.attributes.width)
        // Right after show() the keyboard is not up yet, because focusing and opening it wait for
        // the main looper.
        assertFalse(shadowOf(imm).isSoftInputVisible)

        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        assertTrue(dialog.editText.hasFocus())
        assertTrue(shadowOf(imm).isSoftInputVisible)
    }

    @Test
    fun eachColibriInputTypeGetsItsAndroidInputType() {
        val expected = mapOf(
            ColibriInputType.Text to InputType.TYPE_CLASS_TEXT,
            ColibriInputType.Multiline to (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE),
            ColibriInputType.Password to (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD),
            ColibriInputType.Email to (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS))
        // Fails if ColibriInputType gains a value that this map does not cover.
        assertEquals(ColibriInputType.values().toSet(), expected.keys)
        for ((colibriType, androidType) in expected) {
            // The enum name is the failure message, so a mismatch shows which type broke.
            assertEquals(colibriType.name, androidType,
                TextInputDialog(activity, "", "x", colibriType).editText.inputType)
        }
    }
}
