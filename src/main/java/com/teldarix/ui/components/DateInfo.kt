package com.teldarix.ui.components

/**
 * 日期信息
 */
internal data class DateInfo(
    val year: Int,
    val month: Int,
    val day: Int,
    val displayDate: String,
    val isCurrentYear: Boolean
)
