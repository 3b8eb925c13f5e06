/*
 * Navigation destinations; only Detail carries data, a sessionId, the rest are singletons.
 */
package com.example.myapplication

sealed class Screen {
    object Detection : Screen()
    object History : Screen()
    data class Detail(val sessionId: Long) : Screen()
    object Settings : Screen()
    object Library : Screen()
    object About : Screen()
}
