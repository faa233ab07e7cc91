package com.beldaren.remonlineowner.enums.adapter

/**
 * An enum constant that JSON knows by a code of its own rather than by its name.
 */
interface HasValue {
    val value: String
}
