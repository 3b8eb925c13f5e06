/*
 * Holds one immutable snapshot of the inspector's state: accelerometer readings and their
 * histories, GPS position and satellite count, line and mileage labels, recording and
 * route-mapping progress, licensing and consent flags, vehicle configs, alert thresholds, and
 * calibration and filter settings. The defaults describe an idle start: not recording, not
 * mapping, not authorized, no location permission, and 30 trial days left. Because it is a data
 * class, updates come from copy with named fields, and equality compares every field, lists and
 * maps included.
 */
package com.example.myapplication

/**
 * The default thresholds rise by level, and at each level H is below V, e.g. 0.06 < 0.08 at level
 * one. startCountdown defaults to -1, which keeps it apart from a countdown that has reached 0.
 */
data class InspectorState(
    val x: Float = 0f,
    val y: Float = 0f,
    val z: Float = 0f,
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val speed: Float = 0f,
    val lineName: String = "未识别线路",
    val currentMileage: String = "未知里程",
    val mileageValue: Double = 0.0, // 数值化里程
    val currentFeatures: String = "",
    val isRecording: Boolean = false,
    val isGpsLost: Boolean = false,
    val currentAlert: String = "正常",
    val zHistory: List<Float> = emptyList(),
    val xHistory: List<Float> = emptyList(),
    val isAuthorized: Boolean = false,
    val isPermanent: Boolean = false,
    val expiryTime: Long = 0,
    val isTrial: Boolean = false,
    val isAdmin: Boolean = false,
    val trialDaysRemaining: Int = 30,
    val deviceID: String = "",
    val isEnglish: Boolean = false,
    val vehicleConfigs: List<VehicleConfig> = emptyList(),
    val activeVehicleConfig: VehicleConfig? = null,
    val selectedVehicleIndex: Int = 0,
    val recordingFilter: Int = 1,
    val l1H: Float = 0.06f,
    val l1V: Float = 0.08f,
    val l2H: Float = 0.1f,
    val l2V: Float = 0.12f,
    val l3H: Float = 0.15f,
    val l3V: Float = 0.2f,

    // 任务采集参数
    val vehicleType: String = "未指定车型",
    val trainNumber: String = "未指定车次",
    val lineDirection: String = "下行",

    val currentSessionId: Long = 0,

    // 线路图采集数据
    val isMapping: Boolean = false,
    val mappingLineName: String = "",
    val mappingStartMileage: Double = 0.0,
    val mappingPoints: List<MappingPoint> = emptyList(),
    val lastMappingLat: Double = 0.0,
    val lastMappingLng: Double = 0.0,
    val mappingTotalDist: Double = 0.0,

    // 权限与隐私
    val hasLocationPermission: Boolean = false,
    val hasConsented: Boolean = false,

    // 卫星数量
    val satelliteCount: Int = 0,

    // 物理校准参数
    val offsetX: Float = 0f,
    val offsetZ: Float = 0f,
    val isCalibrating: Boolean = false,
    val calibrationStep: Int = 0,
    val calibrationData: Map<Int, Pair<Float, Float>> = emptyMap(),
    val scaleX: Float = 1.0f,
    val scaleZ: Float = 1.0f,

    // 噪声过滤系数
    val filterAlpha: Float = 0.3f,

    // 任务启动倒计时
    val startCountdown: Int = -1
)
