/*
 * Re-renders the home chat list on every keystroke by passing the field's current text, with the
 * field, row container, chats and activity, to MainActivity.renderHomeSearch; the other two
 * callbacks do nothing.
 */
package ir.belvovia.messenger

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout

class HomeSearchWatcher(
    private val search: EditText,
    private val rows: LinearLayout,
    private val list: List<EptChat>,
    private val activity: MainActivity
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) = Unit
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        MainActivity.renderHomeSearch(search, rows, list, activity, s?.toString() ?: "")
    }
}
