package com.teldarix.nativemodules

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.teldarix.data.models.FileItem
import com.teldarix.ui.components.PhotosVirtualList
import com.teldarix.ui.state.AlbumTheme
import com.teldarix.ui.state.AppState
import com.teldarix.ui.state.DayDataInfo
import com.teldarix.ui.state.MonthDataInfo
import com.teldarix.ui.state.MonthDataState
import com.teldarix.ui.state.PhotosUiState
import com.teldarix.ui.state.SelectionState
import com.teldarix.ui.state.TimelineState
import com.teldarix.utils.PhotosLayoutCalculator

// ============================================================================
// 原生 Composable 组件
// ============================================================================

/**
 * 原生 Composable 内容
 */
@Composable
fun NativePhotosListContent(
  state: PhotosVirtualListState,
  onEvent: (String, WritableMap) -> Unit
) {
  NativePhotosListContentInternal(state, onEvent)
}

/**
 * 内部实现 - 显示原生 Compose UI 的虚拟列表
 */
@Composable
private fun NativePhotosListContentInternal(
  state: PhotosVirtualListState,
  onEvent: (String, WritableMap) -> Unit
) {
  // 使用 remember 缓存所有计算结果
  val params = remember(state.windowWidth, state.zoomLevel, state.dayHeaderHeight) {
    // Cached on width, zoom and header height only; dayHeaderHeight overrides whatever the factory
    // derives, so the header height always comes from state.
    PhotosLayoutCalculator.LayoutParams.create(state.windowWidth, state.zoomLevel)
      .copy(dayHeaderHeight = state.dayHeaderHeight)
  }
  
  // 计算列表数据（使用缓存）
  val result = remember(state.timelineData, state.monthData, params) {
    // Recomputed whenever the timeline, month data or layout params change, since params is itself
    // a remembered value and compares equal while its keys are unchanged.
    PhotosLayoutCalculator.calcListData(state.timelineData, state.monthData, params)
  }
  
  // 计算主题
  val theme = remember(state.listTheme) {
    // Matching is case-insensitive, and any unrecognised or empty theme string falls back to
    // NORMAL.
    when (state.listTheme.uppercase()) {
      "BABY" -> AlbumTheme.BABY
      "TRAVEL" -> AlbumTheme.TRAVEL
      else -> AlbumTheme.NORMAL
    }
  }
  
  // 构建 MonthDataState
  val monthDataState = remember(state.monthData) {
    MonthDataState(
      monthCache = state.monthData.mapValues { (monthKey, monthData) ->
        MonthDataInfo(
          monthKey = monthKey,
          files = monthData.result.flatMap { it.list },
          dayGroups = monthData.result.map { dayData ->
            DayDataInfo(dayData.day, dayData.list, dayData.ids, dayData.addr)
          },
          totalCount = monthData.totalCount
        )
      }
    )
  }
  
  // 构建 SelectionState（使用缓存）
  val selectionState = remember(state.selectMode, state.selectedFileIds) {
    // Select mode is also on when openSelectMode is set, but only selectMode and selectedFileIds
    // are remember keys, so a change to openSelectMode alone keeps the old SelectionState until
    // one of those changes.
    SelectionState(
      isSelectMode = state.selectMode || state.openSelectMode,
      selectedFiles = state.selectedFileIds.associateWith { fileId ->
        FileItem(fileId, "", "", 0, 0, 2)
      }
    )
  }
  
  // 构建 UI 状态（使用缓存）
  val uiState = remember(
    selectionState, result, theme, monthDataState, state.timelineData, state.zoomLevel
  ) {
    PhotosUiState(
      selection = selectionState,
      zoom = AppState(zoomLevel = state.zoomLevel),
      timeline = TimelineState(timelineForDisplay = result.dataForTimeline),
      monthData = monthDataState,
      timelineData = state.timelineData,
      listAllData = result.listAllData,
      currentTheme = theme,  // 设置主题
      isEmpty = state.timelineData.isEmpty()
    )
  }
  
  // 检查是否需要显示空视图
  if (state.showListEmptyTips && state.timelineData.isEmpty()) {
    // The empty view shows only when the flag is set and the timeline has no entries; with the
    // flag off an empty timeline still renders the list, with isEmpty set on the UI state.
    Box(
      modifier = Modifier.fillMaxSize(),
      contentAlignment = Alignment.Center
    ) {
      Text(
        text = "No photos",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge
      )
    }
  } else {
  
  // 渲染 PhotosVirtualList
  PhotosVirtualList(
    uiState = uiState,
    params = params,
    serverUrl = state.serverUrl,
    authHeader = state.authHeader,
    onPhotoClick = remember(onEvent) { { fileId ->
      val event = Arguments.createMap().apply { putInt("fileId", fileId) }
      onEvent("onPhotoClick", event)
    } },
    onPhotoLongClick = remember(onEvent) { { fileId ->
      val event = Arguments.createMap().apply { putInt("fileId", fileId) }
      onEvent("onPhotoLongClick", event)
    } },
    onToggleSelection = remember(onEvent) { { fileId ->
      val event = Arguments.createMap().apply { putInt("fileId", fileId) }
      onEvent("onToggleSelection", event)
    } },
    onSelectDayAll = { day ->
      // 查找这一天所有文件
      val allDayFiles = findFilesForDay(day, state.monthData)
      val event = Arguments.createMap().apply { 
        putString("day", day)
        // 同时传递文件ID列表
        val filesArray = Arguments.createArray()
        allDayFiles.forEach { file ->
          val fileMap = Arguments.createMap().apply {
            putInt("id", file.id)
          }
          filesArray.pushMap(fileMap)
        }
        putArray("files", filesArray)
      }
      onEvent("onSelectDayAll", event)
    },
    onOpenDayAll = remember(onEvent) { { day ->
      val event = Arguments.createMap().apply { putString("day", day) }
      onEvent("onOpenDayAll", event)
    } },
    onLoadMonthData = remember(onEvent) { { monthKeys ->
      val event = Arguments.createMap().apply { 
        val monthsArray = Arguments.createArray()
        monthKeys.forEach { monthsArray.pushString(it) }
        putArray("monthKeys", monthsArray)
      }
      onEvent("onLoadMonthData", event)
    } },
    modifier = Modifier.fillMaxSize()
  )
  }
}

/**
 * 查找指定日期的所有文件
 */
private fun findFilesForDay(day: String, monthData: Map<String, com.teldarix.data.models.MonthData>): List<com.teldarix.data.models.FileItem> {
  // Returns the first day match across all months in map iteration order; if the same day key
  // appears in two months, only the first one's files are sent. An unknown day yields an empty
  // list, so the event still carries the day with an empty files array.
  for (monthDataItem in monthData.values) {
    for (dayData in monthDataItem.result) {
      if (dayData.day == day) {
        return dayData.list
      }
    }
  }
  return emptyList()
}
