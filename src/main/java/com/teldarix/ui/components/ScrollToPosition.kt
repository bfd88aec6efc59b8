package com.teldarix.ui.components

/**
 * 滚动到指定位置
 */
data class ScrollToPosition(
    /** 滚动到指定月份和日组 */
    val scrollToMonth: (Int, Int) -> Unit,
    /** 滚动到指定日期 */
    val scrollToDay: (String) -> Unit,
    /** 滚动到指定偏移量 */
    val scrollToOffset: (Int) -> Unit,
)
