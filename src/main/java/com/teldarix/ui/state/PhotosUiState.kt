package com.teldarix.ui.state

import com.teldarix.data.models.ListRowData
import com.teldarix.data.models.TimelineItem

/**
 * UI 状态 - 使用不可变数据类
 */
data class PhotosUiState(
    val selection: SelectionState = SelectionState(),
    val fileDetail: FileDetailState = FileDetailState(),
    val app: AppState = AppState(),
    val scroll: ScrollState = ScrollState(),
    val timeline: TimelineState = TimelineState(),
    val monthData: MonthDataState = MonthDataState(),
    // 扁平化数据（用于 Timeline 模式）
    val timelineData: List<TimelineItem> = emptyList(),
    // 扁平化数据（用于 List 模式）
    val listRowData: List<ListRowData> = emptyList(),
    // 主题状态
    val theme: AlbumTheme = AlbumTheme.NORMAL,
    // 刷新状态
    val isRefreshing: Boolean = false,
    // 首次加载标志
    val isFirstLoad: Boolean = true,
    // 错误状态
    val error: String? = null,
    val isEmpty: Boolean = false,
    val deletedIds: Set<Int> = emptySet(),
)
