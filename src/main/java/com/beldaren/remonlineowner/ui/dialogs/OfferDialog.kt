package com.beldaren.remonlineowner.ui.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * A yes/no question whose answer and dismissal go to [listener].
 */
abstract class OfferDialog(
    private val listener: Listener,
    private val title: Int,
    private val positive: Int,
    private val negative: Int
) : DialogFragment() {

    interface Listener {
        fun onPositive()
        fun onNegative()
        fun onDismiss()
    }

    /** The question's text resource. */
    protected abstract val message: Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept across a rotation, as the system can't rebuild it with its constructor arguments.
        @Suppress("DEPRECATION")
        retainInstance = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positive) { _, _ -> listener.onPositive() }
            .setNegativeButton(negative) { _, _ -> listener.onNegative() }
            .create()

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // A rotation takes the dialog down too and shows it again: that is no dismissal.
        if (activity?.isChangingConfigurations != true) listener.onDismiss()
    }
}
