package com.beldaren.remonlineowner.model.sources.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * An employee as the list shows it, kept for offline use. [phones] holds the numbers joined by
 * commas; [lastLogin] and [ip] describe the latest sign-in, null when there was none.
 */
@Entity(tableName = "employees")
data class EmployeeEntity(
    @PrimaryKey val id: Int,
    val firstName: String,
    val lastName: String,
    val role: String?,
    val phones: String,
    val lastLogin: Date?,
    val ip: String?
)
