/*
 * Saves the chosen message tone style as the raw spinner position under message_tone_style, then
 * stops any tone preview so the old style stops playing.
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
            // The stored value is the index itself, so reordering the adapter changes what saved
            // values mean.
            prefs.edit().putInt("message_tone_style", position).apply()
            activity.stopMessageTonePreview()
        }
        override fun onNothingSelected(parent: AdapterView<*>?) = Unit
    }
