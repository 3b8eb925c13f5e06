/*
 * Builds one Room database for both entities per process with double-checked locking, using the
 * application context so a passed-in Activity is not held.
 */
package com.example.myapplication

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Raising version without a migration drops and recreates all tables, erasing records and mileage
 * points.
 */
@Database(entities = [DetectionRecord::class, MileageReference::class], version = 12, exportSchema = false)
abstract class InspectorDatabase : RoomDatabase() {
    abstract fun detectionDao(): DetectionDao

    companion object {
        @Volatile private var INSTANCE: InspectorDatabase? = null

        fun getDatabase(context: Context): InspectorDatabase {
            return INSTANCE ?: synchronized(this) {
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    InspectorDatabase::class.java,
                    "inspector_database"
                )
                    .fallbackToDestructiveMigration() // 结构变更时重建数据库
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
