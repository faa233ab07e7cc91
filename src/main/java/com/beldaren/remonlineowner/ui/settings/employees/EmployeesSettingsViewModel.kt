/*
 * Exposes the repository's push listener and the stored push-needed flag, both taken from the
 * dependencies that PushViewModel keeps.
 */
package com.beldaren.remonlineowner.ui.settings.employees

import androidx.lifecycle.LiveData

import com.beldaren.remonlineowner.model.repositories.IRepository
import com.beldaren.remonlineowner.model.sources.local.ISettingsDataSource
import com.beldaren.remonlineowner.ui.PushViewModel

import javax.inject.Inject

/**
 * The employees display settings live in SharedPreferences; this only serves the push dialog.
 */
class EmployeesSettingsViewModel @Inject constructor(
    repository: IRepository,
    settingsDataSource: ISettingsDataSource
) : PushViewModel(repository, settingsDataSource) {

    /**
     * Fetched once, when the view model is built.
     */
    val pushListener: LiveData<Boolean> = repository.getPushListener()

    /**
     * A getter, so each read sees the setting as it is at that moment.
     */
    val pushNeeded: Boolean
        get() = settingsDataSource.getPushNeeded()
}
