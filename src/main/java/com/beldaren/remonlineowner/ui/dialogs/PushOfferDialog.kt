package com.beldaren.remonlineowner.ui.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource

/**
 * Asks to confirm what a two-factor push asks for; [pushType] is one of the
 * ISettingsDataSource.PUSH_CONFIRM_* values.
 */
class PushOfferDialog(private val listener: Listener, private val pushType: Int) : DialogFragment() {

    interface Listener {
        fun onPositive()
        fun onNegative()
        fun onDismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept across a rotation, as the system can't rebuild it with its constructor arguments.
        @Suppress("DEPRECATION")
        retainInstance = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val message = when (pushType) {
            ISettingsDataSource.PUSH_CONFIRM_ENABLE -> R.string.push_dialog_message_enable
            ISettingsDataSource.PUSH_CONFIRM_DISABLE -> R.string.push_dialog_message_disable
            else -> R.string.push_dialog_message_entrance
        }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.push_dialog_title)
            .setMessage(message)
            .setPositiveButton(R.string.dialog_button_yes) { _, _ -> listener.onPositive() }
            .setNegativeButton(R.string.dialog_button_no) { _, _ -> listener.onNegative() }
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // A rotation takes the dialog down too and shows it again: that is no dismissal.
        if (activity?.isChangingConfigurations != true) listener.onDismiss()
    }
}
