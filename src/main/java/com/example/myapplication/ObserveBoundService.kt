package com.example.myapplication

import kotlinx.coroutines.CoroutineScope

internal class ObserveBoundService(
  private val boundService: InspectorService?,
  private val viewModel: InspectorViewModel,
) {
  // Starts observing only once a service is bound.
  suspend operator fun invoke(scope: CoroutineScope) {
    val service = boundService
    // When no service is bound this does nothing, so observation waits for a run with one.
    if (service != null) {
      viewModel.observeService(service)
    }
  }
}
