/*
 * Tests the real-time screen and the view model's measurement logic under Robolectric. Shadow
 * accelerometer samples go either to every registered listener or straight to one
 * InspectorViewModel. The tests then read the resulting state: filtered and calibrated x and z,
 * alert grades, capped histories, mileage and its K text. Other tests seed two library points and
 * feed a GPS fix through the view model's private location callback, or walk the start dialog and
 * its countdown, handing the started intents to the bound service by hand.
 */
package com.example.myapplication

import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import java.time.Duration
import kotlin.math.nextUp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * One g in m/s², used to turn g values into sensor readings.
 */
private const val G = 9.81f
private val sensors get() = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

/** Accelerometer and gravity sensors on the device, so getDefaultSensor finds them. */
fun addSensors() = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GRAVITY).forEach { shadowOf(sensors).addSensor(ShadowSensor.newInstance(it)) }

/** One accelerometer sample with [h] g horizontal and [v] g vertical acceleration over gravity. */
fun accel(h: Float, v: Float, to: SensorEventListener? = null) {
    // x carries the horizontal part and z carries gravity plus the vertical part; v = 0.1 gives
    // 10.791 m/s².
    val e = SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        .setValues(floatArrayOf(h * G, 0f, G + v * G)).setTimestamp(System.nanoTime()).build()
    // Given a listener, only that listener gets the event, which reaches a view model the sensor
    // manager does not know; otherwise every registered listener gets it.
    if (to != null) to.onSensorChanged(e) else shadowOf(sensors).sendSensorEventToListeners(e)
}

/** Library points at 12.000 km (features "switch 3") and 12.200 km, 200 m apart, on line L8 下行; returns the halfway fix at 10 m/s. */
fun libraryAndHalfwayFix(): Location {
    // 200 m as degrees of latitude at 111195 m per degree.
    val dLat = 200.0 / 111195.0
    runBlocking {
        InspectorDatabase.getDatabase(app).detectionDao().insertMileageRefs(listOf(
            MileageReference(lineName = "L8", latitude = 30.0, longitude = 120.0, mileageValue = 12.0, mileageText = "K12+000", features = "switch 3"),
            MileageReference(lineName = "L8", latitude = 30.0 + dLat, longitude = 120.0, mileageValue = 12.2, mileageText = "K12+200")))
    }
    // 100 m from each point, so 12.1 km is expected; 10 m/s is 36 km/h.
    return Location("gps").apply { latitude = 30.0 + dLat / 2; longitude = 120.0; speed = 10f }
}

@RunWith(RobolectricTestRunner::class)
// Default 320dp width: wider windows freeze a text field in a dialog (robolectric/robolectric#8460).
@Config(qualifiers = "en-h891dp-xhdpi")
class RealtimeTest {
    private val service = ServiceRule()
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Runs before the activity starts, so consent, sensors and vehicles are ready when the screen
     * first reads them.
     */
    @get:Rule val chain = appRules(service, object : ExternalResource() {
        override fun before() {
            consent(); addSensors()
            // Vehicles are split on ';', each a name plus six numbers; the start test expects A1's
            // first number, 0.05, as L1H.
            app.getSharedPreferences("rail_settings", 0).edit()
                .putString("vehicle_list", "默认车型,0.06,0.08,0.10,0.12,0.15,0.20;A1,0.05,0.08,0.10,0.12,0.15,0.20").commit()
        }
    }).around(rule)

    private val vm get() = ViewModelProvider(rule.activity)[InspectorViewModel::class.java]
    /**
     * Clickables with a Role are excluded; the tests rely on start/stop being the only clickable
     * without one.
     */
    private val startStop = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role)

    @Test
    fun samplesGiveHorizontalAlertAndChartHistory() {
        rule.waitForIdle()
        repeat(30) { accel(0.15f, 0f) }
        rule.waitForIdle()
        val s = vm.state.value
        assertTrue(s.currentAlert, s.currentAlert == "H2" || s.currentAlert == "H3")
        // One entry per sample, with 29 accepted as well.
        assertTrue("${s.xHistory.size}", s.xHistory.size in 29..30)
        // The HUD prints both axes to three decimals.
        rule.onNodeWithText("Z 0.000 g   X 0.150 g").assertExists()
        rule.onNodeWithText(s.currentAlert).assertExists()
        rule.onNodeWithText("HORIZONTAL (X)").assertExists()
    }

    @Test
    fun fixGivesMileageLineAndSpeedOnHud() {
        val fix = libraryAndHalfwayFix()
        // The callback field is private, so it is read by reflection and the fix is handed to it
        // directly.
        rule.waitForIdle()
        (InspectorViewModel::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }.get(vm) as LocationCallback)
            .onLocationResult(LocationResult.create(listOf(fix)))
        rule.waitUntil(5000) { vm.state.value.currentMileage == "K12+100" }
        // The features come from the 12.000 km point.
        assertEquals("L8" to "switch 3", vm.state.value.lineName to vm.state.value.currentFeatures)
        assertEquals(12.1, vm.state.value.mileageValue, 0.001)
        // The HUD pads the kilometres to four digits.
        rule.onNodeWithText("K0012+100").assertExists()
        rule.onNodeWithText("Line: L8 (Down)").assertExists()
        // 10 m/s × 3.6 = 36.0 km/h.
        rule.onNodeWithText("36.0").assertExists()
    }

    @Test
    fun startDialogCountdownStartsServiceAndSameButtonStops() {
        shadowOf(app).clearStartedServices() // the activity's bind
        rule.onNodeWithText("Config").performClick()
        rule.onNodeWithText("A1").performClick()
        rule.onNodeWithText("Real-time").performClick()
        rule.onNode(startStop).performClick()
        // The dialog's picker shows 默认车型 even after A1 was chosen in Config, so A1 is picked
        // again.
        rule.onNodeWithText("适配车型: 默认车型").performClick()
        rule.onNodeWithText("A1").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("T123")
        rule.onNodeWithText("上行").performClick()
        rule.onNodeWithText("开始记录").performClick()
        rule.waitForIdle()
        assertEquals(Triple("A1", "T123", "上行"), vm.state.value.let { Triple(it.vehicleType, it.trainNumber, it.lineDirection) })
        rule.onNodeWithText("Place phone steady on train").assertExists()
        rule.onNodeWithText("6").assertExists()
        // No service start until the countdown ends.
        assertEquals(null, shadowOf(app).nextStartedService)
        val seen = mutableListOf(vm.state.value.startCountdown)
        // Steps the main looper clock one second at a time; 10 reads at most, in case the
        // countdown never reaches 0.
        while (seen.last() > 0 && seen.size < 10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); seen += vm.state.value.startCountdown }
        assertEquals(listOf(6, 5, 4, 3, 2, 1, 0), seen)
        // At 0, START_DETECTION carries A1's thresholds, the train, the direction and the filter
        // settings.
        val start = shadowOf(app).nextStartedService
        assertEquals("START_DETECTION", start.action)
        assertEquals(0.05f, start.getFloatExtra("L1H", 0f))
        assertEquals(listOf("A1", "T123", "上行"), listOf("VEHICLE_TYPE", "TRAIN_NUMBER", "LINE_DIRECTION").map { start.getStringExtra(it) })
        assertTrue(start.hasExtra("FILTER") && start.hasExtra("FILTER_ALPHA"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        rule.onNodeWithText("Place phone steady on train").assertDoesNotExist()

        // Handed to the service as the system would; the view model then reports recording.
        service.service.onStartCommand(start, 0, 1)
        rule.waitUntil(5000) { vm.state.value.isRecording }
        // The same control now sends STOP_DETECTION.
        rule.onNode(startStop).performClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals("STOP_DETECTION", stop.action)
        service.service.onStartCommand(stop, 0, 2)
        rule.waitUntil(5000) { !vm.state.value.isRecording }
    }

    @Test
    fun levelBoundariesAlphaCalibrationAndHistoryCap() {
        // Outside any activity, so samples reach it only through accel's listener argument.
        val m = InspectorViewModel()
        fun alert(l1H: Float, l2H: Float, l3H: Float, l1V: Float, l2V: Float, l3V: Float): String {
            m._state.value = m.state.value.copy(l1H = l1H, l2H = l2H, l3H = l3H, l1V = l1V, l2V = l2V, l3V = l3V)
            accel(0.1f, 0.1f, m)
            return m.state.value.currentAlert
        }
        // With alpha 0.5, samples 0 then 0.1 g give 0.5·0.1 + 0.5·0 = 0.05 on both axes; rounding
        // to four places absorbs float error.
        m._state.value = m.state.value.copy(filterAlpha = 0.5f)
        accel(0f, 0f, m)
        accel(0.1f, 0.1f, m)
        assertEquals(listOf(0.05f, 0.05f), listOf(m.state.value.x, m.state.value.z).map { Math.round(it * 1e4f) / 1e4f })
        // Alpha 1 makes x and z the latest sample alone, and h and v keep those exact floats.
        m._state.value = m.state.value.copy(filterAlpha = 1f)
        accel(0.1f, 0.1f, m)
        val h = m.state.value.x; val v = m.state.value.z
        // 1 g is above every reading here, so that level never fires.
        val up = 1f
        // A threshold one float step above the reading gives NORMAL, while one equal to it fires,
        // as the next assert shows.
        assertEquals("NORMAL", alert(h.nextUp(), up, up, v.nextUp(), up, up))
        assertEquals("H1", alert(h, up, up, v.nextUp(), up, up))
        // With L1 and L2 both reached, only the higher level shows.
        assertEquals("H2", alert(0f, h, up, v.nextUp(), up, up))
        // Horizontal and vertical grades are joined with a space, horizontal first.
        assertEquals("H3 V1", alert(0f, 0f, h, v, up, up))
        assertEquals("V2", alert(up, up, up, 0f, v, up))
        assertEquals("H1 V3", alert(h, up, up, 0f, 0f, v))

        // value = (reading − offset) × scale, so z ≈ (0.1 − 0.02) × 2 = 0.16 and x ≈ (0.1 − 0.01)
        // × 3 = 0.27.
        m._state.value = m.state.value.copy(offsetZ = 0.02f, scaleZ = 2f, offsetX = 0.01f, scaleX = 3f)
        accel(0.1f, 0.1f, m)
        assertEquals((v - 0.02f) * 2f, m.state.value.z, 1e-5f)
        assertEquals((h - 0.01f) * 3f, m.state.value.x, 1e-5f)

        // 120 samples against a 100-entry cap on each history; the newest entry is last.
        repeat(120) { accel(0.01f * (it % 7), 0f, m) }
        assertEquals(listOf(100, 100), listOf(m.state.value.zHistory.size, m.state.value.xHistory.size))
        assertEquals(m.state.value.x, m.state.value.xHistory.last())
    }

    @Test
    fun mileageInterpolationAndFormat() {
        val m = InspectorViewModel()
        val a = MileageReference(lineName = "L8", latitude = 30.0, longitude = 120.0, mileageValue = 12.0, mileageText = "")
        val b = a.copy(latitude = 30.0 + 200.0 / 111195.0, mileageValue = 12.2)
        // Linear in distance: 50 m of 200 m gives 12.0 + 0.25 × 0.2 = 12.05.
        assertEquals(12.05, m.calculateMileageValue(30.0 + 50.0 / 111195.0, 120.0, listOf(a, b)), 0.001)
        // The order of the references does not change the result.
        assertEquals(12.15, m.calculateMileageValue(30.0 + 150.0 / 111195.0, 120.0, listOf(b, a)), 0.001)
        // One reference yields its calibratedMileage, 13.0, in place of mileageValue 12.0.
        assertEquals(13.0, m.calculateMileageValue(30.0, 120.0, listOf(a.copy(calibratedMileage = 13.0))), 0.0)
        assertEquals(0.0, m.calculateMileageValue(30.0, 120.0, emptyList()), 0.0)
        // Metres are padded to three digits; 12.9996 rounds to 13.000 and carries into the
        // kilometres.
        assertEquals(listOf("K12+345", "K12+000", "K0+050", "K13+000"), listOf(12.345, 12.0, 0.05, 12.9996).map { m.formatMileage(it) })
    }
}
