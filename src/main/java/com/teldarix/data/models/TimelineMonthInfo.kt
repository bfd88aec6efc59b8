package com.teldarix.data.models

// Data class for Timeline
data class TimelineMonthInfo(
    val year: Int,
    val month: Int,
    val height: Int,
    val top: Int,
    val m: String,
    val count: Int,
    val list: List<DayHeightInfo>
)
