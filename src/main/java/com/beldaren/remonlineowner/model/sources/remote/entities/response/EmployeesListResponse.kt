/*
 * Employee list under a data field; names, role and phones may each be null.
 */
package com.beldaren.remonlineowner.model.sources.remote.entities.response

data class EmployeesListResponse(val data: List<Employee>) {
    data class Employee(
        val id: Int,
        val firstName: String?,
        val lastName: String?,
        val role: String?,
        val phones: List<String>?
    )
}
