/*
 * Maps each audio output category to the string code exchanged with JavaScript.
 */
package com.dalvanex.audioplayer

enum class AudioOutput(val code: String) {
    Speaker("speaker"),
    Headphones("headphones"),
    Bluetooth("bluetooth"),
    Muted("muted"),
    Unknown("unknown");

    companion object {
        fun fromCode(code: String): AudioOutput {
            // A code matching no entry throws here.
            return entries.find { it.code == code }!!
        }
    }
}
