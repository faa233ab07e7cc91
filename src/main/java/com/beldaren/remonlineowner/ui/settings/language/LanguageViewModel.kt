/*
 * Serves the language screen with the stored language code, the push-needed flag and the
 * repository's push listener, all reached through what PushViewModel holds.
 */
package com.beldaren.remonlineowner.ui.settings.language

import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource
import com.beldaren.remonlineowner.ui.PushViewModel

import javax.inject.Inject

class LanguageViewModel @Inject constructor(
    repository: IRepository,
    settingsDataSource: ISettingsDataSource
) : PushViewModel(repository, settingsDataSource) {

    /** The stored language code. */
    val lang: String
        get() = settingsDataSource.getLang()

    /**
     * Read from settings on every access, like lang above.
     */
    val pushNeeded: Boolean
        get() = settingsDataSource.getPushNeeded()

    fun getPushListener() = repository.getPushListener()
}
