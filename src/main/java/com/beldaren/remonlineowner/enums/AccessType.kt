package com.beldaren.remonlineowner.enums

import com.beldaren.remonlineowner.R

/**
 * Why the app can't be used: its title and text on the no-access screen.
 */
enum class AccessType(val title: Int?, val description: Int?) {
    NO_ACCESS_APP(R.string.label_no_access_app_title, null),
    NO_LICENSE(R.string.label_no_license_title, R.string.label_no_license_description)
}
