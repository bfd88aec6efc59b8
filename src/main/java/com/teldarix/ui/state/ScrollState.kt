/*
 * Records scroll position and derives how far through the content it is, as a percentage.
 */
package com.teldarix.ui.state

/**
 * Offset 250 of height 1000 gives 25%; a height of zero or less gives 0.
 */
data class ScrollState(
    val currentOffset: Int = 0,
    val currentMonthIndex: Int = -1,
    val totalHeight: Int = 0,
    val isScrolling: Boolean = false
) {
    // 滚动百分比，范围 0..100
    val scrollPercentage: Float get() =
        if (totalHeight > 0) (currentOffset.toFloat() / totalHeight * 100).coerceIn(0f, 100f)
        else 0f
}
