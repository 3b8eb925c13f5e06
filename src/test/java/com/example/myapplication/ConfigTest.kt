/*
 * Robolectric tests of the config screen: language, recording filter, smoothing alpha, vehicle
 * thresholds, and flat and nine-point accelerometer calibration. The activity starts consented,
 * with sensors added and the UI in Chinese. Tests move through the screen by Trans labels and
 * compose nodes, feed accelerometer samples through the shadow SensorManager, then check the view
 * model's state.
 */
package com.example.myapplication

import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en-w320dp-h891dp-xhdpi")
class ConfigTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val service = ServiceRule()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain = appRules(service, object : ExternalResource() {
        override fun before() {
            consent(); addSensors()
            // Runs after consent(), which sets is_en true, so this overwrite starts the UI in
            // Chinese.
            app.getSharedPreferences("rail_settings", 0).edit().putBoolean("is_en", false).commit()
        }
    }).around(rule)

    private val vm get() = ViewModelProvider(rule.activity)[InspectorViewModel::class.java]

    /**
     * x and z are given in g and sent as m/s² (times 9.81) with y at 0; the n events get
     * timestamps 0 to n-1, then compose settles.
     */
    private fun accel(x: Float, z: Float, n: Int) {
        val sm = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        repeat(n) {
            sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(floatArrayOf(x * 9.81f, 0f, z * 9.81f)).setTimestamp(it.toLong()).build())
        }
        rule.waitForIdle()
    }

    /**
     * True while the view model listens to the default gravity sensor.
     */
    private fun gravityListened() = (app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        .let { shadowOf(it).hasListener(vm, it.getDefaultSensor(Sensor.TYPE_GRAVITY)) }

    private fun field(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    @Test
    fun languageFilterAlphaAndVehiclesAreSetOnConfigAndKeptAcrossRestart() {
        rule.onNodeWithText(Trans.config(false)).performClick()
        rule.onNodeWithText("车型管理").assertExists()
        // onNode requires exactly one toggleable node; clicking it switches to English, so labels
        // such as VEHICLES appear.
        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("VEHICLES").assertExists()
        rule.onNodeWithText("RECORD SAVE").assertExists()
        // L2+ is kept as recordingFilter 2, checked after the restart.
        rule.onNodeWithText("L2+").performClick()
        // Sets the single slider to 0.5; filterAlpha lands within 0.03 of it.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        val alpha = vm.state.value.filterAlpha
        assertEquals(0.5f, alpha, 0.03f)

        rule.onNodeWithContentDescription("NEW VEHICLE").performClick()
        // Only Name and L1 H are typed; the other thresholds keep the form's defaults shown in the
        // summary line.
        field("Name", "B8"); field("L1 H", "0.05")
        rule.onNodeWithText("Save").performClick()
        rule.onNodeWithText("H 0.05/0.1/0.15  V 0.08/0.12/0.2").assertExists()
        // Index 1 is B8's edit button, since B8 follows the default vehicle in the list; its name
        // field is disabled, as VehicleConfig takes its id from the name.
        rule.onAllNodesWithText("EDIT VEHICLE")[1].performClick()
        rule.onNode(hasText("Name") and hasText("B8")).assertIsNotEnabled()
        field("L1 H", "0.07")
        rule.onNodeWithText("Save").performClick()
        // Selecting B8 makes it active and puts its L1 H, now 0.07, into the state's l1H.
        rule.onNodeWithText("B8").performClick()
        rule.onNodeWithText("B8 ✓").assertExists()
        assertEquals(listOf("默认车型", "B8"), vm.state.value.vehicleConfigs.map { it.name })
        assertEquals(0.07f, vm.state.value.l1H)

        // Clearing the store before recreate gives a fresh view model, so everything checked below
        // was read back from storage.
        rule.activity.viewModelStore.clear()
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("Config").performClick()
        rule.onNodeWithText("VEHICLES").assertExists()
        rule.onNodeWithText("RECORD SAVE").assertExists()
        rule.onNodeWithText("B8 ✓").assertExists()
        rule.onNodeWithText("H 0.07/0.1/0.15  V 0.08/0.12/0.2").assertExists()
        val s = vm.state.value
        // Filter 2, the edited L1 H, the same alpha and B8 as the active vehicle all survive the
        // restart.
        assertEquals(listOf(2, 0.07f, alpha, "B8"), listOf(s.recordingFilter, s.l1H, s.filterAlpha, s.activeVehicleConfig?.name))
    }

    @Test
    fun editingTheActiveVehicleCarriesItsNewThresholds() {
        rule.onNodeWithText(Trans.config(false)).performClick()
        // Selecting the default vehicle gives l1H 0.06; editing it while active must update the
        // list entry, the state's l3V and activeVehicleConfig together.
        rule.onNodeWithText("默认车型").performClick()
        assertEquals(0.06f, vm.state.value.l1H)
        rule.onNodeWithText("编辑车型").performClick()
        field("L3 V", "0.3")
        rule.onNodeWithText("Save").performClick()
        val s = vm.state.value
        assertEquals(listOf(0.3f), s.vehicleConfigs.map { it.l3V })
        assertEquals(0.3f, s.l3V)
        assertEquals(0.3f, s.activeVehicleConfig?.l3V)
    }

    @Test
    fun flatCalibrationStoresTheOffsetOf100Samples() {
        rule.onNodeWithText(Trans.config(false)).performClick()
        // The second node with the calibrate label is the one clicked.
        rule.onAllNodesWithText(Trans.calibrate(false))[1].performScrollTo().performClick()
        rule.onNodeWithText(Trans.calibrating(false)).assertExists()
        // 100 flat samples with x at 0.1/9.81 g and z at 1 g give offsetX 0.1/9.81 ≈ 0.0102 g.
        accel(0.1f / 9.81f, 1f, 100)
        assertEquals(0.0102f, vm.state.value.offsetX, 0.0001f)
        rule.onNodeWithText("Current Offset: X:0.0102", substring = true).performScrollTo().assertExists()
        assertTrue(gravityListened()) // listened to again once the calibration ends
        rule.onNodeWithText(Trans.startCali9(false)).assertExists() // the 9-point card stays at its start
    }

    @Test
    fun ninePointCalibrationGivesScaleAndOffsetAndCancelEndsIt() {
        rule.onNodeWithText(Trans.config(false)).performClick()
        rule.onNodeWithText(Trans.startCali9(false)).performScrollTo().performClick()
        // One step forward then cancel returns the card to its start with calibrationData empty.
        rule.onNodeWithText("下一步").performClick()
        rule.onNodeWithText("取消").performClick()
        rule.onNodeWithText(Trans.startCali9(false)).assertExists()
        assertTrue(vm.state.value.calibrationData.isEmpty())

        rule.onNodeWithText(Trans.startCali9(false)).performClick()
        // Step 1 reads +1.02 g and step 2 reads −0.98 g on x, so scale is (1.02+0.98)/2 = 1.0 and
        // offset (1.02−0.98)/2 = 0.02; z at ±1 g on steps 3 and 4 gives scale 1 and offset 0.
        val x = mapOf(1 to 1.02f, 2 to -0.98f)
        val z = mapOf(3 to 1f, 4 to -1f)
        for (step in 1..9) {
            rule.onNodeWithText("步骤 $step/9").assertExists()
            rule.onNodeWithText(Trans.caliStepTip(step, false)).assertExists()
            // 130 samples per step; while steps run, isCalibrating stays true and both offsets
            // stay 0.
            accel(x[step] ?: 0f, z[step] ?: 0f, 130)
            assertEquals(listOf(true, 0f, 0f), listOf(vm.state.value.isCalibrating, vm.state.value.offsetX, vm.state.value.offsetZ))
            rule.onNodeWithText("下一步").performClick()
        }
        val s = vm.state.value
        assertEquals(listOf(false, 0), listOf(s.isCalibrating, s.calibrationStep))
        assertEquals(1.0f, s.scaleX, 0.001f)
        assertEquals(0.02f, s.offsetX, 0.001f)
        assertEquals(listOf(1.0f, 0f), listOf(s.scaleZ, s.offsetZ))
        assertTrue(gravityListened())
    }
}
