package com.example.myapplication

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The DAO calibration updates act only on records with latitude 0. An id of 0 lets Room assign the
 * key on insert.
 */
@Entity(tableName = "detection_records")
data class DetectionRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: Long,          // 批次 ID，用于区分不同的检测开始与结束
    val timestamp: Long,          // 时间戳，用于生成回放图表的 X 轴
    val z: Float,                 // 垂直加速度
    val x: Float,                 // 水平加速度
    val latitude: Double,         // 纬度
    val longitude: Double,        // 经度
    val speed: Float,             // 速度
    val alertLevel: String,       // 报警等级
    val alertValue: Float = 0f,   // 存储实际触发预警的数值
    @ColumnInfo(name = "mileage") val mileageText: String = "",     // 原始里程数字符串
    val mileageValue: Double = 0.0, // 管养核心：用于回放轴查找设施
    val isEstimated: Boolean = false, // 管养核心：标记是否为穿线估算数据
    val features: String = "",   // 管养核心：识别到的设施 (如岔6, 绝缘锚段关)
    val lineName: String = "",     // 线路名称 (如 天津地铁8号线)
    val vehicleType: String = "",  // 车辆制式 (如 B型车, A1)
    val trainNumber: String = "",  // 当前车组号
    val lineDirection: String = "", // 记录检测时的上下行
    val reviewStatus: String = "",
    val remark: String = ""
)

// 线路统计数据类
data class LineStats(
    val lineName: String,
    val pointCount: Int,
    val maxMileage: Double
)
