package com.beldaren.remonlineowner.ui.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.beldaren.remonlineowner.R

/**
 * Offers to sign in with the fingerprint from now on.
 */
class FingerPrintOfferDialog(private val listener: Listener) : DialogFragment() {

    interface Listener {
        fun onPositive()
        fun onNegative()
        fun onDismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept across a rotation, as the system can't rebuild it with its constructor argument.
        @Suppress("DEPRECATION")
        retainInstance = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.fingerprint_dialog_title)
            .setMessage(R.string.fingerprint_dialog_message)
            .setPositiveButton(R.string.fingerprint_dialog_button_enable) { _, _ -> listener.onPositive() }
            .setNegativeButton(R.string.fingerprint_dialog_button_not_now) { _, _ -> listener.onNegative() }
            .create()

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // A rotation takes the dialog down too and shows it again: that is no dismissal.
        if (activity?.isChangingConfigurations != true) listener.onDismiss()
    }
}
