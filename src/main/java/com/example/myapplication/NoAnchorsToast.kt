/*
 * Shows a short toast, in the state's language, saying that no anchors were found.
 */
package com.example.myapplication

import android.content.Context
import android.widget.Toast

fun InspectorViewModel.showNoAnchorsToast(context: Context) {
    val currentState = _state.value
    Toast.makeText(context, if (currentState.isEnglish) "No anchors found" else "该线路暂无锚点数据", Toast.LENGTH_SHORT).show()
}
