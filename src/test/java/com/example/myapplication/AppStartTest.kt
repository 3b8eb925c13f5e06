/*
 * Robolectric tests of the first launch, run without consented(), so the privacy dialog appears.
 * Agreeing requests location and notification permissions, registers the view model as a sensor
 * listener and stores has_consented; refusing finishes the activity.
 */
package com.example.myapplication

import android.Manifest
import android.content.Context
import android.hardware.SensorManager
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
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
@Config(qualifiers = "en-w411dp-h891dp-xhdpi")
class AppStartTest {
    private val service = ServiceRule()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain = appRules(service, rule)

    @Test
    fun privacyDialogShowsAndAgreePersistsConsent() {
        assertEquals("Portable Track Detection", rule.activity.packageManager.getActivityInfo(rule.activity.componentName, 0).loadLabel(rule.activity.packageManager))
        rule.onNodeWithText("Privacy Policy & Terms").assertExists()
        // addSensors is called before Agree; the view model is then checked to be a registered
        // sensor listener.
        addSensors()
        // 600 ms on the compose test clock passes the 0.5 s delay before the rationale.
        rule.mainClock.advanceTimeBy(600)
        rule.onNodeWithText("Got it").performClick() // the rationale, shown over the terms after 0.5 s
        // Fine location, coarse location and notifications, in this order, form the last
        // permission request.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList())
        rule.onNodeWithText("Agree").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Privacy Policy & Terms").assertDoesNotExist()
        val vm = ViewModelProvider(rule.activity)[InspectorViewModel::class.java]
        // After Agree the view model itself is registered with the sensor manager.
        assertTrue(shadowOf(app.getSystemService(SensorManager::class.java)).hasListener(vm))
        rule.activity.viewModelStore.clear() // the screen is finished: its view model lets the sensors go
        assertFalse(shadowOf(app.getSystemService(SensorManager::class.java)).hasListener(vm))
        // MODE_PRIVATE here and 0 elsewhere are the same value, so both read the same file.
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("rail_settings", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("has_consented", false))
        // A relaunch builds a new view model, which reads the stored consent: no dialog.
        assertTrue(InspectorViewModel().apply { init(ApplicationProvider.getApplicationContext()) }.state.value.hasConsented)
    }

    @Test
    fun refuseFinishesTheActivity() {
        // Refusing needs no stored consent; the activity is finishing once the click has been
        // processed.
        rule.onNodeWithText("Refuse & Exit").performClick()
        rule.waitForIdle()
        assertTrue(rule.activity.isFinishing)
    }
}
