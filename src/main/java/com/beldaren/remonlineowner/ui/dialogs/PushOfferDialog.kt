package com.beldaren.remonlineowner.ui.dialogs

import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource

/**
 * Asks to confirm what a two-factor push asks for; [pushType] is one of the
 * ISettingsDataSource.PUSH_CONFIRM_* values.
 */
class PushOfferDialog(listener: Listener, private val pushType: Int) : OfferDialog(
    listener,
    R.string.push_dialog_title,
    R.string.dialog_button_yes,
    R.string.dialog_button_no
) {
    interface Listener : OfferDialog.Listener

    override val message
        get() = when (pushType) {
            ISettingsDataSource.PUSH_CONFIRM_ENABLE -> R.string.push_dialog_message_enable
            ISettingsDataSource.PUSH_CONFIRM_DISABLE -> R.string.push_dialog_message_disable
            else -> R.string.push_dialog_message_entrance
        }
}
