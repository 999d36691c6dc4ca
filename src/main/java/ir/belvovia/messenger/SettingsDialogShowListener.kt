/*
 * Forwards the settings dialog's show event to MainActivity.handleDialogShow, together with the
 * dialog, the input views and the activity that were captured when the listener was built.
 */
package ir.belvovia.messenger

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner

class SettingsDialogShowListener(
    private val dialog: AlertDialog,
    private val serverText: EditText,
    private val activity: MainActivity,
    private val phoneText: EditText,
    private val nativeBox: CheckBox,
    private val passwordText: EditText,
    private val countryText: EditText,
    private val loginIdText: EditText,
    private val proofText: EditText,
    private val languageSpinner: Spinner,
    private val codeText: EditText,
    private val cookieText: EditText
) : DialogInterface.OnShowListener {
    override fun onShow(shownDialog: DialogInterface) {
        // Nine of these arguments are EditText, so swapping two of them still compiles. Keep this
        // order in step with handleDialogShow's parameters. The shown DialogInterface goes last,
        // after the stored dialog.
        MainActivity.handleDialogShow(
            dialog,
            serverText,
            activity,
            phoneText,
            nativeBox,
            passwordText,
            countryText,
            loginIdText,
            proofText,
            languageSpinner,
            codeText,
            cookieText,
            shownDialog
        )
    }
}
