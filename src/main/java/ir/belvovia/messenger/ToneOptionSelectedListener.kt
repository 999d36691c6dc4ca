/*
 * Saves the message tone duration chosen in a spinner: the selected position picks an entry of
 * toneOptions, and that entry's Int is stored under message_tone_seconds.
 */
package ir.belvovia.messenger

import android.content.SharedPreferences
import android.view.View
import android.widget.AdapterView

class ToneOptionSelectedListener(
    private val prefs: SharedPreferences,
    private val toneOptions: List<Pair<String, Int>>
) :
        AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            // position must be a valid index into toneOptions, so the adapter has to list options
            // in the same order; apply writes asynchronously.
            prefs.edit().putInt("message_tone_seconds", toneOptions[position].second).apply()
        }
        /**
         * When nothing is selected, the stored value stays as it was.
         */
        override fun onNothingSelected(parent: AdapterView<*>?) = Unit
    }
