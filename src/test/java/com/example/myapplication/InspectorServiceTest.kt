/*
 * Robolectric tests that drive InspectorService directly, with no activity. Commands go straight
 * to onStartCommand, location fixes go to its LocationCallback and sensor events go through the
 * shadow SensorManager; until polls the main looper until the service state or the database
 * catches up. One test runs two detection sessions and counts stored alert levels; the other maps
 * a line, edits points from a view model mid-fix and checks the library rows saved on
 * STOP_MAPPING.
 */
package com.example.myapplication

import android.app.Application
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.location.LocationResult
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class InspectorServiceTest {
    @get:Rule val rule = ServiceRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Getters, so each use reads the current database and the latest service state.
     */
    private val dao get() = InspectorDatabase.getDatabase(app).detectionDao()
    private val state get() = rule.service.serviceState.value

    private fun command(action: String, extras: Intent.() -> Unit = {}) =
        rule.service.onStartCommand(Intent(app, InspectorService::class.java).setAction(action).apply(extras), 0, 1)

    /**
     * Up to 500 rounds of idling the main looper and sleeping 10 ms, about 5 s, before failing.
     */
    private fun until(what: () -> Boolean) {
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (what()) return; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    /** Hands a fix to the service's own LocationCallback. */
    private fun send(loc: Location) = rule.service.locationCallback.onLocationResult(LocationResult.create(listOf(loc)))

    private fun fix(metresNorth: Double) {
        // Latitude grows by metresNorth/111195 degrees at a fixed longitude; the wait matches that
        // exact latitude in the state.
        send(Location("gps").apply { latitude = 30.0 + metresNorth / 111195.0; longitude = 120.0 })
        until { state.latitude == 30.0 + metresNorth / 111195.0 }
    }

    private lateinit var libraryFix: Location

    /** A detection with the default thresholds: 20 quiet samples, 15 at 0.3 g vertical, 25 quiet, then stop. */
    private fun detect(filter: Int, processed: Int): Map<String, Int> {
        command("START_DETECTION") {
            putExtra("LINE_DIRECTION", "下行"); putExtra("VEHICLE_TYPE", "A1"); putExtra("TRAIN_NUMBER", "T9")
            putExtra("L1H", 0.06f); putExtra("L2H", 0.10f); putExtra("L3H", 0.15f)
            putExtra("L1V", 0.08f); putExtra("L2V", 0.12f); putExtra("L3V", 0.20f)
            putExtra("FILTER", filter); putExtra("FILTER_ALPHA", 0.3f)
        }
        val sid = state.currentSessionId
        assertTrue(state.isRecording)
        // The satellites extra takes the filter value, so the wait can tell that this run's fix
        // has been handled.
        send(libraryFix.apply { extras = Bundle().apply { putInt("satellites", filter) } })
        until { state.currentMileage == "K12+100" && state.satelliteCount == filter }
        assertEquals(Triple("A1", "T9", "下行"), Triple(state.vehicleType, state.trainNumber, state.lineDirection))
        shadowOf(app.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)).setValues(floatArrayOf(0f, 0f, 9.81f)).setTimestamp(1).build())
        (List(20) { 0f } + List(15) { 0.3f } + List(25) { 0f }).forEach { accel(0f, it) }
        command("STOP_DETECTION")
        assertFalse(state.isRecording)
        accel(0f, 0.3f) // listeners are off: not recorded
        // Records are written asynchronously, so the count is polled until it reaches processed.
        until { runBlocking { dao.getRecordCount(sid) } == processed }
        val records = runBlocking { dao.getRecordsBySession(sid) }
        val r = records.first()
        // The first record carries the start extras and the fix's data: line L8, mileage K12+100,
        // features switch 3, speed 10.
        assertEquals(listOf("A1", "T9", "下行", "L8", "K12+100", "switch 3"), listOf(r.vehicleType, r.trainNumber, r.lineDirection, r.lineName, r.mileageText, r.features))
        assertEquals(10f, r.speed)
        return records.groupingBy { it.alertLevel }.eachCount()
    }

    @Test
    fun detectionSessionRecordsEverySampleWithFilterAndStops() {
        addSensors()
        libraryFix = libraryAndHalfwayFix()
        // Filter 1 keeps V1, V2 and V3 levels over 59 records; filter 3 over 60 records leaves
        // only the 13 V3 and marks the rest NORMAL.
        assertEquals(mapOf("NORMAL" to 41, "V1" to 2, "V2" to 3, "V3" to 13), detect(1, 59)) // the service's first sample only seeds the filter
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // a new session id
        assertEquals(mapOf("NORMAL" to 47, "V3" to 13), detect(3, 60))
        assertEquals(2, runBlocking { dao.getAllSessions().first() }.size)
    }

    @Test
    fun mappingAddsPointEvery100mEditsHoldAndFinishSavesLibrary() {
        // A view model with the test database, observing this service instead of an activity
        // binding.
        val vm = InspectorViewModel().apply { database = InspectorDatabase.getDatabase(app); observeService(rule.service) }
        command("START_MAPPING") { putExtra("LINE_NAME", "L8"); putExtra("START_MILEAGE", 10.0); putExtra("LINE_DIRECTION", "下行") }
        assertTrue(state.isMapping)
        assertEquals(Triple("L8", 10.0, "下行"), Triple(state.mappingLineName, state.mappingStartMileage, state.lineDirection))
        // 18 fixes 60 m apart give 8 points, neighbours 100 to 120.5 m apart, and a total of about
        // 1020 m.
        for (d in 0..1020 step 60) fix(d.toDouble())
        val points = state.mappingPoints
        assertEquals(8, points.size)
        assertEquals(1020.0, state.mappingTotalDist, 1.0)
        points.zipWithNext().forEach { (a, b) -> assertTrue(b.distFromStart - a.distFromStart in 100.0..120.5) }

        until { vm.state.value.mappingPoints == points }
        send(Location("gps").apply { latitude = 30.0 + 1080 / 111195.0; longitude = 120.0 })
        // Point 7, the last one, is removed and point 0 is marked invalid while the 1080 m fix is
        // in flight; afterwards that fix is the eighth point, both edits are kept, and the 1140 m
        // fix adds no point.
        vm.removeMappingPoint(7) // while the fix is being processed
        vm.toggleMappingPointValid(0)
        until { state.latitude == 30.0 + 1080 / 111195.0 }
        fix(1140.0)
        assertEquals(points.take(7).map { it.lat } + (30.0 + 1080 / 111195.0), state.mappingPoints.map { it.lat })
        assertFalse(state.mappingPoints[0].isValid)

        until { vm.state.value.mappingPoints == state.mappingPoints }
        // finishMapping with end mileage 11.0 starts a STOP_MAPPING intent; the test takes it from
        // the shadow application and delivers it by hand with startId 2.
        vm.finishMapping(app, 11.0)
        val stop = shadowOf(app).nextStartedService
        assertEquals("STOP_MAPPING", stop.action)
        rule.service.onStartCommand(stop, 0, 2)
        assertTrue(!state.isMapping && state.mappingPoints.isEmpty())
        // Saving is asynchronous: wait for 8 library rows under L8 and 下行.
        until { runBlocking { dao.getPointsByLine("L8", "下行") }.size == 8 }
        val saved = runBlocking { dao.getPointsByLine("L8", "下行") }.sortedBy { it.latitude }.map { it.mileageValue }
        assertEquals(saved.sorted(), saved) // rising along the track
        // Sorted by latitude, mileage rises from the 10.0 start to the 11.0 end, compared after
        // rounding to 6 decimals.
        assertEquals(listOf(10.0, 11.0), listOf(saved.first(), saved.last()).map { Math.round(it * 1e6) / 1e6 })
    }
}
