/*
 * Gives the About screen the repository's push listener and the stored push-needed flag, using the
 * repository and settings source that PushViewModel holds.
 */
package com.beldaren.remonlineowner.ui.settings.about

import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource
import com.beldaren.remonlineowner.ui.PushViewModel

import javax.inject.Inject

class AboutViewModel @Inject constructor(
    repository: IRepository,
    settingsDataSource: ISettingsDataSource
) : PushViewModel(repository, settingsDataSource) {

    fun getPushListener() = repository.getPushListener()

    /**
     * This is read from settings on each call, not kept.
     */
    fun getPushNeeded() = settingsDataSource.getPushNeeded()
}
