/*
 * Room data access for two tables: detection_records, holding each session's samples whose mileage
 * is later rewritten, and mileage_library, the reference points that positions are matched
 * against. Matching ranks points by squared latitude/longitude difference in degrees and returns
 * at most two rows. In mileage_library, sessionId works as a flag: the global and bounded matches
 * keep only rows with 0, and setAnchorPoint sets it to 1. A point marked that way leaves those
 * matches but still appears in findNearestTwoPoints and the by-line queries. Both calibration
 * updates touch only records whose latitude is exactly 0.
 */
package com.example.myapplication

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DetectionDao {
    /**
     * Room's default abort strategy applies, so inserting an id that already exists throws; an id
     * of 0 lets Room generate one.
     */
    @Insert
    suspend fun insert(record: DetectionRecord)

    @Insert
    suspend fun insertAll(records: List<DetectionRecord>)

    @Insert
    suspend fun insertMileageRefs(refs: List<MileageReference>)

    /**
     * Removes every point of that line and direction whatever its sessionId, marked anchors
     * included.
     */
    @Query("DELETE FROM mileage_library WHERE lineName = :lineName AND lineDirection = :direction")
    suspend fun deletePointsByLine(lineName: String, direction: String)

    @Query("SELECT DISTINCT sessionId FROM detection_records ORDER BY sessionId DESC")
    fun getAllSessions(): Flow<List<Long>>

    // 根据当前里程值，找到最近的锚点设施
    @Query("SELECT infrastructure FROM mileage_library WHERE CAST(mileageValue AS REAL) = (SELECT MAX(CAST(mileageValue AS REAL)) FROM mileage_library WHERE CAST(mileageValue AS REAL) <= :mValue)")
    suspend fun getFeaturesNearMileage(mValue: Double): List<String>

    /**
     * Unlike the sessionId = 0 variants below, this includes marked points; the distance is in
     * squared degrees, not metres, and fewer than two rows come back when the direction has fewer
     * points.
     */
    @Query("""
    SELECT * FROM mileage_library 
    WHERE lineDirection = :direction
    ORDER BY ((latitude - :lat)*(latitude - :lat) + (longitude - :lng)*(longitude - :lng)) ASC 
    LIMIT 2
""")
    suspend fun findNearestTwoPoints(lat: Double, lng: Double, direction: String): List<MileageReference>

    @Query("DELETE FROM mileage_library")
    suspend fun clearMileageLibrary()

    /**
     * The cast sorts numerically even if mileageValue holds text, so 20 comes before 100.
     */
    @Query("SELECT * FROM mileage_library ORDER BY CAST(mileageValue AS REAL) ASC")
    suspend fun getAllMileageRefs(): List<MileageReference>

    @Query("SELECT * FROM detection_records WHERE sessionId = :sessionId ORDER BY timestamp DESC")
    suspend fun getRecordsBySession(sessionId: Long): List<DetectionRecord>

    @Query("SELECT * FROM detection_records WHERE sessionId = :sessionId ORDER BY timestamp ASC LIMIT 1")
    suspend fun getFirstRecord(sessionId: Long): DetectionRecord?

    // 全局匹配：过滤掉 sessionId > 0 的临时记录
    @Query("SELECT * FROM mileage_library WHERE sessionId = 0 ORDER BY ((latitude - :lat)*(latitude - :lat) + (longitude - :lng)*(longitude - :lng)) ASC LIMIT 2")
    suspend fun findNearestTwoPointsAll(lat: Double, lng: Double): List<MileageReference>

    // 范围匹配：过滤掉 sessionId > 0 的临时记录
    @Query("SELECT * FROM mileage_library WHERE sessionId = 0 AND lineDirection = :direction AND CAST(latitude AS REAL) BETWEEN (:lat - :range) AND (:lat + :range) AND CAST(longitude AS REAL) BETWEEN (:lng - :range) AND (:lng + :range) ORDER BY ((latitude - :lat)*(latitude - :lat) + (longitude - :lng)*(longitude - :lng)) ASC LIMIT 2")
    suspend fun findNearestTwoPointsBounded(lat: Double, lng: Double, direction: String, range: Double = 0.01): List<MileageReference>

    // 全局范围匹配：过滤掉 sessionId > 0 的临时记录
    @Query("SELECT * FROM mileage_library WHERE sessionId = 0 AND CAST(latitude AS REAL) BETWEEN (:lat - :range) AND (:lat + :range) AND CAST(longitude AS REAL) BETWEEN (:lng - :range) AND (:lng + :range) ORDER BY ((latitude - :lat)*(latitude - :lat) + (longitude - :lng)*(longitude - :lng)) ASC LIMIT 2")
    suspend fun findNearestTwoPointsAllBounded(lat: Double, lng: Double, range: Double = 0.01): List<MileageReference>

    /**
     * Changes only the numeric value; the mileage text stays as it was unless updateMileageText is
     * also called.
     */
    @Query("UPDATE detection_records SET mileageValue = :calibratedMileage WHERE id = :id")
    suspend fun updateCalibratedMileage(id: Long, calibratedMileage: Double)

    @Query("UPDATE detection_records SET mileage = :text WHERE id = :id")
    suspend fun updateMileageText(id: Long, text: String)

    @Query("SELECT * FROM mileage_library WHERE lineName = :lineName AND lineDirection = :direction ORDER BY CAST(mileageValue AS REAL) ASC")
    suspend fun getAnchorPoints(lineName: String, direction: String): List<MileageReference>

    /**
     * Interpolates linearly in time from startM at startTime to endM at endTime for the session's
     * records in the inclusive range, and marks them estimated. With startTime 1000, endTime 3000,
     * startM 500 and endM 700, a record at 2000 gets fraction 0.5 and mileageValue 600, and its
     * text becomes the prefix followed by 600 after rounding. endTime must differ from startTime,
     * since the fraction divides by their difference.
     */
    @Query("UPDATE detection_records SET isEstimated = 1, mileageValue = :startM + ((:endM - :startM) * (CAST(timestamp - :startTime AS REAL) / CAST(:endTime - :startTime AS REAL))), mileage = '估' || CAST(ROUND(:startM + ((:endM - :startM) * (CAST(timestamp - :startTime AS REAL) / CAST(:endTime - :startTime AS REAL)))) AS INTEGER) WHERE sessionId = :sid AND timestamp BETWEEN :startTime AND :endTime AND latitude = 0")
    suspend fun calibrateMileage(sid: Long, startTime: Long, endTime: Long, startM: Double, endM: Double)

    /**
     * Bounds are exclusive, unlike calibrateMileage. Each call appends the suffix and subtracts
     * again, so a record at 1200 with totalOffset 35 ends at 1165 after one call and 1130 after
     * two.
     */
    @Query("""
    UPDATE detection_records SET 
    mileage = mileage || '穿',
    mileageValue = mileageValue - :totalOffset,
    isEstimated = 1
    WHERE sessionId = :sessionId AND timestamp > :startTime AND timestamp < :endTime AND latitude = 0
""")
    suspend fun calibrateGpsLostRecords(sessionId: Long, startTime: Long, endTime: Long, totalOffset: Double)

    @Query("DELETE FROM mileage_library WHERE id = :id")
    suspend fun deletePointById(id: Long)

    @Query("DELETE FROM detection_records WHERE sessionId = :sessionId")
    suspend fun deleteSession(sessionId: Long)

    @Query("DELETE FROM detection_records WHERE sessionId IN (:sessionIds)")
    suspend fun deleteMultipleSessions(sessionIds: List<Long>)

    @Query("SELECT COUNT(*) FROM detection_records WHERE sessionId = :sessionId")
    suspend fun getRecordCount(sessionId: Long): Int

    /**
     * Treats two labels as normal; countAlerts takes the normal labels from the caller, and
     * hasAlerts excludes only the first of these two.
     */
    @Query("SELECT COUNT(*) FROM detection_records WHERE sessionId = :sessionId AND (alertLevel != '正常' AND alertLevel != '正常 (弱光)')")
    suspend fun getAlertCount(sessionId: Long): Int

    /**
     * Pages through the same newest-first order as getRecordsBySession: limit 50 with offset 100
     * returns the 101st to 150th newest records.
     */
    @Query("SELECT * FROM detection_records WHERE sessionId = :sessionId ORDER BY timestamp DESC LIMIT :limit OFFSET :offset")
    suspend fun getRecordsBySessionPaged(sessionId: Long, limit: Int, offset: Int): List<DetectionRecord>

    @Query("SELECT * FROM mileage_library WHERE id = :id LIMIT 1")
    suspend fun getPointById(id: Long): MileageReference?

    @Query("SELECT * FROM mileage_library WHERE lineName = :lineName AND lineDirection = :direction ORDER BY CAST(mileageValue AS REAL) ASC")
    suspend fun getPointsByLine(lineName: String, direction: String): List<MileageReference>

    @Query("SELECT DISTINCT lineName FROM mileage_library")
    suspend fun getAllLineNames(): List<String>

    /**
     * Setting sessionId to 1 drops the point from the three sessionId = 0 matching queries.
     */
    @Query("UPDATE mileage_library SET sessionId = 1 WHERE id = :id")
    suspend fun setAnchorPoint(id: Long)

    // 同时更新 calibratedMileage 和 mileageValue，确保渲染和优化逻辑使用真实里程
    @Query("UPDATE mileage_library SET sessionId = 1, calibratedMileage = :calibratedMileage, mileageValue = :calibratedMileage WHERE id = :id")
    suspend fun setAnchorPointWithMileage(id: Long, calibratedMileage: Double)

    /**
     * An unknown id updates no row and raises no error.
     */
    @Query("UPDATE mileage_library SET runCount = runCount + 1 WHERE id = :id")
    suspend fun incrementRunCount(id: Long)

    /**
     * maxMileage comes from cumulativeDistance, not mileageValue. Filtering to one line leaves at
     * most one group, so the result is null when that line and direction have no points.
     */
    @Query("SELECT lineName, COUNT(*) as pointCount, MAX(cumulativeDistance) as maxMileage FROM mileage_library WHERE lineName = :lineName AND lineDirection = :direction GROUP BY lineName ORDER BY maxMileage DESC LIMIT 1")
    suspend fun getLineStats(lineName: String, direction: String): LineStats?

    @Query("UPDATE mileage_library SET calibratedMileage = :calibratedMileage WHERE id = :id")
    suspend fun updateRefCalibratedMileage(id: Long, calibratedMileage: Double)

    @Query("UPDATE detection_records SET reviewStatus = :status, remark = :remark WHERE id = :id")
    suspend fun updateReviewStatus(id: Long, status: String, remark: String)

    /**
     * With an empty normalLabels, SQLite treats NOT IN () as true and counts every record of the
     * session.
     */
    @Query("SELECT COUNT(*) FROM detection_records WHERE sessionId = :sessionId AND alertLevel NOT IN (:normalLabels)")
    suspend fun countAlerts(sessionId: Long, normalLabels: List<String>): Int

    // 检查某批次是否有报警
    @Query("SELECT COUNT(*) FROM detection_records WHERE sessionId = :sessionId AND alertLevel != '正常'")
    suspend fun hasAlerts(sessionId: Long): Long
}
