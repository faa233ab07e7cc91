/*
 * Version check answer: true when the server reports an available update.
 */
package com.beldaren.remonlineowner.model.sources.remote.entities.response

data class CheckVersionResponse(val isUpdateAvailable: Boolean)
