/*
 * Wraps the view model's suspending init call with a stored context so that it can run from a
 * coroutine.
 */
package com.example.myapplication

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class InitViewModel(
  private val viewModel: InspectorViewModel,
  private val context: Context,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    viewModel.init(context)
  }
}
