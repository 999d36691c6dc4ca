package ir.belvovia.messenger

import android.widget.EditText
import android.widget.LinearLayout

class MainActivityLambda295(
    private val activity: MainActivity,
    private val query: String,
    private val text: EditText,
    private val layout: LinearLayout,
    private val items: List<*>
) : android.view.View.OnClickListener {
    /**
     * Forwards the click with the captured query, views and items.
     */
    override fun onClick(view: android.view.View) {
        MainActivity.handleRowsClick(activity, query, text, layout, items, view)
    }
}
