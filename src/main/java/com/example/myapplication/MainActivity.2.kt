package com.example.myapplication

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel

val TechDeepBlue = Color(0xFF020817)
val TechCardBg = Color(0xFF0C1425)
val TechAccent = Color(0xFF00F2FF) // Cyber Cyan
val TechTextPrimary = Color(0xFFF8FAFC)
val TechTextSecondary = Color(0xFF94A3B8)
val TechAlertRed = Color(0xFFFF2D55)
val TechAlertOrange = Color(0xFFFF9F0A)
val TechAlertYellow = Color(0xFFFFD60A)
val TechGridColor = Color(0xFF1E293B)
val TechNeonGreen = Color(0xFF00FF9D)
val TechNeonBlue = Color(0xFF00B2FF)

@Composable
fun MainContainer(model: InspectorViewModel = viewModel(), service: InspectorService? = null) {
    // Held with remember only, so the tab resets to Detection when the activity is recreated.
    var currentScreen by remember { mutableStateOf<Screen>(Screen.Detection) }
    val state by model.state.collectAsState()
    val context = LocalContext.current
    // Null when the context is not an Activity itself, for example a wrapper. Declining the terms
    // then does not close anything.
    val activity = context as? Activity

    // Keyed on Unit, so initialization runs once when this enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        model.initialize(context)
    }

    // The app cannot be used until the privacy terms are accepted; declining closes it
    if (!state.hasConsented) {
        // Shown over the Scaffold, which is still composed underneath. It disappears once consent
        // is recorded in state.
        PrivacyDialog(
            { model.grantConsent(context) },
            { activity?.finish() },
            state.isEnglish
        )
    }

    // Keyed on the service instance, so this reruns only when a different instance is passed in.
    // Passing null attaches nothing and does not detach a service attached earlier.
    LaunchedEffect(service) {
        if (service != null) {
            model.attachService(service)
        }
    }

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = TechCardBg) {
                NavigationBarItem(
                    selected = currentScreen == Screen.Detection,
                    onClick = { currentScreen = Screen.Detection },
                    icon = { Icon(Icons.Default.Search, contentDescription = null) }
                )
                NavigationBarItem(
                    selected = currentScreen == Screen.Battle,
                    onClick = { currentScreen = Screen.Battle },
                    icon = { Icon(Icons.Default.Warning, contentDescription = null) }
                )
            }
        },
        content = { padding ->
            Box(
                Modifier
                    .fillMaxSize()
                    .background(TechDeepBlue)
                    .padding(padding)
            ) {
                // Every screen other than Detection shows the battle screen.
                if (currentScreen == Screen.Detection) {
                    DetectionScreen(model, state)
                } else {
                    BattleScreen(model, state)
                }
            }
        }
    )
}

@Composable
fun techTextFieldColors(): TextFieldColors {
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = TechTextPrimary, unfocusedTextColor = TechTextPrimary,
        focusedBorderColor = TechAccent, unfocusedBorderColor = TechTextSecondary.copy(alpha = 0.5f),
        focusedLabelColor = TechAccent, unfocusedLabelColor = TechTextSecondary,
        cursorColor = TechAccent
    )
}
