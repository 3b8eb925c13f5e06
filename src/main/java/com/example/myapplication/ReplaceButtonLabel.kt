/*
 * Supplies the localized replace text as composable row content, so a button can take this object
 * directly as its label.
 */
package com.example.myapplication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ReplaceButtonLabel(
    private val isEnglish: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
                    Text(Trans.replace(isEnglish))
                }
}
