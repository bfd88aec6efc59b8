/*
 * Snapshot of list scroll offset, viewport height and visible item range.
 */
package com.teldarix.ui.components

data class ScrollInfo(
    val scrollOffset: Int = 0,
    val viewportHeight: Int = 0,
    val firstVisibleIndex: Int = 0,
    val visibleCount: Int = 0
)
