/*
 * Defines the Room database, which holds only the employee table and uses Converters for its
 * column types. Its DAO reads the table as LiveData sorted by name and replaces it wholesale.
 */
package com.beldaren.remonlineowner.model.sources.local

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.Transaction
import androidx.room.TypeConverters
import com.beldaren.remonlineowner.model.sources.local.entities.Converters
import com.beldaren.remonlineowner.model.sources.local.entities.EmployeeEntity

/**
 * The app's own database: what the lists keep for offline use.
 */
@Database(entities = [EmployeeEntity::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun employeesDao(): EmployeesDao
}

@Dao
abstract class EmployeesDao {

    /**
     * Sorted by last name, then first; the LiveData queries again after each change to the table.
     */
    @Query("SELECT * FROM employees ORDER BY lastName, firstName")
    abstract fun getAll(): LiveData<List<EmployeeEntity>>

    @Query("DELETE FROM employees")
    abstract fun deleteAll()

    @Insert
    abstract fun insertAll(employees: List<EmployeeEntity>)

    /**
     * Both steps run in one transaction, so an insert that throws rolls back the delete and leaves
     * the old rows.
     */
    @Transaction
    open fun replaceAll(employees: List<EmployeeEntity>) {
        deleteAll()
        insertAll(employees)
    }
}
