/*
 * Renders the main area inside the scaffold padding. A dark blue box shows whichever screen
 * currentScreen holds, and each screen's callback writes the next Screen back into that state,
 * which recomposes the box with the new screen. A full-screen start countdown overlay is drawn
 * over the screen whenever uiState reports a startCountdown of zero or more.
 */
package com.example.myapplication

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MainContainerContent(
    private val model: InspectorViewModel,
    private val uiState: State<InspectorState>,
    private val currentScreen: MutableState<Screen>
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(innerPadding: PaddingValues) {
                Box(
                    modifier = Modifier
                        .padding(innerPadding)
                        .background(techDeepBlue),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Binding s lets the Detail branch read sessionId through a smart cast.
                    // Library is the only branch given no navigation callback here.
                    when (val s = currentScreen.value) {
                        is Screen.Detection -> DetectionScreen(model) { currentScreen.value = Screen.About }
                        is Screen.History -> HistoryScreen(model) { currentScreen.value = Screen.Detail(it) }
                        is Screen.Detail -> DetailScreen(s.sessionId, model) { currentScreen.value = Screen.History }
                        is Screen.Settings -> SettingsScreen(model) { currentScreen.value = Screen.About }
                        is Screen.Library -> MappingScreen(model)
                        is Screen.About -> AboutScreen({
                    // Leaving About goes to Detection only when the user is neither authorized nor
                    // on trial (isAuthorized=false, isTrial=false). If either flag is true, it
                    // goes to Settings.
                    currentScreen.value = if (!uiState.value.isAuthorized && !uiState.value.isTrial) Screen.Detection else Screen.Settings
                }, model)
            }

                    // Start countdown overlay
                    if (uiState.value.startCountdown >= 0) {
                        // This is a later child of the outer Box, so it stacks over the current
                        // screen and dims the whole area to 85% black.
                        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.85f)).clickable(enabled = false) {}, contentAlignment = Alignment.Center) {
                            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(Trans.placePhone(uiState.value.isEnglish), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.height(24.dp))
                                // Shows the raw count. A count of 0 still keeps the overlay up;
                                // only a negative value removes it.
                                Text(uiState.value.startCountdown.toString(), color = techAccent, fontSize = 80.sp, fontWeight = FontWeight.Black)
                                Spacer(Modifier.height(24.dp))
                                // Trans builds this hint from the current count and the isEnglish
                                // flag.
                                Text(Trans.countdownStart(uiState.value.startCountdown, uiState.value.isEnglish), color = techTextSecondary)
                            }
                        }
                    }
                }
            }
        }
