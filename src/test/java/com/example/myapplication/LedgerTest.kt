/*
 * Robolectric Compose tests of the detection ledger, its session detail and its CSV exports. The
 * file also holds small helpers that the other test classes share: until idles the main looper
 * between checks, tap scrolls a node into view before clicking it, and shared pulls out the intent
 * wrapped in the next chooser. Sessions come from three sources: the service fed shadow
 * accelerometer samples, the demo-data button under Config, or records inserted straight through
 * the DAO. Each test then checks both the screen and the database.
 */
package com.example.myapplication

import android.app.Application
import android.content.Intent
import android.graphics.*
import android.hardware.*
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties.HorizontalScrollAxisRange
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*

internal val app get() = ApplicationProvider.getApplicationContext<Application>()
/**
 * Looked up again on every read from the application's database, both to seed rows and to check
 * what the UI stored.
 */
internal val dao get() = InspectorDatabase.getDatabase(app).detectionDao()
/**
 * Robolectric's main looper is paused, so it is idled before every poll; without that, work posted
 * to the main thread would never run and the condition could not change. Gives up after 10
 * seconds.
 */
internal fun AndroidComposeTestRule<*, *>.until(f: () -> Boolean) = waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); f() }
/**
 * Substring match over all nodes that returns false rather than throwing when nothing matches, so
 * it can be polled and negated.
 */
internal fun AndroidComposeTestRule<*, *>.shown(t: String) = onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
internal fun AndroidComposeTestRule<*, *>.await(t: String) = until { shown(t) }
/**
 * onNodeWithText needs a whole-text match on exactly one node. performScrollTo throws when the
 * node has no scrollable ancestor, so that failure is ignored and the click still happens.
 */
internal fun AndroidComposeTestRule<*, *>.tap(t: String) = onNodeWithText(t).apply { runCatching { performScrollTo() } }.performClick()
/** The intent inside the next chooser the app started. */
internal fun shared(): Intent? = shadowOf(app).nextStartedActivity?.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en-w411dp-h891dp-xhdpi")
class LedgerTest {
    // Only chain is a JUnit rule. The service and compose rules run through it, and around() puts
    // the activity rule innermost.
    private val service = ServiceRule()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain = appRules(service, consented()).around(rule)

    // Clickable node whose merged text contains t, which is a whole ledger row, so a single assert
    // sees all of the row's texts.
    private fun row(t: String) = rule.onNode(hasClickAction() and hasText(t, substring = true))
    // Top edge in root coordinates; a smaller value is higher on screen.
    private fun top(t: String) = rule.onNodeWithText(t, substring = true).fetchSemanticsNode().boundsInRoot.top
    // A clickable inside the row that holds t. The row is not its own ancestor, so this finds the
    // row's delete control.
    private fun deleteIcon(t: String) = rule.onNode(hasClickAction() and hasAnyAncestor(hasText(t, substring = true)))

    /** InspectorService records a session from accelerometer samples: a V3 alert, a normal one. */
    private fun recordSession() {
        // The sensor manager of the service's own context, so the sensor added here is the one the
        // service can see.
        val sm = service.service.getSystemService(SensorManager::class.java)
        val acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(sm).addSensor(it) }
        service.service.onStartCommand(Intent("START_DETECTION").putExtra("VEHICLE_TYPE", "CRH").putExtra("TRAIN_NUMBER", "G1").putExtra("FILTER_ALPHA", 1f), 0, 1)
        // Vertical samples of 0, 0.3 and 0 g over gravity; the ledger later shows Ovl:1 for this
        // session.
        listOf(0f, 0.3f, 0f).forEach { g ->
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(floatArrayOf(0f, 0f, 9.81f * (1 + g))).setTimestamp(1).build())
        }
        service.service.onStartCommand(Intent("STOP_DETECTION"), 0, 2)
    }

    private fun demoData() {
        // Advances the main looper clock by a minute before the demo data is made; the first test
        // expects the demo session above the session recorded just before it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        rule.tap("Config")
        rule.tap("ABOUT & HELP")
        // The TEST-2025 row, awaited next, marks the demo session as listed.
        rule.tap("Generate demo data")
        rule.tap("Ledger")
        rule.await("TEST-2025")
    }

    @Test
    fun ledgerShowsSessionsNewestFirstAndDeletesAfterConfirm() {
        rule.tap("Ledger")
        rule.onNodeWithText("NO DATA").assertExists()
        recordSession()
        demoData()
        // Sessions are written away from the test thread, so the test waits until both rows and
        // their counts show.
        rule.until { rule.shown("Ovl:2") && rule.shown("Ovl:1") && rule.shown("Down | CRH | G1") }
        row("TEST-2025").assert(hasText("Down | 模拟车型 | TEST-2025") and hasText("Ovl:2"))
        row("G1").assert(hasText("Down | CRH | G1") and hasText("Ovl:1"))
        // Newest first: the demo session is above G1.
        assertTrue(top("TEST-2025") < top("G1"))
        deleteIcon("G1").performClick()
        // Cancel must keep the session, so the same icon is clicked again to reach Delete.
        rule.tap("Cancel")
        deleteIcon("G1").performClick()
        rule.tap("Delete")
        rule.until { !rule.shown("G1") }
        // The deletion reached the database too; first() takes the flow's current list.
        assertEquals(1, runBlocking { dao.getAllSessions().first() }.size)
        row("TEST-2025").performClick()
        rule.onNodeWithText("MISSION REPORT").assertExists()
    }

    // Native graphics make View.draw paint real pixels, which green() reads.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun detailFiltersAlertsScrollsStripsAndConfirms() {
        demoData()
        // demoData makes exactly one session, and single() fails otherwise; its id is used to read
        // the records back.
        val id = runBlocking { dao.getAllSessions().first() }.single()
        row("TEST-2025").performClick()
        rule.await("L2 Alert")
        rule.onNodeWithText("TRAIN: TEST-2025 | Down").assertExists()
        rule.onNodeWithText("Total 100 records").assertExists()
        // Every alert row contains " Alert": two before filtering, one after the L3+ chip.
        rule.onAllNodesWithText(" Alert", substring = true).assertCountEquals(2)
        rule.tap("L3+")
        rule.onAllNodesWithText(" Alert", substring = true).assertCountEquals(1)
        val strips = rule.onAllNodes(SemanticsMatcher.keyIsDefined(HorizontalScrollAxisRange)).assertCountEquals(2)
        fun scroll(i: Int) = strips[i].fetchSemanticsNode().config[HorizontalScrollAxisRange].value()
        assertEquals(0f, scroll(0))
        // Tapping an alert must move the first strip off 0 and bring the second strip to the same
        // position.
        rule.tap("L3 Alert")
        rule.until { scroll(0) > 0f && scroll(1) == scroll(0) }
        // The unmerged tree keeps the alert text as its own node, so its clickable sibling can be
        // matched.
        val check = rule.onNode(hasClickAction() and hasAnySibling(hasText("L3 Alert")), useUnmergedTree = true)
        // Draws the window into a bitmap and scans the row through the control's vertical centre
        // for an exact Color.GREEN pixel.
        fun green(): Boolean {
            val r = check.fetchSemanticsNode().boundsInWindow; val v = rule.activity.window.decorView
            val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
            return (r.left.toInt() until r.right.toInt()).any { b.getPixel(it, r.center.y.toInt()) == Color.GREEN }
        }
        assertFalse(green())
        check.performClick()
        // The L3 alert is the record with level H3 V3. Confirming it stores CONFIRMED and the
        // remark "Audit: L3 Alert".
        rule.until { runBlocking { dao.getRecordsBySession(id) }.single { it.alertLevel == "H3 V3" }.let { it.reviewStatus == "CONFIRMED" && it.remark == "Audit: L3 Alert" } }
        assertTrue(green())
        rule.tap("Back")
        rule.onNodeWithText("DETECTION LEDGER").assertExists()
    }

    /** Picks [label] in the detail's export dialog; returns the lines of the file its chooser shares. */
    private fun export(label: String, file: String): List<String> {
        // hasText with an empty substring matches any node that has text, so its negation keeps
        // only the text-free clickable beside Back.
        rule.onNode(hasClickAction() and hasAnySibling(hasText("Back")) and !hasText("", substring = true)).performClick()
        rule.tap(label)
        var send: Intent? = null
        // shared() consumes the started activity, so the intent is kept the moment it appears.
        rule.until { shared()?.also { send = it } != null }
        val uri = send!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString()
        assertTrue(uri, uri.startsWith("content://com.example.myapplication.fileprovider/") && uri.endsWith("/$file"))
        // Read straight from cacheDir, where the test expects the shared file to be.
        return File(app.cacheDir, file).readLines()
    }

    // NORMAL and 正常 are not alerts, so V1, H2 V1 and H3 give Ovl:3.
    @Test
    fun alertLevelsFilterTheListAndTheExports() {
        runBlocking { dao.insertAll(listOf("NORMAL", "正常", "V1", "H2 V1", "H3").mapIndexed { i, l ->
            DetectionRecord(sessionId = 5000, timestamp = 5000L + i, z = 0.1f, x = 0.2f, latitude = 39.0, longitude = 117.0, speed = 0f, alertLevel = l, trainNumber = "T9") }) }
        rule.tap("Ledger")
        rule.await("Ovl:3")
        row("T9").performClick()
        rule.await("L1 Alert")
        // L1+ keeps V1, H2 V1 and H3; L2+ drops V1; L3+ keeps H3 only.
        listOf("L1+" to 3, "L2+" to 2, "L3+" to 1).forEach { (chip, n) ->
            rule.tap(chip)
            rule.onAllNodesWithText(" Alert", substring = true).assertCountEquals(n)
        }
        // L3+ is still selected, yet this file holds all three alerts.
        val alerts = export("Alerts Only", "RawData_5000_alerts.csv")
        assertEquals("Time,Line,Mileage,X-Axis,Z-Axis,Grade,Location,Features", alerts[0])
        // Grade is column 5. Rows run newest timestamp first (5004, 5003, 5002), which is the
        // reverse of insertion.
        assertEquals(listOf("H3", "H2 V1", "V1"), alerts.drop(1).map { it.split(",")[5].trim('"') })
        // Header plus all five records, normal ones included.
        assertEquals(6, export("All Records (Waveform + Alerts)", "RawData_5000.csv").size)
        val report = export("Platform A", "AlertReport_5000.csv").drop(3)
        assertTrue(report[0].startsWith("序号,里程(Km)"))
        assertEquals(listOf("1", "2", "3"), report.drop(1).map { it.split(",")[0] })
        // Each grade gets its own description, in the same newest-first order.
        assertEquals(listOf("严重竖向超限", "中度注意超限", "基础波动监测"), report.drop(1).map { it.split(",").last().trim('"') })
    }
}
