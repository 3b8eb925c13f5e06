package com.example.myapplication

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared, capture-free composable lambdas of MainActivity.kt, created once and reused.
internal object `ComposableSingletons$MainActivityKt` {
    /**
     * The first argument is the group key Compose uses to match this lambda across recompositions,
     * so changing it resets any state remembered inside. The false flag skips change tracking,
     * which these lambdas never need because they capture nothing. The cast works because the
     * returned lambda object implements the function interfaces for each arity.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-1130788419, false, `ComposableSingletons$MainActivityKt$1`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(867104354, false, `ComposableSingletons$MainActivityKt$12`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(1660841497, false, `ComposableSingletons$MainActivityKt$15`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(1899144448, false, `ComposableSingletons$MainActivityKt$16`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(-1225937294, false, `ComposableSingletons$MainActivityKt$17`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(-1350628400, false, `ComposableSingletons$MainActivityKt$18`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(1586179044, false, `ComposableSingletons$MainActivityKt$19`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(-500452567, false, `ComposableSingletons$MainActivityKt$20`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(-1772348966, false, `ComposableSingletons$MainActivityKt$21`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(120513937, false, `ComposableSingletons$MainActivityKt$2`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(809751761, false, `ComposableSingletons$MainActivityKt$3`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(-1215131960, false, `ComposableSingletons$MainActivityKt$4`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(2075822546, false, `ComposableSingletons$MainActivityKt$5`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(50938825, false, `ComposableSingletons$MainActivityKt$6`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(441813112, false, `ComposableSingletons$MainActivityKt$7`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * A null contentDescription leaves the icon out of accessibility announcements, so any label
     * for this action has to come from the element that hosts it.
     */
    internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(1483478510, false, @Composable {
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = null,
            tint = techAccent
        )
    }) as Function2<Composer, Int, Unit>

    /**
     * The auto-mirrored arrow flips horizontally in right-to-left layouts, so it always points
     * toward the start edge.
     */
    internal val lambda_17: Function2<Composer, Int, Unit> = composableLambdaInstance(-817840732, false, @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
            tint = techAccent
        )
    }) as Function2<Composer, Int, Unit>

    internal val lambda_18: Function2<Composer, Int, Unit> = composableLambdaInstance(-1591211947, false, `ComposableSingletons$MainActivityKt$10`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * These take a RowScope receiver, so they fit only slots whose content is declared on
     * RowScope. The arity differs from the entries above, and the cast must match that slot's
     * type.
     */
    internal val lambda_19: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-144641521, false, `ComposableSingletons$MainActivityKt$11`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_20: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1336060358, false, `ComposableSingletons$MainActivityKt$13`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_21: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1047254130, false, `ComposableSingletons$MainActivityKt$14`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
}
