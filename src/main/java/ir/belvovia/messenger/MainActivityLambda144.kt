package ir.belvovia.messenger

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner

/**
 * Holds the dialog, its input views and the activity so the show callback can hand all of them to
 * one shared handler; nothing is read or changed here.
 */
class MainActivityLambda144(
    private val dialog: AlertDialog,
    private val firstText: EditText,
    private val activity: MainActivity,
    private val secondText: EditText,
    private val box: CheckBox,
    private val thirdText: EditText,
    private val fourthText: EditText,
    private val fifthText: EditText,
    private val sixthText: EditText,
    private val spinner: Spinner,
    private val seventhText: EditText,
    private val eighthText: EditText
) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface) {
        // The shown dialog interface is passed last, after the captured views.
        MainActivity.handleDialogShow(
            dialog,
            firstText,
            activity,
            secondText,
            box,
            thirdText,
            fourthText,
            fifthText,
            sixthText,
            spinner,
            seventhText,
            eighthText,
            di
        )
    }
}
