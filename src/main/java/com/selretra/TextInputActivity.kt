/*
 * Maps each input kind to Android input-type flags.
 */
package com.selretra

/**
 * Entries are indexed by enum ordinal, so their order must match the enum's declaration order.
 */
val ColibriToAndroidMappings = intArrayOf(
    android.text.InputType.TYPE_CLASS_TEXT,
    android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE,
    android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD,
    android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
)
