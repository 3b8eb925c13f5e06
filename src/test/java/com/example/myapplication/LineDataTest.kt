/*
 * Robolectric tests of the mapping screen. GPS fixes go through the bound service's location
 * callback, and the checks read the view model's mapping points, the DAO and the shared chooser
 * intents. distFromStart is the path length summed over every fix, and a single 60 m step never
 * adds a point. Points are then cleaned, removed, toggled and finally rescaled to an end mileage
 * and stored. Anchors and the CSV library are added, edited, exported and imported back.
 */
package com.example.myapplication

import android.content.Intent
import android.location.Location
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.location.LocationResult
import java.io.File
import kotlin.math.*
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
// Wider than 320dp, a text field in a dialog never lets Compose idle under Robolectric (robolectric#8460).
@Config(qualifiers = "en-w320dp-h891dp-xhdpi")
class LineDataTest {
    private val service = ServiceRule()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain = appRules(service, consented()).around(rule)
    /**
     * The activity's own view model, the one the screen draws from.
     */
    private val vm get() = ViewModelProvider(rule.activity)[InspectorViewModel::class.java]
    private val points get() = vm.state.value.mappingPoints

    private fun type(label: String, t: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(t)
    /**
     * Exact match on the newest toast only.
     */
    private fun toast(t: String) = rule.until { ShadowToast.getTextOfLatestToast() == t }
    /** Hands the view model's started-service intent to the bound service, as the system does. */
    private fun deliver(action: String) = service.service.onStartCommand(generateSequence { shadowOf(app).nextStartedService }.first { it.action == action }, 0, 1)

    /** A GPS fix [north] / [east] metres from 39°N 117°E through the service's own LocationCallback. */
    private fun fix(north: Double, east: Double = 0.0) {
        // Uses 111195 m per degree of latitude, with a degree of longitude shorter by cos 39°; for
        // example, north = 60 gives 39.00054°.
        val loc = Location("gps").apply { latitude = 39 + north / 111195.0; longitude = 117 + east / (111195.0 * cos(Math.toRadians(39.0))) }
        service.service.locationCallback.onLocationResult(LocationResult.create(listOf(loc)))
        // Waits for the view model to show this fix, so the next fix is not sent too early.
        rule.until { vm.state.value.lastMappingLat == loc.latitude }
    }

    @Test
    fun mappingCapturesCleansAndFinishesScaledToTheEndMileage() {
        rule.tap("Mapping")
        rule.tap("START MAPPING")
        type("Route Name", "L8"); type("Start Node ID", "10.0")
        rule.tap("下行"); rule.tap("START")
        // The view model only starts the service by intent, and deliver passes that intent on.
        deliver("START_MAPPING")
        rule.onNodeWithText("MAPPING: L8").assertExists()
        // 18 fixes 60 m apart going north; the tenth steps 500 m east and the next comes back.
        for (i in 0..17) fix(i * 60.0, if (i == 9) 500.0 else 0.0)
        // Every second fix is kept. The sidestep adds √(60²+500²) ≈ 503.6 m each way: 480 + 503.6
        // ≈ 984, then ≈ 1487. The last fix, 60 m on, is not kept.
        assertEquals(listOf(120, 240, 360, 480, 984, 1487, 1607, 1727, 1847), points.map { it.distFromStart.roundToInt() })
        rule.onNodeWithText("Captured: 9 (9 valid)").assertExists()
        rule.tap("Auto Clean")
        // Only index 4, the point 500 m off the line, is marked invalid.
        assertEquals(listOf(4), points.indices.filter { !points[it].isValid })
        rule.tap("Clear Invalid")
        rule.onNodeWithText("Captured: 8 (8 valid)").assertExists()
        // The service holds the same list as the view model.
        assertEquals(points, service.service.serviceState.value.mappingPoints)
        listOf("Bridge", "Turnout", "Curve", "Tunnel").forEach { rule.tap(it) }
        // Each feature button stores its own reference, checked here by the stored names.
        rule.until { runBlocking { dao.getAllMileageRefs() }.map { it.features }.toSet() == setOf("桥梁", "道岔", "曲线", "隧道") }
        rule.tap("FINISH & CALIBRATE")
        type("Mileage", "11.0"); rule.tap("SAVE")
        deliver("STOP_MAPPING")
        rule.tap("START MAPPING")
        var saved = listOf<MileageReference>()
        // The eight plain points, since the feature references have non-empty features.
        rule.until { runBlocking { dao.getPointsByLine("L8", "下行") }.filter { it.features == "" }.also { saved = it }.count { it.calibratedMileage != null } == 8 }
        // Sorted south to north, the eight points run evenly from 10.0 to 11.0 km in steps of 1/7
        // (the fourth is 10.4286), and calibratedMileage equals mileageValue.
        saved.sortedBy { it.latitude }.forEachIndexed { i, p -> assertEquals(10.0 + i / 7.0, p.mileageValue, 1e-6); assertEquals(p.mileageValue, p.calibratedMileage!!, 1e-9) }
        // The eastward point was cleared before saving.
        assertTrue(saved.all { it.longitude == 117.0 })
    }

    @Test
    fun pointListActsOnTheTouchedPointAndCleanKeepsAGentleZigzag() {
        // Starts mapping directly on the service, without the dialog.
        service.service.onStartCommand(Intent("START_MAPPING").putExtra("LINE_NAME", "L8"), 0, 1)
        rule.tap("Mapping")
        listOf(0, 60, 120, 180, 240, 300, 360, 420).forEach { fix(it.toDouble(), if (it == 240) 150.0 else 0.0) }
        // Path lengths: 120, then 180 + √(60²+150²) ≈ 341.6, then ≈ 503.1, then 623.
        assertEquals(listOf(120, 342, 503, 623), points.map { it.distFromStart.roundToInt() })
        rule.tap("Auto Clean")
        // The 150 m zigzag stays valid, unlike the 500 m sidestep.
        assertTrue(points.all { it.isValid })
        // A long press removes the second point, and distances are recomputed straight between the
        // remaining points: 120, 300, 420.
        rule.onNodeWithText("#2", substring = true).performScrollTo().performTouchInput { longClick() }
        assertEquals(listOf(120, 300, 420), points.map { it.distFromStart.roundToInt() })
        // A click marks the first point invalid instead of removing it.
        rule.onNodeWithText("#1", substring = true).performScrollTo().performClick()
        assertEquals(listOf(false, true, true), points.map { it.isValid })
    }

    @Test
    fun manualAnchorIsListedEditedAndShared() {
        rule.tap("Mapping")
        rule.tap("Export anchors")
        // With no anchors, export only shows a toast.
        toast("没有可分享的锚点信息")
        rule.tap("Add anchor")
        type("Line Name (Must)", "L8")
        rule.tap("INSERT ANCHOR")
        // Inserting without a KM value is refused with a toast naming that field.
        toast("KM Value (Must)")
        type("KM Value (Must)", "10.5"); type("Features", "bridge")
        rule.onNode(isToggleable()).performClick()
        type("Latitude", "39.0"); type("Longitude", "117.0")
        rule.tap("INSERT ANCHOR")
        rule.await("10.5")
        rule.tap("Edit")
        type("Mileage", "10.55"); rule.tap("Save")
        rule.await("10.55")
        assertEquals(10.55, runBlocking { dao.getAnchorPoints("L8", "下行") }.single().mileageValue, 0.0)
        fix(0.0)
        rule.tap("Export anchors")
        var text = ""
        rule.until { shared()?.also { text = it.getStringExtra(Intent.EXTRA_TEXT)!! } != null }
        // 10.55 km is shared as K10+550.
        assertTrue(text, text.contains("Line: L8") && text.contains("1. K10+550") && text.contains("Info: bridge"))
    }

    @Test
    fun anchorEditAfterALineSwitchStartsFromThatAnchor() {
        // Anchors one degree of latitude apart, on lines L8 and L9.
        runBlocking { dao.insertMileageRefs(listOf(
            MileageReference(lineName = "L8", latitude = 39.0, longitude = 117.0, mileageValue = 1.25, mileageText = "", isAnchor = true),
            MileageReference(lineName = "L9", latitude = 40.0, longitude = 117.0, mileageValue = 5.75, mileageText = "", isAnchor = true))) }
        rule.tap("Mapping")
        fix(0.0)
        rule.await("1.25")
        fix(111195.0) // at L9's anchor: the list now holds that one alone
        rule.await("5.75")
        rule.tap("Edit")
        // The edit field starts from L9's value, not the 1.25 listed earlier.
        rule.onNode(hasSetTextAction() and hasText("5.75")).assertExists()
        rule.tap("Save")
        rule.onNodeWithText("Edit mileage").assertDoesNotExist()
        assertEquals(listOf(5.75), runBlocking { dao.getAnchorPoints("L9", "下行") }.map { it.calibratedMileage ?: it.mileageValue })
    }

    @Test
    fun libraryExportImportsBackWithAppendReplaceAndCancel() {
        // Features such as "f,0" contain a comma, which the CSV must carry through the round trip.
        val refs = (0..2).map { MileageReference(lineName = "L9", lineDirection = "上行", latitude = 39 + it / 1e3, longitude = 117.0, mileageValue = 5 + it / 10.0, mileageText = "", features = "f,$it") }
        runBlocking { dao.insertMileageRefs(refs) }
        rule.tap("Mapping")
        rule.tap("EXPORT CSV")
        var uri = ""
        rule.until { shared()?.also { uri = it.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString() } != null }
        assertTrue(uri, uri.startsWith("content://com.example.myapplication.fileprovider/"))
        val file = File(app.cacheDir, "MileageLibrary.csv")
        // Calls the import directly with a file URI. With a button, it waits for the preview (3
        // points, Upbound for 上行) and checks the dialog closes. With null, it returns at once.
        fun import(f: File, button: String?) {
            vm.importMileageLibrary(rule.activity, Uri.fromFile(f))
            if (button == null) return
            rule.await("Points: 3")
            rule.onNodeWithText("Library type: Upbound").assertExists()
            rule.tap(button)
            rule.onNodeWithText("Import Coordinate Library").assertDoesNotExist()
        }
        import(file, "Cancel")
        import(file, "Append")
        toast("Imported: 3 points")
        // Append keeps the originals: 3 + 3 = 6.
        assertEquals(6, runBlocking { dao.getAllMileageRefs() }.size)
        import(file, "Replace")
        rule.until { runBlocking { dao.getAllMileageRefs() }.size == 3 }
        // After Replace, the library equals the exported points except for id, mileageText and
        // timestamp.
        assertEquals(refs.map { it.copy(timestamp = 0) }, runBlocking { dao.getAllMileageRefs() }.map { it.copy(id = 0, mileageText = "", timestamp = 0) })
        import(File(app.cacheDir, "empty.csv").apply { writeText(file.readLines()[0] + "\n") }, null)
        // A file with only the header gives a toast and leaves no import pending.
        toast("No data found")
        assertNull(vm.pendingImportRefs.value)
        rule.tap("Calibration Help")
        rule.onNodeWithText("Calibration Steps:").assertExists()
        rule.tap("Hide Calibration")
        rule.onNodeWithText("Calibration Steps:").assertDoesNotExist()
    }
}
