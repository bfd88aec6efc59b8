/*
 * Holds the absolute scroll offset and the visible timeline month index, -1 when none.
 */
package com.teldarix.ui.components

data class ScrollPosition(
    val scrollOffset: Int = 0,
    val monthIndex: Int = -1
)
