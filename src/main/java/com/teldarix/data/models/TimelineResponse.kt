/*
 * Holds a timeline's month items, plus an optional extra map that defaults to null.
 */
package com.teldarix.data.models

data class TimelineResponse(
    val list: List<TimelineItem>,
    val extra: Map<String, MonthData>? = null
)
