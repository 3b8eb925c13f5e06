/*
 * Runs detection and mapping as a foreground service that is driven by intent actions and bound
 * for direct calls. Each action rewrites the engine's state. Accelerometer and gravity samples go
 * into the engine, and each accelerometer sample processed while recording is stored as a
 * DetectionRecord. One location subscription serves both modes and stays on while either of them
 * is active. Every change, whether from an action, a sample or a GPS fix, goes through
 * engine._state, which serviceState exposes to observers.
 */
package com.example.myapplication

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Bound foreground service that records detection sessions and collects mapping points. Samples and
 * fixes go through an [InspectorViewModel] used as the processing engine, so the service computes
 * levels, filtering and mileage exactly as the Real-time screen does.
 */
class InspectorService : Service(), SensorEventListener {
    inner class LocalBinder : Binder() {
        /**
         * Hands bound clients the service instance itself, so they can call editMappingPoints and
         * read mappingData directly.
         */
        fun getService(): InspectorService = this@InspectorService
    }

    private val binder = LocalBinder()
    /**
     * SupervisorJob keeps one failed insert or location update from cancelling the others;
     * onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val engine = InspectorViewModel()
    val serviceState: StateFlow<InspectorState> = engine.state
    private var sensorManager: SensorManager? = null
    private var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Guards against a second requestLocationUpdates when detection and mapping both start;
     * stopLocationUpdates clears it.
     */
    private var locationOn = false

    /** Line name, start mileage and the points collected so far. */
    val mappingData: Triple<String, Double, List<MappingPoint>>
        get() = serviceState.value.let { Triple(it.mappingLineName, it.mappingStartMileage, it.mappingPoints) }

    override fun onCreate() {
        super.onCreate()
        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Set before any action arrives; while it is null, onSensorChanged's insert does nothing.
        engine.database = InspectorDatabase.getDatabase(applicationContext)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A snapshot taken before the when; the STOP branches test its old flags, for example
        // STOP_DETECTION reads s.isMapping to decide whether location must keep running.
        val s = engine._state.value
        when (intent?.action) {
            "START_DETECTION" -> {
                startForegroundNotification()
                // Each missing extra falls back to the current state value; the start time in
                // milliseconds becomes the session id shared by this run's records.
                engine._state.value = s.copy(
                    isRecording = true, currentSessionId = System.currentTimeMillis(),
                    lineDirection = intent.getStringExtra("LINE_DIRECTION") ?: s.lineDirection,
                    vehicleType = intent.getStringExtra("VEHICLE_TYPE") ?: s.vehicleType,
                    trainNumber = intent.getStringExtra("TRAIN_NUMBER") ?: s.trainNumber,
                    l1H = intent.getFloatExtra("L1H", s.l1H), l1V = intent.getFloatExtra("L1V", s.l1V),
                    l2H = intent.getFloatExtra("L2H", s.l2H), l2V = intent.getFloatExtra("L2V", s.l2V),
                    l3H = intent.getFloatExtra("L3H", s.l3H), l3V = intent.getFloatExtra("L3V", s.l3V),
                    recordingFilter = intent.getIntExtra("FILTER", s.recordingFilter),
                    filterAlpha = intent.getFloatExtra("FILTER_ALPHA", s.filterAlpha)
                )
                sensorManager?.registerListener(this, sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME)
                sensorManager?.registerListener(this, sensorManager?.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_GAME)
                startLocationUpdates()
            }
            "STOP_DETECTION" -> {
                sensorManager?.unregisterListener(this)
                engine._state.value = s.copy(isRecording = false)
                // Location updates end only if mapping is not running as well.
                if (!s.isMapping) stopLocationUpdates()
                stopForeground(STOP_FOREGROUND_REMOVE)
            }
            "START_MAPPING" -> {
                startForegroundNotification()
                // Clears the points, the total distance and the last coordinates, so each mapping
                // run starts from an empty list.
                engine._state.value = s.copy(
                    isMapping = true, mappingPoints = emptyList(), mappingTotalDist = 0.0, lastMappingLat = 0.0, lastMappingLng = 0.0,
                    mappingLineName = intent.getStringExtra("LINE_NAME") ?: "",
                    mappingStartMileage = intent.getDoubleExtra("START_MILEAGE", 0.0),
                    lineDirection = intent.getStringExtra("LINE_DIRECTION") ?: s.lineDirection
                )
                startLocationUpdates()
            }
            "STOP_MAPPING" -> {
                engine._state.value = s.copy(isMapping = false, mappingPoints = emptyList())
                // Location and the foreground notification are dropped only when no recording is
                // active either.
                if (!s.isRecording) { stopLocationUpdates(); stopForeground(STOP_FOREGROUND_REMOVE) }
            }
        }
        // After a kill, the system does not recreate the service, so an interrupted session is not
        // resumed.
        return START_NOT_STICKY
    }

    /** The view model's edits of the point list (toggle, delete, clean) replace the service's list. */
    fun editMappingPoints(points: List<MappingPoint>) {
        // Replaces the whole list without merging.
        engine._state.value = engine._state.value.copy(mappingPoints = points)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        val before = engine._state.value
        engine.onSensorChanged(event)
        // The engine emits a new state object only when it processed the sample, and === compares
        // references.
        val s = engine._state.value
        // A new state means the sample was processed; it is saved whatever its level.
        if (s === before || event?.sensor?.type != Sensor.TYPE_ACCELEROMETER || !s.isRecording) return
        // Takes the highest digit in the alert text, so alert text containing 1 and 3 gives 3;
        // text with no digit gives 0.
        val level = s.currentAlert.filter { it.isDigit() }.maxOrNull()?.digitToInt() ?: 0
        // With recordingFilter 2, a level-1 alert is saved as NORMAL. alertValue is the larger
        // magnitude, so x = -0.3 and z = 0.2 give 0.3.
        val record = DetectionRecord(
            sessionId = s.currentSessionId, timestamp = System.currentTimeMillis(), z = s.z, x = s.x,
            latitude = s.latitude, longitude = s.longitude, speed = s.speed,
            alertLevel = if (level < s.recordingFilter) "NORMAL" else s.currentAlert, alertValue = maxOf(kotlin.math.abs(s.x), kotlin.math.abs(s.z)),
            mileageText = s.currentMileage, mileageValue = s.mileageValue, features = s.currentFeatures,
            lineName = s.lineName, vehicleType = s.vehicleType, trainNumber = s.trainNumber, lineDirection = s.lineDirection
        )
        // Runs the insert in a coroutine so the sensor callback does not wait on the database.
        scope.launch { engine.database?.detectionDao()?.insert(record) }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    internal val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Only the newest fix of a batch is applied.
            val loc = result.lastLocation ?: return
            scope.launch {
                engine.applyLocationResult(loc)
                // A fix without a satellites extra gives -1, which leaves the stored count
                // unchanged.
                val sats = loc.extras?.getInt("satellites", -1) ?: -1
                if (sats >= 0) engine._state.value = engine._state.value.copy(satelliteCount = sats)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        if (locationOn) return
        // Asks for high-accuracy fixes every 1000 ms.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000).build()
        // If permission is missing, the SecurityException leaves locationOn false, so a later
        // start tries again.
        try {
            fusedLocationClient?.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
            locationOn = true
        } catch (e: SecurityException) { }
    }

    private fun stopLocationUpdates() {
        fusedLocationClient?.removeLocationUpdates(locationCallback)
        locationOn = false
    }

    private fun startForegroundNotification() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists with the same values does nothing, so calling
        // this on every start is harmless.
        manager.createNotificationChannel(NotificationChannel("inspector", "Inspector", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, "inspector")
            .setContentTitle(Trans.appName(engine._state.value.isEnglish))
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .build()
        // Uses id 1 each time, so mapping and detection share one notification.
        startForeground(1, notification)
    }

    override fun onDestroy() {
        sensorManager?.unregisterListener(this)
        stopLocationUpdates()
        // Cancels any pending inserts and location updates before the service goes away.
        scope.cancel()
        super.onDestroy()
    }
}
