package com.teldarix.ui.state

import com.teldarix.data.models.FileItem

/**
 * 日期数据信息
 */
data class DayDataInfo(
    val day: String,
    val list: List<FileItem>,
    val ids: List<Int>? = null,
    val addr: String? = null,
)
