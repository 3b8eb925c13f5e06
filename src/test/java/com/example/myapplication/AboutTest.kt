/*
 * Robolectric UI tests of the About screen and of the trial clock kept in the rail_settings
 * preferences. Each test runs behind ServiceRule and consented(), so MainActivity starts past the
 * privacy dialog, in English, with a fresh database. Tests either drive the activity through
 * compose nodes or call start, which writes prefs and builds a separate view model whose state
 * after init shows what a fresh launch would compute. Trial tests move install_time and
 * max_seen_time by whole days relative to now.
 */
package com.example.myapplication

import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en-w320dp-h891dp-xhdpi")
class AboutTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = app.getSharedPreferences("rail_settings", 0)
    private val service = ServiceRule()
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The chain runs ServiceRule, then the consent rule, then launches the activity, so the
     * service binding and the stored consent both exist before MainActivity starts.
     */
    @get:Rule val chain = appRules(service, consented()).around(rule)

    /**
     * A getter, so each read asks the provider again; after a recreate it returns the view model
     * of the current activity.
     */
    private val vm get() = ViewModelProvider(rule.activity)[InspectorViewModel::class.java]
    /**
     * Milliseconds in one day: 86,400,000.
     */
    private val day = 24 * 3600 * 1000L

    private fun openAbout() {
        rule.onNodeWithText("Config").performClick()
        rule.onNodeWithText("ABOUT & HELP").performScrollTo().performClick()
    }

    /** A start of the app with these prefs, as a new view model sees it. */
    private fun start(edit: SharedPreferences.Editor.() -> Unit): InspectorState {
        // commit writes synchronously, so the view model built on the next line already reads
        // these values.
        prefs.edit().apply(edit).commit()
        return InspectorViewModel().apply { init(app) }.state.value
    }

    @Test
    fun aboutShowsTrialManualDeviceIdPrivacyLinkAndRefusesMadeUpCodes() {
        openAbout()
        rule.onNodeWithText("Trial: 30 days remaining").assertExists()
        rule.onNodeWithText("Device ID: ${vm.state.value.deviceID}").assertExists()
        assertTrue(vm.state.value.deviceID.startsWith("RI-"))
        rule.onNodeWithText("User Manual").performClick()
        rule.onNodeWithText("1. Real-time Monitoring (Home)").assertExists()
        rule.onNodeWithText("User Manual").performClick()
        rule.onNodeWithText("1. Real-time Monitoring (Home)").assertDoesNotExist()

        // Each made-up code is refused twice: typed into the field and activated through the
        // button, then passed to attemptAuthorize, which must return false.
        for (code in listOf("PRM-1A2B3C4D", "Y2026-1A2B3C4D", "hello")) {
            rule.onNode(hasSetTextAction() and hasText("Auth Code")).performTextReplacement(code)
            rule.onNodeWithText("ACTIVATE").performClick()
            assertFalse(vm.attemptAuthorize(app, code))
        }
        val s = vm.state.value
        assertEquals(listOf(false, false, false, true), listOf(s.isAuthorized, s.isPermanent, s.isAdmin, s.isTrial))
        assertFalse(prefs.getBoolean("is_auth", false) || prefs.getBoolean("is_perm", false))
        rule.onNodeWithText("AUTHORIZED").assertDoesNotExist()
        rule.onNodeWithText("PERM").assertDoesNotExist()
        rule.onNodeWithText("Trial: 30 days remaining").assertExists()

        rule.onNodeWithText("Privacy Policy").performScrollTo().performClick()
        // The click only records the started activity, so the test checks its action and that its
        // data is the privacy URL from resources.
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(app.getString(R.string.privacy_policy_url), intent.dataString)
    }

    @Test
    fun demoDataAddsOneSessionOf100RecordsWithTwoAlertsToTheLedger() {
        openAbout()
        rule.onNodeWithText("Generate demo data").performScrollTo().performClick()
        // Demo data is written asynchronously; the wait polls for up to 5 s until a session
        // appears.
        rule.waitUntil(5000) { vm.historySessions.value.isNotEmpty() }
        val sessions = vm.historySessions.value
        assertEquals(1, sessions.size)
        // getSessionSummary gives a pair compared here as (100, 2): the records and alerts named
        // in the test title.
        assertEquals(Pair(100, 2), runBlocking { vm.getSessionSummary(sessions[0]) })
        rule.onNodeWithText("Ledger").performClick()
        rule.waitUntil(5000) { rule.onAllNodes(hasText("TEST-2025", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Ovl:2").assertExists()
    }

    @Test
    fun trialExpiredAfter31DaysShowsTheBannerThatOpensAbout() {
        rule.onNodeWithText("STD MODE (Tap for Pro)").assertDoesNotExist()
        // Install 31 days back and a Chinese UI; the store is cleared so the recreated activity
        // builds a view model that reads these prefs.
        prefs.edit().putLong("install_time", System.currentTimeMillis() - 31 * day).putBoolean("is_en", false).commit()
        rule.activity.viewModelStore.clear()
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("标准模式 (点击升级)").performClick()
        rule.onNodeWithText("试用授权已到期", substring = true).assertExists()
        rule.onNodeWithText("帮助与说明").assertExists()
        assertEquals(listOf(false, 0), listOf(vm.state.value.isTrial, vm.state.value.trialDaysRemaining))
    }

    @Test
    fun trialDaysCountFromInstallAndTheTrialMarkOutlivesAReinstall() {
        val now = System.currentTimeMillis()
        // 29 days elapsed leaves 1 day; at 30 days the count reaches 0 and the trial ends.
        start { putLong("install_time", now - 29 * day) }.let { assertEquals(listOf(1, true), listOf(it.trialDaysRemaining, it.isTrial)) }
        start { putLong("install_time", now - 30 * day) }.let { assertEquals(listOf(0, false), listOf(it.trialDaysRemaining, it.isTrial)) }
        // With device_hash and install_time removed, the new view model still reports an expired
        // trial and writes back an install_time 40 days before now, checked to within 0.01 day.
        val reinstalled = start { remove("device_hash"); remove("install_time") }
        assertEquals(listOf(0, false), listOf(reinstalled.trialDaysRemaining, reinstalled.isTrial))
        assertEquals(40.0, (now - prefs.getLong("install_time", 0)).toDouble() / day, 0.01)
    }

    @Test
    fun clockTurnedBackCountsFromTheLatestTimeSeen() {
        val now = System.currentTimeMillis()
        // Install 20 days back with the latest seen time only 30 s ahead: 10 of the 30 days
        // remain.
        start { putLong("install_time", now - 20 * day); putLong("max_seen_time", now + 30_000) }
            .let { assertEquals(listOf(10, true), listOf(it.trialDaysRemaining, it.isTrial)) }
        // install_time stays from the call above; a latest seen time 15 days ahead counts 35 days
        // since install, so the trial is over and nothing is authorized.
        start { putLong("max_seen_time", now + 15 * day) }
            .let { assertEquals(listOf(0, false, false), listOf(it.trialDaysRemaining, it.isTrial, it.isAuthorized)) }
    }
}
