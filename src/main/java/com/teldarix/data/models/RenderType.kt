/*
 * Lists the four row kinds that a ListRowData renderType can hold.
 */
package com.teldarix.data.models

enum class RenderType { MONTH_TOP, MONTH, HEADER, DAY_ITEMS }
