/*
 * Timeline scrubber snapshot: month entries, position, drag flag, and a date label with its
 * visibility flag.
 */
package com.teldarix.ui.state

import com.teldarix.data.models.TimelineMonthInfo

data class TimelineState(
    val items: List<TimelineMonthInfo> = emptyList(),
    val currentPosition: Float = 0f,
    val isDragging: Boolean = false,
    val showDateIndicator: Boolean = false,
    val currentDateText: String = "",
)
