/*
 * Saves the chosen message tone style's key (the adapter's item at the selected position) under
 * message_tone_style, then stops any tone preview so the old style stops playing.
 */
package ir.belvovia.messenger

import android.content.SharedPreferences
import android.view.View
import android.widget.AdapterView

class ToneStyleSelectedListener(
    private val prefs: SharedPreferences,
    private val activity: MainActivity
) :
        AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // The stored value is the style key, the String that EptMessageSounds.selected reads.
            prefs.edit().putString("message_tone_style", parent?.getItemAtPosition(position)?.toString()).apply()
            activity.stopMessageTonePreview()
        }
        override fun onNothingSelected(parent: AdapterView<*>?) = Unit
    }
