/*
 * JUnit rules shared by the UI and service tests: ServiceRule resets the database singleton and
 * binds a real service, appRules orders it outside another rule, and consent and consented store
 * consent with an English UI in rail_settings.
 */
package com.example.myapplication

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Hands the activity's bindService a real InspectorService (Robolectric binds to null) and a fresh database. */
class ServiceRule : ExternalResource() {
    lateinit var service: InspectorService

    override fun before() {
        // Nulls the private INSTANCE by reflection so getDatabase builds a new database for this
        // test.
        InspectorDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        val app = ApplicationProvider.getApplicationContext<Application>()
        service = Robolectric.buildService(InspectorService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, InspectorService::class.java), service.onBind(null))
    }
}

/**
 * The service rule is outermost, so its before runs first and the compose rule, which launches the
 * activity, already sees the binding.
 */
fun appRules(service: ServiceRule, compose: TestRule): RuleChain = RuleChain.outerRule(service).around(compose)

fun consent() {
    // Commits synchronously, so a view model created right after reads consent and English.
    ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("rail_settings", 0).edit()
        .putBoolean("has_consented", true).putBoolean("is_en", true).commit()
}

/** Consent, and FileProvider's static root cache cleared: it would keep the cacheDir of an earlier test. */
fun consented() = object : ExternalResource() {
    override fun before() { consent(); (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear() }
}
