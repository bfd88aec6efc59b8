package com.teldarix.ui.state

import com.teldarix.data.models.FileItem

/**
 * 月份数据信息
 */
data class MonthDataInfo(
    val monthKey: String,
    val data: List<FileItem>,
    val dayData: List<DayDataInfo>,
    val totalCount: Int,
    val loadedAt: Long = System.currentTimeMillis()
)
