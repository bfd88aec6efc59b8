/*
 * Bundles per-day groups, duplicate id lists keyed by string, and a total count.
 */
package com.teldarix.data.models

data class MonthData(
  val result: List<DayData>,
  val duplicateFiles: Map<String, List<Int>>,
  val totalCount: Int,
)
