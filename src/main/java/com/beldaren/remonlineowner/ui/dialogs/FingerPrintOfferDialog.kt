package com.beldaren.remonlineowner.ui.dialogs

import com.beldaren.remonlineowner.R

/**
 * Offers to sign in with the fingerprint from now on.
 */
class FingerPrintOfferDialog(listener: Listener) : OfferDialog(
    listener,
    R.string.fingerprint_dialog_title,
    R.string.fingerprint_dialog_button_enable,
    R.string.fingerprint_dialog_button_not_now
) {
    interface Listener : OfferDialog.Listener

    override val message = R.string.fingerprint_dialog_message
}
