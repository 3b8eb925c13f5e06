/*
 * Drives the screen state of a rail ride-quality inspector: it turns accelerometer and gravity
 * readings into filtered lateral and vertical values with alert levels, and publishes them with
 * settings in one InspectorState flow. When an InspectorService is bound, the service's state is
 * merged into the same flow, and detection and mapping sessions are started and stopped by sending
 * it intents. Settings, the trial clock and licence flags live in the "rail_settings" preferences;
 * sessions and a mileage reference library live in the database reached through detectionDao.
 * Anchor points recalibrate the mileage of a whole line, and records and the library are exported
 * or imported as CSV files shared through FileProvider. init must run first, because until then
 * the sensor manager, location client and database are null and every call on them silently does
 * nothing.
 */
package com.example.myapplication

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.io.File
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.util.Calendar
import java.util.Locale
import java.util.Random
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements SensorEventListener itself, so one registration of this for both sensor types sends
 * every reading to onSensorChanged.
 */
class InspectorViewModel : ViewModel(), SensorEventListener {

    /**
     * Every writer replaces the whole value with a copy, so each update is based on the snapshot
     * it read. Both onSensorChanged and syncServiceState write x, z, currentAlert and the
     * histories, so whichever runs last wins.
     */
    internal val _state = MutableStateFlow(InspectorState())
    val state: StateFlow<InspectorState> = _state.asStateFlow()
    // 绑定的 Service 弱引用
    private var boundServiceRef: WeakReference<InspectorService>? = null

    // 同步 Service 状态到 ViewModel
    fun syncServiceState(serviceState: InspectorState) {
        // Copies only the fields the service produces (motion, position, mileage, recording and
        // mapping progress). Thresholds, calibration, licence, language and device ID stay as the
        // view model holds them.
        _state.value = _state.value.copy(
            x = serviceState.x,
            y = serviceState.y,
            z = serviceState.z,
            latitude = serviceState.latitude,
            longitude = serviceState.longitude,
            speed = serviceState.speed,
            lineName = serviceState.lineName,
            currentMileage = serviceState.currentMileage,
            mileageValue = serviceState.mileageValue,
            currentFeatures = serviceState.currentFeatures,
            isRecording = serviceState.isRecording,
            currentAlert = serviceState.currentAlert,
            zHistory = serviceState.zHistory,
            xHistory = serviceState.xHistory,

            vehicleType = serviceState.vehicleType,
            trainNumber = serviceState.trainNumber,
            lineDirection = serviceState.lineDirection,
            currentSessionId = serviceState.currentSessionId,
            isMapping = serviceState.isMapping,
            mappingLineName = serviceState.mappingLineName,
            mappingStartMileage = serviceState.mappingStartMileage,
            mappingPoints = serviceState.mappingPoints,
            lastMappingLat = serviceState.lastMappingLat,
            lastMappingLng = serviceState.lastMappingLng,
            mappingTotalDist = serviceState.mappingTotalDist,
            satelliteCount = serviceState.satelliteCount
        )
    }

    // 收集 Service 的状态变化并合并到 UI 状态
    private var serviceJob: Job? = null
    /**
     * Keeps only a weak reference, so holding the view model does not keep the service alive; any
     * later access through boundServiceRef must handle the service being gone.
     */
    fun observeService(service: InspectorService) {
        boundServiceRef = WeakReference(service)

        // Cancels the previous collector, so at most one service feeds syncServiceState even if
        // observeService is called again after a rebind.
        serviceJob?.cancel()
        serviceJob = viewModelScope.launch {
            service.serviceState.collect { syncServiceState(it) }
        }
    }
    
    /**
     * Sample count at which the flat (step 0) calibration finishes on its own inside
     * onSensorChanged.
     */
    private val maxCalibrationSamples = 100
    /**
     * Each pair holds the raw x and z accelerometer values divided by 9.81, so the values are in
     * units of g. The list is cleared at every calibration start, step change and cancel.
     */
    private var calibrationSamples = mutableListOf<Pair<Float, Float>>()
    
    internal var lastQueryLat = 0.0
    internal var lastQueryLng = 0.0
    internal val queryThresholdMeters = 50.0
    internal var cachedNearestPoints = listOf<MileageReference>()
    
    // 数据库 & 传感器/定位客户端
    internal var database: InspectorDatabase? = null
    private var sensorManager: SensorManager? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null

    /**
     * Runs only once: a non-null sensorManager means setup already happened, so later calls, such
     * as the one from grantConsent, return at once.
     */
    @SuppressLint("MissingPermission")
    fun init(context: Context) {
        if (sensorManager != null) return

        // Application context is used for the long-lived clients so the view model does not hold
        // an activity.
        sensorManager = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context.applicationContext)
        database = InspectorDatabase.getDatabase(context.applicationContext)

        // 生成设备 ID
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // Device ID is the first 12 hex characters of SHA-256(model + ANDROID_ID), uppercased and
        // prefixed "RI-", giving a 15-character ID. A missing ANDROID_ID hashes the model alone.
        val hash = (Build.MODEL + androidId).toByteArray().let {
            MessageDigest.getInstance("SHA-256").digest(it).joinToString("") { b -> "%02x".format(b) }
        }.take(12).uppercase()
        val deviceSuffix = "RI-$hash"

        // The ID must be in state before loadSettings, which reads it for the trial device check
        // and the external marker file name.
        _state.value = _state.value.copy(deviceID = deviceSuffix)

        // Order matters: loadSettings sets hasConsented, which checkPermissions reads to decide
        // whether to start location updates.
        loadSettings(context)
        loadHistory()
        checkPermissions(context)
    }

    /**
     * Restores thresholds, language, vehicles and licence flags, and works out the trial: it
     * detects a clock set back by comparing with the last run time and the largest time ever seen,
     * and chooses the trial start from the saved device hash and the external marker files.
     */
    private fun loadSettings(context: Context) {
        val prefs = context.getSharedPreferences("rail_settings", Context.MODE_PRIVATE)
        
        // 检测系统时间回拨
        val lastSavedTime = prefs.getLong("last_run_time", 0L)
        val currentTime = System.currentTimeMillis()
        var isTimeRolledBack = false
        // A rollback means the clock is more than 60000 ms (one minute) earlier than the previous
        // start; small drifts are tolerated.
        if (lastSavedTime > 0 && currentTime < lastSavedTime - 60000) {
            isTimeRolledBack = true
        }

        // 记录见过的最大时间，用于检测时间回拨
        val maxSeenTime = prefs.getLong("max_seen_time", 0L)
        // 如果当前时间比 max_seen_time 小超过 60 秒，说明时间被回调过
        if (maxSeenTime > 0 && currentTime < maxSeenTime - 60000) {
            isTimeRolledBack = true
        }
        // 记录更新后的最大时间
        if (currentTime > maxSeenTime) {
            // max_seen_time only grows, so a clock set back and later restored cannot lower it.
            prefs.edit { putLong("max_seen_time", currentTime) }
        }

        // 时间被回拨时以 max_seen_time 作为试用期判定基准
        val effectiveTime = if (isTimeRolledBack) maxSeenTime + 1000 else currentTime
        // last_run_time always stores the real clock, while the trial math below uses
        // effectiveTime, which after a rollback is max_seen_time plus 1000 ms instead of the
        // earlier clock value.
        prefs.edit { putLong("last_run_time", currentTime) }

        // 试用期强绑定逻辑：若 DeviceID 改变（重装），检查外部是否曾使用过试用期
        val currentDeviceHash = _state.value.deviceID.take(8)
        val savedDeviceHash = prefs.getString("device_hash", "")
        
        var startTime: Long
        // The comparison uses the first 8 characters of the device ID ("RI-" plus 5 hex digits). A
        // mismatch, including the empty default on a first install, rewrites install_time and
        // device_hash; a match reuses the stored install_time.
        if (savedDeviceHash != currentDeviceHash) {
            // 新安装或重装，查外部存储的残存痕迹
            val externalTrialUsed = checkExternalTrialUsed(context, _state.value.deviceID)
            if (externalTrialUsed) {
                // 外部有试用痕迹，则修改 install_time 为 40 天前
                val fortyDaysAgo = effectiveTime - 40L * 24 * 3600 * 1000
                // Starting 40 days back makes daysPassed 40, so trialDaysRemaining = max(0, 30 -
                // 40) = 0 and the trial is over at once.
                startTime = fortyDaysAgo
                prefs.edit { 
                    putLong("install_time", startTime)
                    putString("device_hash", currentDeviceHash)
                }
            } else {
                // 没有外部试用痕迹，从当前时间开始试用
                startTime = effectiveTime
                prefs.edit { 
                    putLong("install_time", startTime)
                    putString("device_hash", currentDeviceHash)
                }
            }
        } else {
            // 正常打开，读取保存的 startTime
            startTime = prefs.getLong("install_time", effectiveTime)
        }

        // Whole days by integer division. For example, 29.9 days elapsed gives 29 and 1 day left;
        // 30 days gives 0 left.
        val daysPassed = ((effectiveTime - startTime) / (24 * 3600 * 1000)).toInt()
        val trialDaysRemaining = maxOf(0, 30 - daysPassed)
        
        // Runs on every start once the trial has run out, rewriting the marker file each time.
        if (trialDaysRemaining == 0) {
            // 试用期满写外部痕迹，防重装
            markExternalTrialUsed(context, _state.value.deviceID)
        }

        // After a rollback only a permanent licence counts. Otherwise the app is authorized when
        // it is permanent, or when is_auth is set and expiry_time is still later than the real
        // clock.
        val isAuthorized = if (isTimeRolledBack && !prefs.getBoolean("is_perm", false)) {
            false
        } else {
            prefs.getBoolean("is_perm", false) || (prefs.getBoolean("is_auth", false) && prefs.getLong("expiry_time", 0L) > currentTime)
        }
        // A stored choice wins; otherwise the interface is English unless the system language
        // starts with "zh".
        val isEnglish = if (prefs.contains("is_en")) prefs.getBoolean("is_en", false) 
                       else !Locale.getDefault().language.startsWith("zh")


            // Each vehicle is "name,l1H,l1V,l2H,l2V,l3H,l3V" and vehicles are joined by ';', the
            // same format updateSettings writes, so a name must not contain ',' or ';'.
            val vehiclesDefault = "默认车型,0.06,0.08,0.10,0.12,0.15,0.20"
            val listStr = prefs.getString("vehicle_list", vehiclesDefault) ?: ""
        // Empty entries from a trailing ';' are dropped. An entry with fewer than 7 fields or a
        // non-numeric threshold throws here.
        val vehicles = listStr.split(";").filter { it.isNotEmpty() }.map {
            val parts = it.split(",")
            VehicleConfig(parts[0], parts[1].toFloat(), parts[2].toFloat(), parts[3].toFloat(), parts[4].toFloat(), parts[5].toFloat(), parts[6].toFloat())
        }

        // activeVehicleConfig is null when no stored vehicle has the saved name. isTrial is true
        // only while the app is unauthorized and days remain.
        _state.value = _state.value.copy(
            l1H = prefs.getFloat("l1H", 0.06f),
            l1V = prefs.getFloat("l1V", 0.08f),
            l2H = prefs.getFloat("l2H", 0.10f),
            l2V = prefs.getFloat("l2V", 0.12f),
            l3H = prefs.getFloat("l3H", 0.15f),
            l3V = prefs.getFloat("l3V", 0.20f),
            recordingFilter = prefs.getInt("filter", 0),
            filterAlpha = prefs.getFloat("filter_alpha", 0.30f),
            isAuthorized = isAuthorized,
            isPermanent = prefs.getBoolean("is_perm", false),
            expiryTime = prefs.getLong("expiry_time", 0L),
            isTrial = !isAuthorized && trialDaysRemaining > 0,
            isAdmin = prefs.getBoolean("is_admin", false),
            isEnglish = isEnglish,
            vehicleConfigs = vehicles,
            activeVehicleConfig = vehicles.find { it.name == prefs.getString("active_vehicle", null) },
            hasConsented = prefs.getBoolean("has_consented", false),
            trialDaysRemaining = trialDaysRemaining
        )
    }

    /**
     * Stores consent before init, so loadSettings inside init sees it. If init already ran,
     * hasConsented is set directly above, and startListening is called here because startListening
     * does nothing without consent.
     */
    fun grantConsent(context: Context) {
        val prefs = context.getSharedPreferences("rail_settings", Context.MODE_PRIVATE)
        prefs.edit { putBoolean("has_consented", true) }
        _state.value = _state.value.copy(hasConsented = true)
        init(context)
        startListening() // 此时手动调用以启动传感器
    }

    /**
     * Persists only the thresholds, filter, licence, language and vehicle fields, but replaces the
     * whole in-memory state with newState, so callers must pass a copy of the current state.
     */
    fun updateSettings(context: Context, newState: InspectorState) {
        val prefs = context.getSharedPreferences("rail_settings", Context.MODE_PRIVATE)
        prefs.edit {
            putFloat("l1H", newState.l1H)
            putFloat("l1V", newState.l1V)
            putFloat("l2H", newState.l2H)
            putFloat("l2V", newState.l2V)
            putFloat("l3H", newState.l3H)
            putFloat("l3V", newState.l3V)
            putInt("filter", newState.recordingFilter)
            putBoolean("is_auth", newState.isAuthorized)
            putBoolean("is_perm", newState.isPermanent)
            putLong("expiry_time", newState.expiryTime)
            putBoolean("is_admin", newState.isAdmin)
            putBoolean("is_en", newState.isEnglish)
            putFloat("filter_alpha", newState.filterAlpha)
            putString("vehicle_list", newState.vehicleConfigs.joinToString(";") { 
                "${it.name},${it.l1H},${it.l1V},${it.l2H},${it.l2V},${it.l3H},${it.l3V}" 
            })
        }
        _state.value = newState
    }

    /**
     * Tries three code forms in order: the fixed admin code, a "PRM-" code, then a "Y<year>-"
     * code. The first one that matches is saved through updateSettings and returns true; otherwise
     * nothing changes and the result is false.
     */
    fun attemptAuthorize(context: Context, code: String): Boolean {
        // 内部超级管理员密钥
        if (code == "YOUR_ADMIN_CODE") {
            val next = _state.value.copy(isAuthorized = true, isPermanent = true, isAdmin = true)
            updateSettings(context, next)
            return true
        }

        val secret = "YOUR_SIGNING_SECRET"
        val deviceId = _state.value.deviceID
        val pkgName = context.packageName
        
        // 永久码校验
        if (code.startsWith("PRM-")) {
            // The part after the prefix must equal the 8-character signature for "PERMANENT",
            // which is bound to this device ID and package name.
            val suffix = code.removePrefix("PRM-")
            val hash = attemptAuthorizeSignature(secret, deviceId, pkgName, "PERMANENT")
            if (suffix == hash) {
                val next = _state.value.copy(isAuthorized = true, isPermanent = true)
                updateSettings(context, next)
                return true
            }
        }

        // 年度码校验 (Y2025-...)
        val regex = "^Y(202[5-9])-(.*)$".toRegex()
        // Only years 2025 to 2029 match. The signature type is "YEARLY-<year>", so a code for one
        // year does not validate for another.
        val match = regex.matchEntire(code)
        if (match != null) {
            val year = match.groupValues[1]
            val suffix = match.groupValues[2]
            val hash = attemptAuthorizeSignature(secret, deviceId, pkgName, "YEARLY-$year")
            if (suffix == hash) {
                // Expiry is 23:59:59 on 31 December of that year in the device's default time
                // zone.
                val calendar = Calendar.getInstance().apply {
                    set(year.toInt(), Calendar.DECEMBER, 31, 23, 59, 59)
                }
                val expiry = calendar.timeInMillis
                // A valid code whose year has already ended is rejected, and the method falls
                // through to false.
                if (expiry > System.currentTimeMillis()) {
                    val next = _state.value.copy(
                        isAuthorized = true,
                        isPermanent = false,
                        expiryTime = expiry
                    )
                    updateSettings(context, next)
                    return true
                }
            }
        }

        return false
    }

    /**
     * Hashes type + secret + deviceId + package with SHA-256 and keeps the first 8 hex characters,
     * uppercased. It must produce exactly what generateCodeSignature produces for codes to verify.
     */
    private fun attemptAuthorizeSignature(secret: String, deviceId: String, pkg: String, type: String): String {
        val raw = type + secret + deviceId + pkg
        val md = MessageDigest.getInstance("SHA-256")
        return md.digest(raw.toByteArray()).joinToString("") { "%02x".format(it) }.take(8).uppercase()
    }

    /**
     * 生成授权激活码：永久码 (PRM-{HASH}) 或年度码 (Y{YEAR}-{HASH})
     */
    fun generateCode(deviceID: String, type: String, year: Int? = null): String {
        // The package name is fixed here, while attemptAuthorize uses context.packageName, so
        // generated codes verify only in an app with this exact package name.
        val secret = "YOUR_SIGNING_SECRET"
        val pkg = "com.example.myapplication"
        
        // "PERM" gives "PRM-XXXXXXXX"; any type starting with "YEAR" together with a year gives
        // "Y<year>-XXXXXXXX"; everything else gives "INVALID".
        return if (type == "PERM") {
            "PRM-" + generateCodeSignature(secret, deviceID, pkg, "PERMANENT")
        } else if (type.startsWith("YEAR") && year != null) {
            val hash = generateCodeSignature(secret, deviceID, pkg, "YEARLY-$year")
            "Y$year-$hash"
        } else {
            "INVALID"
        }
    }

    /**
     * Same recipe as attemptAuthorizeSignature, kept separate but identical byte for byte.
     */
    private fun generateCodeSignature(secret: String, deviceId: String, pkg: String, type: String): String {
        val raw = type + secret + deviceId + pkg
        val md = MessageDigest.getInstance("SHA-256")
        return md.digest(raw.toByteArray()).joinToString("") { "%02x".format(it) }.take(8).uppercase()
    }

    /**
     * Looks for a marker in the public Downloads folder, then in the app's external files folder.
     * Any exception, such as a refused storage permission, counts as no marker.
     */
    private fun checkExternalTrialUsed(context: Context, deviceID: String): Boolean {
        // 检查公共下载目录与应用外部目录中的试用标记文件
        try {
            // The name uses abs(deviceID.hashCode()), so a reinstall that gets the same device ID
            // looks for the same file.
            val baseFile = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".rail_inspector_${abs(deviceID.hashCode())}")
            if (baseFile.exists()) return true

            // 备用尝试系统的私有外部目录
            context.getExternalFilesDir(null)?.let { dir ->
                val fallback = File(dir, ".trial_used_${abs(deviceID.hashCode())}")
                if (fallback.exists()) return true
            }
        } catch (e: Exception) {}
        return false
    }

    /**
     * Writes only the app-external-folder marker; the Downloads marker checked above is never
     * written here. Failures are ignored.
     */
    private fun markExternalTrialUsed(context: Context, deviceID: String) {
        try {
            context.getExternalFilesDir(null)?.let { dir ->
                val fallback = File(dir, ".trial_used_${abs(deviceID.hashCode())}")
                fallback.writeText("trial_used_${System.currentTimeMillis()}")
            }
        } catch (e: Exception) {}
    }

    /**
     * Stores whether fine location is granted. Location updates start only when consent was also
     * given, so this runs again after consent or a permission grant.
     */
    fun checkPermissions(context: Context) {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        _state.value = _state.value.copy(hasLocationPermission = granted)
        
        // 如果已经有权限且已经同意协议，直接启动定位更新
        if (granted && _state.value.hasConsented) {
            startLocationUpdates()
        }
    }

    private var historyJob: Job? = null
    /**
     * Cancels the earlier collector so repeated calls keep a single subscription. The DAO flow
     * then pushes every change to the session list into historySessions.
     */
    fun loadHistory() {
        historyJob?.cancel()
        historyJob = viewModelScope.launch {
            database?.detectionDao()?.getAllSessions()?.collect {
                _historySessions.value = it
            }
        }
    }

    /**
     * Registers both sensors. Gravity readings only refresh gravityValues; accelerometer readings
     * produce the published values. Registering again while already registered is expected to have
     * no extra effect.
     */
    fun startListening() {
        if (!_state.value.hasConsented) return
        sensorManager?.registerListener(this, sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME)
        sensorManager?.registerListener(this, sensorManager?.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_GAME)
    }

    /**
     * Sets scale to 1 and offset to 0 so samples are uncalibrated. stepped starts the guided
     * sequence at step 1; otherwise step 0 runs the automatic flat calibration.
     */
    fun runCalibration(stepped: Boolean = false) {
        _state.value = _state.value.copy(isCalibrating = true, calibrationStep = if (stepped) 1 else 0, scaleX = 1f, scaleZ = 1f, offsetX = 0f, offsetZ = 0f)
        calibrationSamples.clear()
        // After this only the accelerometer reports, so gravityValues stays frozen until
        // startListening registers gravity again.
        sensorManager?.unregisterListener(this) // 停止普通监听以进行密集采样
        sensorManager?.registerListener(this, sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME)
    }

    /**
     * Scale and offsets stay at the identity values set by runCalibration, so cancelling drops the
     * earlier calibration as well.
     */
    fun cancelCalibration() {
        _state.value = _state.value.copy(isCalibrating = false, calibrationStep = 0, calibrationData = emptyMap())
        calibrationSamples.clear()
        sensorManager?.unregisterListener(this)
        startListening()
    }

    /**
     * Averages the samples taken for the current step (0 if none arrived) and stores them under
     * that step number. Steps advance up to 9; finishing step 9 computes the result.
     */
    fun nextCalibrationStep() {
        val current = _state.value
        val avgX = if (calibrationSamples.isNotEmpty()) calibrationSamples.map { it.first }.average().toFloat() else 0f
        val avgZ = if (calibrationSamples.isNotEmpty()) calibrationSamples.map { it.second }.average().toFloat() else 0f
        
        val newData = current.calibrationData.toMutableMap()
        newData[current.calibrationStep] = Pair(avgX, avgZ)

        // Steps 1 to 8 just advance. Only steps 1 to 4 are read for the result; the later steps
        // are stored but not used.
        if (current.calibrationStep < 9) {
            _state.value = current.copy(calibrationStep = current.calibrationStep + 1, calibrationData = newData, isCalibrating = true)
            calibrationSamples.clear()
        } else {
            // 步骤9完成，计算校准参数
            
            val xPositive = newData[1]?.first ?: 1f
            val xNegative = newData[2]?.first ?: -1f
            val zPositive = newData[3]?.second ?: 1f
            val zNegative = newData[4]?.second ?: -1f

            // Two-point fit: the offset is the midpoint and the scale maps the span to 2 g. For
            // example, +1.02 and -0.98 give offset 0.02 and scale 2/2.00 = 1.0. Spans of 0.1 g or
            // less leave the scale at 1.
            val sx = if (abs(xPositive - xNegative) > 0.1f) 2f / (xPositive - xNegative) else 1f
            val ox = (xPositive + xNegative) / 2f
            val sz = if (abs(zPositive - zNegative) > 0.1f) 2f / (zPositive - zNegative) else 1f
            val oz = (zPositive + zNegative) / 2f

            _state.value = current.copy(
                isCalibrating = false,
                calibrationStep = 0,
                calibrationData = emptyMap(),
                scaleX = sx,
                scaleZ = sz,
                offsetX = ox,
                offsetZ = oz
            )
            startListening() // runCalibration left only the accelerometer registered
        }
    }

    // --- 里程数据录入 Actions ---
    fun startMapping(context: Context, line: String, startM: Double, direction: String) {
        // 发送 Intent 通知 Service 开始采集
        val intent = Intent(context, InspectorService::class.java).apply {
            // The service receives the line, start mileage and direction as extras under these
            // keys; mapping progress comes back through the service state.
            action = "START_MAPPING"
            putExtra("LINE_NAME", line)
            putExtra("START_MILEAGE", startM)
            putExtra("LINE_DIRECTION", direction)
        }

        // From Android O a background start must use startForegroundService, and the service then
        // has to call startForeground quickly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    /**
     * Takes the points the service collected and the view model's own list, merges them, hands
     * them to the suspend overload of finishMapping with the end mileage and a state snapshot, and
     * tells the service to stop mapping.
     */
    fun finishMapping(context: Context, endM: Double) {
        val s = _state.value

        // 从 Service 取出已采集的数据点
        val servicePoints = boundServiceRef?.get()?.let { service ->
            val (_, _, currentPoints) = service.mappingData
            // Only the third component of the service's mappingData is used. If the service is
            // gone, the list is empty.
            currentPoints.map { MappingPoint(it.lat, it.lng, it.distFromStart, it.features, true, it.timestamp, it.isAnchor) }
        } ?: emptyList()

        // Points with identical lat, lng and distFromStart collapse into one: non-empty features
        // are de-duplicated and joined with ';', and the point is an anchor if any copy was. The
        // result is ordered by distance from the start.
        val mergedPoints = (servicePoints + s.mappingPoints)
            .groupBy { "${it.lat},${it.lng},${it.distFromStart}" } 
            .map { entry ->
                val rep = entry.value.first()
                val allFeatures = entry.value.map { it.features }.filter { it.isNotEmpty() }.distinct().joinToString(";")
                val isAnchor = entry.value.any { it.isAnchor }
                rep.copy(features = allFeatures, isAnchor = isAnchor)
            }
            .sortedBy { it.distFromStart }

        // With no points, mapping is switched off locally and the service is stopped without
        // saving anything.
        if (mergedPoints.isEmpty()) {
            // 没记点就结束，停止采集服务
            _state.value = s.copy(isMapping = false)
            val intent = Intent(context, InspectorService::class.java).apply { action = "STOP_MAPPING" }
            context.startService(intent)
            return
        }

        // The launch returns immediately, so STOP_MAPPING below is sent without waiting for the
        // save to finish.
        viewModelScope.launch {
            // 拟合与实时标定（如果是锚点，重新计算整线）
            finishMapping(mergedPoints, endM, s)
        }

        val intent = Intent(context, InspectorService::class.java).apply { action = "STOP_MAPPING" }
        context.startService(intent)
    }

    /**
     * Each override falls back to the current state value, read once before the coroutine starts.
     */
    fun insertQuickPoint(features: String, manualMileage: Double? = null, lineNameOverride: String? = null, manualLat: Double? = null, manualLng: Double? = null, directionOverride: String? = null) {
        val s = _state.value
        val lineName = lineNameOverride ?: s.lineName
        val dir = directionOverride ?: s.lineDirection
        val lat = manualLat ?: s.latitude
        val lng = manualLng ?: s.longitude

        viewModelScope.launch {
            // 有手动里程时作为锚点写入，否则使用当前里程
            val mileage = manualMileage ?: s.mileageValue
            
            // A point with a manual mileage becomes an anchor; otherwise the current mileage is
            // stored as an ordinary reference. The mileage text comes from formatMileage.
            val newPoint = MileageReference(
                mileageText = formatMileage(mileage), mileageValue = mileage,
                latitude = lat, longitude = lng, address = lineName,
                lineName = lineName, mileageValue2 = null, features = features, isProtected = false,
                lineDirection = dir,
                isAnchor = manualMileage != null, // 只要有手动里程，就固定为真实锚点
                timestamp = System.currentTimeMillis()
            )
            // The insert runs first so the new point is included; calibrateLine and loadAnchors
            // each launch their own coroutine and return at once.
            database?.detectionDao()?.insertMileageRefs(listOf(newPoint))
            calibrateLine(lineName, dir)
            loadAnchors(lineName, dir)
        }
    }

    /**
     * Out-of-range indexes are ignored. The edited list is pushed back to the service so both hold
     * the same points.
     */
    fun removeMappingPoint(index: Int) {
        val s = _state.value
        if (index >= 0 && index < s.mappingPoints.size) {
            val newPoints = s.mappingPoints.toMutableList()
            newPoints.removeAt(index)
            
            // 重新累计后续点的距离，用于 UI 即时反馈
            var currentDist = 0.0
            // The first point keeps its stored distance, and each later point gets the running sum
            // of haversine distances between neighbours. For example, a first point at 0 m and
            // neighbours 40 m and 60 m apart give 0, 40 and 100.
            val recalculated = newPoints.mapIndexed { i, mp ->
                if (i == 0) {
                    currentDist = mp.distFromStart
                    mp
                } else {
                    val prevMp = newPoints[i-1]
                    val d = calculateDistance(prevMp.lat, prevMp.lng, mp.lat, mp.lng)
                    currentDist += d
                    mp.copy(distFromStart = currentDist)
                }
            }
            _state.value = s.copy(mappingPoints = recalculated)
            boundServiceRef?.get()?.editMappingPoints(_state.value.mappingPoints)
        }
    }

    /**
     * Flips only the valid flag; distances are unchanged and the service gets the new list.
     */
    fun toggleMappingPointValid(index: Int) {
        val s = _state.value
        if (index >= 0 && index < s.mappingPoints.size) {
            val newPoints = s.mappingPoints.toMutableList()
            val current = newPoints[index]
            newPoints[index] = current.copy(isValid = !current.isValid)
            _state.value = s.copy(mappingPoints = newPoints)
            boundServiceRef?.get()?.editMappingPoints(_state.value.mappingPoints)
        }
    }

    /**
     * 自动清理跳变点（基于与前后有效点的物理距离判定）
     * @param thresholdMeters 阈值，超过此距离（米）的点被视为漂移跳变点
     * @return 被标记为无效的点数
     */
    fun autoCleanupAnomalyPoints(thresholdMeters: Double = 100.0): Int {
        // With fewer than 3 points nothing can have two neighbours, so 0 is returned and nothing
        // changes.
        val s = _state.value
        val points = s.mappingPoints
        if (points.size < 3) return 0
        
        var cleanedCount = 0
        val newPoints = points.mapIndexed { i, mp ->
            if (!mp.isValid) return@mapIndexed mp
            // Neighbours are looked up in the original list, so a point flagged in this pass still
            // serves as a valid neighbour for the points after it.
            val prevValidIdx = (i - 1 downTo 0).firstOrNull { points[it].isValid }
            val nextValidIdx = (i + 1 until points.size).firstOrNull { points[it].isValid }
            if (prevValidIdx == null || nextValidIdx == null) return@mapIndexed mp
            
            val prev = points[prevValidIdx]
            val next = points[nextValidIdx]
            // 计算物理距离 (Haversine)
            val dPrev = calculateDistance(prev.lat, prev.lng, mp.lat, mp.lng)
            val dNext = calculateDistance(mp.lat, mp.lng, next.lat, next.lng)
            val dPrevNext = calculateDistance(prev.lat, prev.lng, next.lat, next.lng)
            
            // 跳变检测：当前点与前后点的距离之和明显大于前后点距离时（说明它脱离直线偏向两侧跳了）
            val isAnomaly = dPrev > thresholdMeters && dNext > thresholdMeters && 
                (dPrev + dNext > dPrevNext * 3) 
            
            // Example with the 100 m default: neighbours 200 m apart and a point 500 m from each
            // gives 500 > 100 on both sides and 1000 > 3 × 200, so the point is marked invalid.
            if (isAnomaly) {
                cleanedCount++
                mp.copy(isValid = false)
            } else mp
        }
        _state.value = s.copy(mappingPoints = newPoints)
        boundServiceRef?.get()?.editMappingPoints(_state.value.mappingPoints)
        return cleanedCount
    }

    /** 清除所有已标记为无效的点 */
    fun clearAllInvalidPoints(): Int {
        // The count is taken before filtering, so the return value is the number of points
        // removed.
        val s = _state.value
        val count = s.mappingPoints.count { !it.isValid }
        _state.value = s.copy(mappingPoints = s.mappingPoints.filter { it.isValid })
        boundServiceRef?.get()?.editMappingPoints(_state.value.mappingPoints)
        return count
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // Asks for high-accuracy fixes every 1000 ms, delivered on the main looper. A
        // SecurityException from a revoked permission is swallowed, so no updates arrive.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000).build()
        try {
            fusedLocationClient?.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
        } catch (e: SecurityException) { }
    }

    /**
     * Removes both listeners so the sensor and location services stop calling a cleared view
     * model.
     */
    override fun onCleared() {
        sensorManager?.unregisterListener(this)
        fusedLocationClient?.removeLocationUpdates(locationCallback)
    }

    /**
     * Only the newest fix of each batch is used; a batch without one is skipped.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val loc = result.lastLocation ?: return

            viewModelScope.launch { applyLocationResult(loc) }
        }
    }

    /**
     * Gravity readings only refresh the stored vector. Accelerometer readings either feed
     * calibration or become the published lateral (x) and vertical (z) values.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        event ?: return
        
        // 1. 重力传感器：保存最新重力向量
        if (event.sensor.type == Sensor.TYPE_GRAVITY) {
            // The array is copied because the platform may reuse event.values for later events.
            gravityValues = event.values.clone()
            return
        }
        
        // 2. 加速度传感器
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            val stateSnapshot = _state.value
            // During calibration the raw values in g are collected and nothing is published.
            if (stateSnapshot.isCalibrating) {
                val xRaw = event.values[0] / 9.81f
                val zRaw = event.values[2] / 9.81f
                calibrationSamples.add(Pair(xRaw, zRaw))
                // Only the flat calibration ends by itself; the 9-point steps end with nextCalibrationStep.
                if (stateSnapshot.calibrationStep == 0 && calibrationSamples.size >= maxCalibrationSamples) {
                    // Flat calibration: lying flat should read 0 g on x and 1 g on z, so the
                    // averages become offsets. For example, avgZ 1.03 gives offsetZ 0.03.
                    val avgX = calibrationSamples.map { it.first }.average().toFloat()
                    val avgZ = calibrationSamples.map { it.second }.average().toFloat()
                    _state.value = _state.value.copy(offsetX = avgX, offsetZ = avgZ - 1f, isCalibrating = false)
                    startListening() // runCalibration left only the accelerometer registered
                }
                return
            }

            // 3. 分离垂直加速度和水平加速度
            // 使用最近一次的重力向量
            val currentAX = event.values[0]
            val currentAY = event.values[1]
            val currentAZ = event.values[2]

            // Linear acceleration is the raw reading minus the latest gravity vector. Until a
            // gravity event arrives, the default (0, 0, 9.81) is used.
            val linX = currentAX - gravityValues[0]
            val linY = currentAY - gravityValues[1]
            val linZ = currentAZ - gravityValues[2]

            // 重力向量作为"上"
            val gNorm = sqrt(gravityValues[0].pow(2) + gravityValues[1].pow(2) + gravityValues[2].pow(2))
            // A near-zero gravity vector cannot be normalised, so the sample is dropped.
            if (gNorm < 0.1f) return

            val gx = gravityValues[0] / gNorm
            val gy = gravityValues[1] / gNorm
            val gz = gravityValues[2] / gNorm

            // 垂直投影点积：加速度在重力方向（上/下）的分量
            val vDot = linX * gx + linY * gy + linZ * gz

            // 水平投影：扣除上下分量后的平面绝对加速度
            val hX = linX - vDot * gx
            val hY = linY - vDot * gy
            val hZ = linZ - vDot * gz
            // vDot is the signed component along gravity; the horizontal part is what remains
            // after removing it, so hMag is never negative.
            val hMag = sqrt(hX * hX + hY * hY + hZ * hZ)

            // 应用校准
            val correctedZ = (vDot / 9.81f - stateSnapshot.offsetZ) * stateSnapshot.scaleZ
            // Both values are converted to g, then the offset is subtracted and the scale applied.
            val correctedXMag = (hMag / 9.81f - stateSnapshot.offsetX) * stateSnapshot.scaleX

            // The first sample only seeds the filter and is not published, so the start value of
            // filteredZ never reaches the state.
            if (!isFilterInitialized) {
                filteredX = correctedXMag
                filteredZ = correctedZ
                isFilterInitialized = true
                return
            }
            
            val alpha = stateSnapshot.filterAlpha
            // Exponential smoothing. For example, alpha 0.3, previous 0.10 and new 0.20 give 0.3 ×
            // 0.20 + 0.7 × 0.10 = 0.13. A larger alpha follows changes faster.
            filteredX = alpha * correctedXMag + (1 - alpha) * filteredX
            filteredZ = alpha * correctedZ + (1 - alpha) * filteredZ

            // 判警 Level 0-3
            val absX = abs(filteredX)
            val absZ = abs(filteredZ)

            // Thresholds are checked from the highest down. With the defaults (0.06, 0.10, 0.15),
            // absX 0.11 gives level 2.
            val lvlH = when {
                absX >= stateSnapshot.l3H -> 3
                absX >= stateSnapshot.l2H -> 2
                absX >= stateSnapshot.l1H -> 1
                else -> 0
            }
            val lvlV = when {
                absZ >= stateSnapshot.l3V -> 3
                absZ >= stateSnapshot.l2V -> 2
                absZ >= stateSnapshot.l1V -> 1
                else -> 0
            }

            // 生成告警文本
            val levelLabels = ArrayList<String>()
            if (lvlH > 0) levelLabels.add("H$lvlH")
            if (lvlV > 0) levelLabels.add("V$lvlV")
            // For example, H2 with V1 gives "H2 V1", and no exceedance gives "NORMAL".
            val alert = if (levelLabels.isEmpty()) "NORMAL" else levelLabels.joinToString(" ")

            // 只保留最近 100 个点
            val nextZHist = (stateSnapshot.zHistory + filteredZ).takeLast(100)
            val nextXHist = (stateSnapshot.xHistory + filteredX).takeLast(100)

            _state.value = stateSnapshot.copy(
                x = filteredX, z = filteredZ,
                currentAlert = alert,
                zHistory = nextZHist, xHistory = nextXHist
            )
        }
    }

    /**
     * Filter memory between accelerometer events. It is never reset, so a later calibration does
     * not restart the filter.
     */
    private var filteredX = 0f
    private var filteredZ = 1f
    /**
     * Cleared only at construction, so only the very first accelerometer sample after creation is
     * used as the seed.
     */
    private var isFilterInitialized = false
    // 最近一次重力传感器读数
    private var gravityValues = floatArrayOf(0f, 0f, 9.81f)


    /**
     * 按与前两个参考点的距离比例插值计算里程。
     */
    internal fun calculateMileageValue(lat: Double, lng: Double, refs: List<MileageReference>?): Double {
        // No references gives 0.0, and a single reference gives its calibrated mileage, or its raw
        // mileage when none is stored.
        if (refs.isNullOrEmpty()) return 0.0
        if (refs.size == 1) return (refs[0].calibratedMileage ?: refs[0].mileageValue)
        
        val distToA = calculateDistance(lat, lng, refs[0].latitude, refs[0].longitude)
        val distToB = calculateDistance(lat, lng, refs[1].latitude, refs[1].longitude)
        val mVA = refs[0].calibratedMileage ?: refs[0].mileageValue
        val mVB = refs[1].calibratedMileage ?: refs[1].mileageValue
        // Weights by distance to the first two entries in list order. For example, 30 m from A
        // (10.0) and 70 m from B (10.1) gives 10.0 + 0.1 × 0.3 = 10.03.
        return mVA + (mVB - mVA) * (distToA / (distToA + distToB))
    }

    fun formatMileage(v: Double): String {
        // k is whole kilometres after rounding to the nearest metre, and m is the remaining metres
        // padded to three digits. For example, 12.3456 gives "K12+346" and 12.9996 gives
        // "K13+000".
        val k = (v * 1000).roundToInt() / 1000
        val m = String.format(Locale.US, "%03d", abs(((v - k) * 1000).roundToInt()))
        return "K$k+$m"
    }

    internal fun calculateDistance(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
        // Haversine great-circle distance on a sphere of radius 6371000 m; the inputs are degrees
        // and the result is metres.
        val R = 6371000.0
        val dLat = Math.toRadians(la2 - la1); val dLon = Math.toRadians(lo2 - lo1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(la1)) * cos(Math.toRadians(la2)) * sin(dLon / 2).pow(2)
        return R * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    fun toggleRecording(context: Context, vehicleType: String = "", trainNumber: String = "", direction: String = "下行") {
        val curStatus = _state.value
        
        // When recording is already on, this call only asks the service to stop; the service's
        // state later clears isRecording.
        if (curStatus.isRecording) {
            val intent = Intent(context, InspectorService::class.java).apply { action = "STOP_DETECTION" }
            context.startService(intent)
            return
        }

        // 开始倒计时 6->1
        viewModelScope.launch {
            // Shows 6 to 1, one second each, then 0. startCountdown goes to -1 one second after
            // the start intent is sent.
            for (i in 6 downTo 1) {
                _state.value = _state.value.copy(startCountdown = i)
                delay(1000)
            }
            _state.value = _state.value.copy(startCountdown = 0)

            // 通过Intent发出标准的启动指令
            val intent = Intent(context, InspectorService::class.java).apply {
                // All extras come from the snapshot taken when the method was called, so changes
                // made during the countdown are not sent. Empty vehicle and train arguments fall
                // back to the state values.
                action = "START_DETECTION"
                putExtra("LINE_DIRECTION", direction)
                putExtra("VEHICLE_TYPE", vehicleType.ifEmpty { curStatus.vehicleType })
                putExtra("TRAIN_NUMBER", trainNumber.ifEmpty { curStatus.trainNumber })
                putExtra("L1H", curStatus.l1H)
                putExtra("L1V", curStatus.l1V)
                putExtra("L2H", curStatus.l2H)
                putExtra("L2V", curStatus.l2V)
                putExtra("L3H", curStatus.l3H)
                putExtra("L3V", curStatus.l3V)
                putExtra("FILTER", curStatus.recordingFilter)
                putExtra("FILTER_ALPHA", curStatus.filterAlpha)
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            delay(1000)
            _state.value = _state.value.copy(startCountdown = -1)
        }
    }

    /**
     * Saves the vehicle name, then copies its six thresholds into the state and persists them
     * through updateSettings.
     */
    fun setActiveVehicle(context: Context, config: VehicleConfig) {
        context.getSharedPreferences("rail_settings", Context.MODE_PRIVATE).edit { putString("active_vehicle", config.name) }
        updateSettings(context, _state.value.copy(activeVehicleConfig = config, vehicleType = config.name, l1H = config.l1H, l1V = config.l1V, l2H = config.l2H, l2V = config.l2V, l3H = config.l3H, l3V = config.l3V))
    }

    /**
     * Fire and forget: the update runs on viewModelScope and nothing reports back when it ends.
     */
    fun updateAlertStatus(id: Long, status: String, remark: String) {
        viewModelScope.launch { database?.detectionDao()?.updateReviewStatus(id, status, remark) }
    }

    /** Platform A gets the summary report, platform B every record with its coordinates. */
    fun exportToCsv(id: Long, platformA: Boolean, c: Context) {
        // platformA selects the alerts-only summary report; otherwise every record is exported.
        if (platformA) exportSummaryReport(c, id) else exportRawData(c, id, false)
    }

    /**
     * Deleting rows updates historySessions through the flow collected in loadHistory.
     */
    fun deleteSession(id: Long) {
        viewModelScope.launch {
            database?.detectionDao()?.deleteSession(id)
        }
    }

    fun deleteMultipleSessions(ids: List<Long>) {
        viewModelScope.launch {
            database?.detectionDao()?.deleteMultipleSessions(ids)
        }
    }

    // --- 会话统计查询 ---
    suspend fun getSessionSummary(id: Long): Pair<Int, Int> {
        // Alerts are records whose level is none of the three normal labels. Without a database
        // both counts are 0.
        val total = database?.detectionDao()?.getRecordCount(id) ?: 0
        val alerts = database?.detectionDao()?.countAlerts(id, listOf("NORMAL", "正常", "正常 (弱光)")) ?: 0
        return Pair(total, alerts)
    }

    suspend fun getRecordCount(id: Long): Int {
        return database?.detectionDao()?.getRecordCount(id) ?: 0
    }

    suspend fun getSessionRecords(id: Long, limit: Int = 0): List<DetectionRecord> {
        // A limit of 0 or less returns every record; otherwise the first limit records from offset
        // 0.
        return if (limit <= 0) {
            database?.detectionDao()?.getRecordsBySession(id) ?: emptyList()
        } else {
            database?.detectionDao()?.getRecordsBySessionPaged(id, limit, 0) ?: emptyList()
        }
    }

    suspend fun getFirstRecord(id: Long): DetectionRecord? {
        return database?.detectionDao()?.getFirstRecord(id)
    }


    /**
     * Accuracy changes are ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * Writes 100 records into one new session whose ID is the current time, then refreshes history
     * and shows a toast on the main thread.
     */
    fun generateMockData(context: Context) {
        viewModelScope.launch {
            val sessionId = System.currentTimeMillis()
            val list = mutableListOf<DetectionRecord>()
            for (i in 0 until 100) {
                // Records are 100 ms apart and move 0.0001 degrees in both latitude and longitude
                // per step.
                val ts = sessionId + i * 100
                // 模拟波动与异常
                val x = 1.0f + (Random().nextFloat() - 0.5f) * 0.05f
                val z = 0.0f + (Random().nextFloat() - 0.5f) * 0.04f
                var finalZ = z
                var finalX = x
                val alert = when {
                    // The alert labels are set by hand, not derived from the thresholds: index 50
                    // is "H3 V3" and index 30 is "V2".
                    i == 50 -> { finalX = 1.25f; finalZ = 0.18f; "H3 V3" } // 制造一个 H3 V3
                    i == 30 -> { finalX = 1.12f; "V2" } // 制造一个 V2
                    else -> "NORMAL"
                }
                list.add(DetectionRecord(
                    sessionId = sessionId,
                    timestamp = ts,
                    x = finalX, z = finalZ,
                    latitude = 39.9 + i * 0.0001, longitude = 116.4 + i * 0.0001,
                    speed = 22.222223f,
                    alertLevel = alert,
                    mileageValue = 100.0 + i * 0.01,
                    mileageText = "K100+${i * 10}",
                    features = if (i == 20) "桥梁" else if (i == 50) "道岔" else "",
                    lineName = "京广线模拟",
                    vehicleType = "模拟车型",
                    trainNumber = "TEST-2025",
                    lineDirection = "下行"
                ))
            }
            database?.detectionDao()?.insertAll(list)
            loadHistory() // 刷新列表
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "已生成 100 条模拟数据", Toast.LENGTH_SHORT).show()
            }
        }
    }



    // --- 里程库 CSV 导出 ---
    fun exportMileageLibrary(c: Context) {
        // Writes the whole library to a cache CSV, then opens a share chooser. Any failure shows a
        // toast.
        viewModelScope.launch {
            try {
                val allRefs = database?.detectionDao()?.getAllMileageRefs() ?: emptyList<MileageReference>()
                // The file is overwritten on every export.
                val file = File(c.cacheDir, "MileageLibrary.csv")
                withContext(Dispatchers.IO) {
                    file.bufferedWriter().use { writer ->
                        // 标题行: 线路,里程值,纬度,经度,特征,时间,行别,锚点
                        writer.write("Line,MileageVal,Lat,Lng,Features,Time,Direction,Anchor\n")
                        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                        allRefs.forEach { ref ->
                            val time = sdf.format(java.util.Date(ref.timestamp))
                            // 文本字段用双引号包裹
                            writer.write("\"${ref.lineName}\",${ref.mileageValue},${ref.latitude},${ref.longitude},\"${ref.features}\",\"$time\",\"${ref.lineDirection}\",${ref.isAnchor}\n")
                        }
                    }
                }
                // The authority must match a FileProvider declared as "<package>.fileprovider"
                // whose paths cover cacheDir, or getUriForFile throws.
                val uri = FileProvider.getUriForFile(c, "${c.packageName}.fileprovider", file)
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/csv"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                c.startActivity(Intent.createChooser(intent, if(_state.value.isEnglish) "Share Coords" else "分享坐标库"))
            } catch (e: Exception) {
                Toast.makeText(c, "导出失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Parsed rows wait here so the user can choose a mode for doImport; clearPendingImport resets
     * it to null, and doImport leaves it as it is.
     */
    private val _pendingImportRefs = MutableStateFlow<List<MileageReference>?>(null)
    val pendingImportRefs: StateFlow<List<MileageReference>?> = _pendingImportRefs.asStateFlow()

    // --- 里程库 CSV 导入 ---
    fun importMileageLibrary(c: Context, u: Uri) {
        // Reads the CSV in the export's column layout, skipping the header. A bad number on any
        // line throws and aborts the whole import with the failure toast.
        viewModelScope.launch {
            try {
                val refs = mutableListOf<MileageReference>()
                val isZh = !_state.value.isEnglish
                withContext(Dispatchers.IO) {
                    c.contentResolver.openInputStream(u)?.bufferedReader()?.use { reader ->
                        reader.readLine() // 跳过标题
                        reader.forEachLine { line ->
                            // Commas inside a quoted field (features) do not split it
                            val parts = line.split(Regex(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"))
                            // Lines with fewer than 6 fields are skipped. A missing direction
                            // becomes "下行", a missing anchor flag becomes false, and an unparsable
                            // time becomes the current time.
                            if (parts.size >= 6) {
                                refs.add(MileageReference(
                                    lineName = parts[0].replace("\"", ""),
                                    mileageValue = parts[1].toDouble(),
                                    latitude = parts[2].toDouble(),
                                    longitude = parts[3].toDouble(),
                                    features = parts[4].replace("\"", ""),
                                    mileageText = formatMileage(parts[1].toDouble()),
                                    address = "",
                                    mileageValue2 = null,
                                    isProtected = false,
                                    lineDirection = parts.getOrNull(6)?.replace("\"", "") ?: "下行",
                                    isAnchor = parts.getOrNull(7)?.toBoolean() ?: false,
                                    timestamp = try { java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(parts[5].replace("\"", ""))?.time ?: System.currentTimeMillis() } catch (_:Exception){System.currentTimeMillis()}
                                ))
                            }
                        }
                    }
                }
                // An empty result shows a toast and does not set pendingImportRefs.
                if (refs.isEmpty()) {
                    Toast.makeText(c, if(isZh) "未找到数据" else "No data found", Toast.LENGTH_SHORT).show()
                } else {
                    _pendingImportRefs.value = refs
                }
            } catch (e: Exception) {
                Toast.makeText(c, if(_state.value.isEnglish) "Import failed" else "导入失败", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun clearPendingImport() { _pendingImportRefs.value = null }

    /**
     * "REPLACE" empties the library first; any other mode adds the rows to what is already there.
     */
    fun doImport(c: Context, refs: List<MileageReference>, mode: String) {
        viewModelScope.launch {
            val isZh = !_state.value.isEnglish
            withContext(Dispatchers.IO) {
                if (mode == "REPLACE") database?.detectionDao()?.clearMileageLibrary()
                database?.detectionDao()?.insertMileageRefs(refs)
            }
            Toast.makeText(c, if(isZh) "导入成功: ${refs.size}条" else "Imported: ${refs.size} points", Toast.LENGTH_SHORT).show()
        }
    }



    // 依据锚点重新计算整条线路的校准里程
    fun calibrateLine(lineName: String, direction: String) {
        // For every point of the line and direction, recomputes calibrated mileage from the
        // anchors. A null DAO result or no anchors leaves the points unchanged, and exceptions are
        // only printed.
        viewModelScope.launch {
            try {
                val allPoints = database?.detectionDao()?.getPointsByLine(lineName, direction) ?: return@launch
                val anchors = database?.detectionDao()?.getAnchorPoints(lineName, direction) ?: return@launch
                if (anchors.isEmpty()) return@launch

                // Anchors are also in allPoints, so they are rewritten too; an anchor's own raw
                // mileage maps to its stored calibrated value.
                allPoints.forEach { point ->
                    val calibrated = interpolateCalibratedMileage(point.mileageValue, anchors)
                    if (calibrated != null) {
                        database?.detectionDao()?.updateRefCalibratedMileage(point.id, calibrated)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // 锚点间线性插值，锚点外按偏移外推
    private fun interpolateCalibratedMileage(gpsMileage: Double, anchors: List<MileageReference>): Double? {
        // Anchors are sorted by raw mileage. before is the last anchor at or below the point, and
        // after is the first anchor strictly above it.
        if (anchors.isEmpty()) return null
        val sorted = anchors.sortedBy { it.mileageValue }

        val before = sorted.lastOrNull { it.mileageValue <= gpsMileage }
        val after = sorted.firstOrNull { it.mileageValue > gpsMileage }

        return when {
            // Linear map between the two anchors. For example, anchors at raw 10.0 (calibrated
            // 10.05) and 11.0 (11.00) give raw 10.5 → 10.05 + 0.5 × 0.95 = 10.525.
            before != null && after != null -> {
                // 在两个锚点之间：线性插值
                val calibratedBefore = before.calibratedMileage ?: before.mileageValue
                val calibratedAfter = after.calibratedMileage ?: after.mileageValue
                val rawBefore = before.mileageValue
                val rawAfter = after.mileageValue
                
                // Guards against dividing by a near-zero span between raw values.
                if ((rawAfter - rawBefore) > 0.000001) {
                    calibratedBefore + (gpsMileage - rawBefore) / (rawAfter - rawBefore) * (calibratedAfter - calibratedBefore)
                } else calibratedBefore
            }
            // Past the last anchor, that anchor's offset is kept. For example, anchor 11.0 → 11.02
            // gives raw 11.3 → 11.32.
            before != null -> {
                // 只有前方锚点：沿用其偏移量
                val calibratedBefore = before.calibratedMileage ?: before.mileageValue
                calibratedBefore + (gpsMileage - before.mileageValue)
            }
            // Before the first anchor the raw distance is counted back from it. For example,
            // anchor 10.0 → 10.05 gives raw 9.8 → 9.85.
            after != null -> {
                // 只有后方锚点：倒推偏移
                val calibratedAfter = after.calibratedMileage ?: after.mileageValue
                calibratedAfter - (after.mileageValue - gpsMileage)
            }
            else -> gpsMileage
        }
    }

    // 将点设为锚点并写入校准里程
    fun setAnchorPoint(pointId: Long, calibratedMileage: Double) {
        viewModelScope.launch {
            // The point is read back after the update to find its line and direction; if it is
            // gone, nothing is recalibrated.
            database?.detectionDao()?.setAnchorPointWithMileage(pointId, calibratedMileage)
            // 立即执行拟合算法，刷新整条线路的校准里程
            val point = database?.detectionDao()?.getPointById(pointId) ?: return@launch
            calibrateLine(point.lineName, point.lineDirection)
            // 刷新锚点列表
            loadAnchors(point.lineName, point.lineDirection)
        }
    }

    // 载入 Anchors 点位
    fun loadAnchors(lineName: String, direction: String) {
        // Replaces the published anchor list for one line and direction; an unavailable database
        // yields an empty list.
        viewModelScope.launch {
            val anchors = database?.detectionDao()?.getAnchorPoints(lineName, direction) ?: emptyList()
            _currentAnchors.value = anchors
        }
    }

    // 当前线路的锚点列表
    private val _currentAnchors = MutableStateFlow<List<MileageReference>>(emptyList())
    /**
     * Holds only the anchors of the line last passed to loadAnchors.
     */
    val currentAnchors: StateFlow<List<MileageReference>> = _currentAnchors.asStateFlow()
    /**
     * Filled by loadHistory with session IDs from the DAO flow.
     */
    private val _historySessions = MutableStateFlow<List<Long>>(emptyList())
    val historySessions: StateFlow<List<Long>> = _historySessions.asStateFlow()

    /**
     * Deletes the whole reference point, not just its anchor flag, and then recalibrates the line
     * without it.
     */
    fun deleteAnchor(anchorId: Long, lineName: String, direction: String) {
        viewModelScope.launch {
            // 删除锚点后重新拟合并刷新
            database?.detectionDao()?.deletePointById(anchorId)
            calibrateLine(lineName, direction)
            loadAnchors(lineName, direction)
        }
    }

    // 修改锚点里程
    fun updateAnchorMileage(anchorId: Long, newMileage: Double, lineName: String, direction: String) {
        // Gives the anchor a new calibrated mileage, then reruns calibration and reloads the list
        // so the line follows the new value.
        viewModelScope.launch {
            database?.detectionDao()?.setAnchorPointWithMileage(anchorId, newMileage)
            calibrateLine(lineName, direction)
            loadAnchors(lineName, direction)
        }
    }

    // 获取线路统计数据
    suspend fun getLineStats(lineName: String, direction: String): LineStats? {
        // Returns null when the database is not initialised or the DAO has no statistics for the
        // line.
        return database?.detectionDao()?.getLineStats(lineName, direction)
    }

    // 单点分享
    fun shareSinglePoint(context: Context, lineName: String, direction: String, mileageText: String, lat: Double, lng: Double, features: String) {
        // Builds a plain-text summary in the current interface language and shares it through the
        // system chooser; nothing is stored.
        val isZh = !_state.value.isEnglish
        val sb = StringBuilder()
        sb.appendLine(if (isZh) "【单点锚点即时分享】" else "--- Single Rail Anchor ---")
        sb.appendLine("${if(isZh) "线路" else "Line"}: $lineName (${Trans.formatDirection(direction, !isZh)})")
        sb.appendLine("${if(isZh) "里程" else "Mileage"}: $mileageText")
        sb.appendLine("GPS: ${String.format(Locale.US, "%.6f, %.6f", lat, lng)}")
        if (features.isNotEmpty()) {
            sb.appendLine("${if(isZh) "特征" else "Info"}: $features")
        }

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, sb.toString())
        }
        context.startActivity(Intent.createChooser(intent, if(isZh) "分享坐标点" else "Share Point"))
    }

    fun shareAnchors(context: Context, lineName: String, direction: String) {
        // Reads the anchors, and with none shows a toast and returns. Otherwise it numbers each
        // anchor from 1 with its calibrated mileage (or raw when missing), coordinates to six
        // decimals and any features.
        viewModelScope.launch {
            val anchors = database?.detectionDao()?.getAnchorPoints(lineName, direction) ?: emptyList()
            if (anchors.isEmpty()) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "没有可分享的锚点信息", Toast.LENGTH_SHORT).show()
                }
                return@launch
            }
            val sb = StringBuilder()
            val isZh = !_state.value.isEnglish
            sb.appendLine(if (isZh) "【铁路里程锚点分享】" else "--- Rail Anchor Data ---")
            sb.appendLine("${if(isZh) "线路" else "Line"}: $lineName ($direction)")
            sb.appendLine("------------------------")
            anchors.forEachIndexed { i, anchor ->
                sb.appendLine("${i+1}. ${formatMileage(anchor.calibratedMileage ?: anchor.mileageValue)}")
                sb.appendLine("   GPS: ${String.format(Locale.US, "%.6f, %.6f", anchor.latitude, anchor.longitude)}")
                if (anchor.features.isNotEmpty()) sb.appendLine("   ${if(isZh) "特征" else "Info"}: ${anchor.features}")
            }
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, sb.toString())
            }
            context.startActivity(Intent.createChooser(intent, if(isZh) "分享锚点信息" else "Share Anchors"))
        }
    }

    // --- 导出原始明细 CSV ---
    fun exportRawData(c: Context, id: Long, alertsOnly: Boolean = false) {
        // Exports one session to a cache CSV and shares it. With no database, the coroutine ends
        // without a message.
        viewModelScope.launch {
            try {
                val allRecords = database?.detectionDao()?.getRecordsBySession(id) ?: return@launch
                // Only "NORMAL" and "正常" count as normal here, so "正常 (弱光)" records are treated as
                // alerts.
                val records = if (alertsOnly) {
                    allRecords.filter { it.alertLevel != "NORMAL" && it.alertLevel != "正常" }
                } else {
                    allRecords
                }

                // The name includes the session ID and an "_alerts" suffix, so the two variants do
                // not overwrite each other.
                val file = File(c.cacheDir, "RawData_$id${if(alertsOnly) "_alerts" else ""}.csv")
                withContext(Dispatchers.IO) {
                    file.bufferedWriter().use { writer ->
                        writer.write("Time,Line,Mileage,X-Axis,Z-Axis,Grade,Location,Features\n")
                        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                        records.forEach { r ->
                            val ts = sdf.format(java.util.Date(r.timestamp))
                            // 文本字段用双引号包裹
                            writer.write("\"$ts\",\"${r.lineName}\",\"${r.mileageText}\",${r.x},${r.z},\"${r.alertLevel}\",\"${r.latitude}, ${r.longitude}\",\"${r.features}\"\n")
                        }
                    }
                }
                val uri = FileProvider.getUriForFile(c, "${c.packageName}.fileprovider", file)
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/csv"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                c.startActivity(Intent.createChooser(intent, "导出${if(alertsOnly) "超限数据(含坐标)" else "全部数据(含坐标)"}"))
            } catch (e: Exception) {
                Toast.makeText(c, "导出失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Builds an alerts-only report: a header row with the date, line, vehicle and train taken from
     * the first record, then one numbered row per alert record, shared as CSV.
     */
    fun exportSummaryReport(c: Context, id: Long) {
        viewModelScope.launch {
            try {
                val allRecords = database?.detectionDao()?.getRecordsBySession(id) ?: return@launch
                // Same normal labels as exportRawData, so the report holds only rows those two
                // labels do not match.
                val records = allRecords.filter { it.alertLevel != "NORMAL" && it.alertLevel != "正常" }
                val firstRecord = database?.detectionDao()?.getFirstRecord(id)

                val file = File(c.cacheDir, "AlertReport_$id.csv")
                withContext(Dispatchers.IO) {
                    file.bufferedWriter().use { writer ->
                        writer.write("线路复测异常简报,巡检日期,线路名称,巡检车型,巡检车号\n")
                        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                        // Without records, the current time is used as the date and the other
                        // header fields are empty.
                        val dateStr = sdf.format(java.util.Date(firstRecord?.timestamp ?: System.currentTimeMillis()))
                        writer.write(",$dateStr,${firstRecord?.lineName?:""},${firstRecord?.vehicleType?:""},${firstRecord?.trainNumber?:""}\n\n")

                        writer.write("序号,里程(Km),经度,纬度,竖向加速度,横向加速度,异常等级,超限核心区,现场勘得\n")
                        records.forEachIndexed { index, r ->
                            val xOver = abs(r.x) / 1.0f
                            // Each axis is divided by its fixed divisor (1.0 for x, 0.2 for z) and
                            // the larger ratio is reported. For example, x 0.5 and z 0.18 give
                            // 0.50 and 0.90, so the row reads "竖向超限: 0.90倍".
                            val zOver = abs(r.z) / 0.2f
                            val detailBlock = if (xOver > zOver) "横向超限: ${String.format(Locale.US, "%.2f",xOver)}倍" else "竖向超限: ${String.format(Locale.US, "%.2f",zOver)}倍"
                            
                            // A level containing "3" is called severe on the larger axis, a level
                            // containing "2" is called moderate, and anything else gets the basic
                            // label.
                            val remark = when {
                                r.alertLevel.contains("3") -> if(xOver > zOver) "严重横向超限" else "严重竖向超限"
                                r.alertLevel.contains("2") -> "中度注意超限"
                                else -> "基础波动监测"
                            }
                            writer.write("${index + 1},${r.mileageText},${r.longitude},${r.latitude},${r.z},${r.x},${r.alertLevel},\"${detailBlock}\",\"${remark}\"\n")
                        }
                    }
                }
                val uri = FileProvider.getUriForFile(c, "${c.packageName}.fileprovider", file)
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/csv"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                c.startActivity(Intent.createChooser(intent, "分享汇总报表(Excel)"))
            } catch (e: Exception) {
                Toast.makeText(c, "导出失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
