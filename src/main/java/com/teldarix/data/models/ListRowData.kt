/*
 * Describes one list row by render kind, height and offset; every other field is nullable and
 * defaults to null.
 */
package com.teldarix.data.models

data class ListRowData(
  val m: String,
  val renderType: RenderType,
  val height: Int,
  val offset: Int,
  val year: Int? = null,
  val month: Int? = null,
  val count: Int? = null,
  val prevM: String? = null,
  val nextM: String? = null,
  val day: String? = null,
  val list: List<FileItem>? = null,
  val ids: List<Int>? = null,
  val addr: String? = null,
  val dayList: List<FileItem>? = null,
)
