/*
 * A click listener for native home rows that passes everything it was built with to
 * MainActivity.handleRowsClick.
 */
package ir.belvovia.messenger

import android.widget.EditText
import android.widget.LinearLayout

class HomeRowClickListener(
    private val activity: MainActivity,
    private val query: String,
    private val search: EditText,
    private val rows: LinearLayout,
    private val chats: List<*>
) : android.view.View.OnClickListener {
    /**
     * Forwards the click with the captured query, views and chats.
     */
    override fun onClick(view: android.view.View) {
        // handleRowsClick takes the chat from the clicked view's tag.
        MainActivity.handleRowsClick(activity, query, search, rows, chats, view)
    }
}
