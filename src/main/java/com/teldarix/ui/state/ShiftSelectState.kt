/*
 * Shift-select anchor: a start id, plus an end id once known.
 */
package com.teldarix.ui.state

data class ShiftSelectState(
    val key: String,
    val startId: Int,
    val endId: Int? = null,
)
