package com.example.myapplication

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A point of the coordinate library: a GPS position with its line mileage (km). Points with
 * sessionId 0 take part in the nearest-point search; anchors carry a calibrated mileage.
 */
@Entity(tableName = "mileage_library")
data class MileageReference(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val lineName: String,
    val lineDirection: String = "下行",
    val latitude: Double,
    val longitude: Double,
    val mileageValue: Double,
    val mileageText: String,
    @ColumnInfo(name = "infrastructure") val features: String = "",
    val address: String = "",
    val mileageValue2: Double? = null,
    val isProtected: Boolean = false,
    val isAnchor: Boolean = false,
    val timestamp: Long = System.currentTimeMillis(),
    val calibratedMileage: Double? = null,
    val isCalibrated: Boolean = false,
    val calibratedMileageValue: Double? = null,
    val sessionId: Long = 0,
    val runCount: Int = 0,
    val cumulativeDistance: Double = 0.0
)
