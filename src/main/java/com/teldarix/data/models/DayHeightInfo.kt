/*
 * Holds a day label with an integer height and item count.
 */
package com.teldarix.data.models

data class DayHeightInfo(
  val day: String,
  val height: Int,
  val count: Int,
)
