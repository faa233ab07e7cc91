// Stand-in for the Lokalise SDK's com.lokalise.sdk.Lokalise, which no registry serves. It only
// keeps the chosen locale for the app, as the JVM default locale.
package com.lokalise.sdk

import java.util.Locale

object Lokalise {

    fun setLocale(lang: String) {
        Locale.setDefault(Locale.forLanguageTag(lang))
    }
}
