/*
 * Holds one month's count in a timeline, with its year, month and m value.
 */
package com.teldarix.data.models

data class TimelineItem(
    val count: Int,
    val year: Int,
    val month: Int,
    val m: String
)
