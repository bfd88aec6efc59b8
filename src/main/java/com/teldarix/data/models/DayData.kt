/*
 * Groups one day's file items, with an optional id list and address text.
 */
package com.teldarix.data.models

data class DayData(
  val day: String,
  val list: List<FileItem>,
  val ids: List<Int>? = null,
  val addr: String? = null,
)
