/*
 * Walks the bottom bar through Ledger, Mapping, Config and Real-time, checking each screen's
 * heading, and opens About & Help from Config. Consent is given in the rule chain, so no privacy
 * dialog shows.
 */
package com.example.myapplication

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en-w411dp-h891dp-xhdpi")
class NavigationTest {
    private val service = ServiceRule()
    val rule = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain = appRules(service, consented()).around(rule)

    @Test
    fun bottomBarReachesEveryScreenAndAboutComesBack() {
        rule.onNodeWithText("Privacy Policy & Terms").assertDoesNotExist()
        rule.onNodeWithText("Ledger").performClick()
        rule.onNodeWithText("DETECTION LEDGER").assertExists()
        rule.onNodeWithText("Mapping").performClick()
        rule.onNodeWithText("COORDINATE MAPPING").assertExists()
        rule.onNodeWithText("Config").performClick()
        rule.onNodeWithText("VEHICLES").assertExists()
        // ABOUT & HELP may sit below the visible part of Config, so it is scrolled into view
        // first.
        rule.onNodeWithText("ABOUT & HELP").performScrollTo().performClick()
        rule.onNodeWithText("Support & Manual").assertExists()
        rule.onNodeWithText("Real-time").performClick()
        rule.onNodeWithText("VERTICAL (Z)").assertExists()
    }
}
