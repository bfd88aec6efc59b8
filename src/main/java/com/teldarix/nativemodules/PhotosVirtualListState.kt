package com.teldarix.nativemodules

import com.teldarix.data.models.MonthData
import com.teldarix.data.models.TimelineItem

/**
 * 照片虚拟列表的 UI 状态集合。
 */
data class PhotosVirtualListState(
    // UI Configuration
    val zoomLevel: Int = 1,
    val dayHeaderHeight: Int = 60,
    
    // State & Config Bindings
    val cacheKey: String = "",
    val pageName: String = "",
    val listTheme: String = "NORMAL",
    val startTime: Long = 0L,
    val hideTopBar: Boolean = false,
    val openSelectMode: Boolean = false,
    val hideCheckBox: Boolean = false,
    val disableShowDetail: Boolean = false,
    val showSetAsCover: Boolean = false,
    val disableCheck: Boolean = false,

    // Special States & Params
    val isFavoritesPage: Boolean = false,
    val isTrashPage: Boolean = false,
    val isSharePage: Boolean = false,
    val inTagDetailPage: Boolean = false,
    val isClassifyPage: Boolean = false,
    val inAlbumPage: Boolean = false,
    val shareAlbumId: Int = 0,
    val folderId: Int = 0,
    val peopleId: String = "",
    val showListEmptyTips: Boolean = false,

    // Selection
    val checkedGalleryId: String = "",
    val selectMode: Boolean = false,
    val selectedFileIds: Set<Int> = emptySet(),

    // Server Config
    val serverUrl: String = "",
    val authHeader: Map<String, String> = emptyMap(),

    val timelineData: List<TimelineItem> = emptyList(),
    
    val monthData: Map<String, MonthData> = emptyMap(),
    
    // Grid state
    val colNum: Int = 4,
    val imageHeight: Int = 100,
    val windowWidth: Int = 360,

    // 显式刷新标记：值变化时状态即不相等
    val refreshKey: Int = 0
)
