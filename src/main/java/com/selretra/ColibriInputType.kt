/*
 * Lists the input kinds a text dialog can be opened with.
 */
package com.selretra

enum class ColibriInputType {
    Text,
    Multiline,
    Password,
    Email,
}
