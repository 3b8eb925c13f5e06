package com.example.myapplication

/**
 * A plain holder; no relation among these three counts is enforced here.
 */
data class LineStats(
    val count: Int,
    val maxRunCount: Int,
    val anchorCount: Int
)
