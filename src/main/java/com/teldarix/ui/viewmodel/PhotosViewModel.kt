/*
 * Keeps the whole photos screen state in one immutable PhotosUiState held by a MutableStateFlow
 * and published read-only as uiState. Mutators run update with a copy of one sub-state (selection,
 * fileDetail, app, scroll, timeline, monthData) or a top-level field, so each change swaps in a
 * new snapshot atomically instead of editing the old one. Queries such as needsLoadMonth,
 * scrollToMonth and the selection getters read the current value once. Some calls form pairs:
 * markMonthLoading then loadMonthData, startShiftSelect then completeShiftSelect, and
 * setFileDetailList before nextFile or previousFile. reset assigns a fresh default instead.
 */
package com.teldarix.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.teldarix.data.models.FileItem
import com.teldarix.data.models.ListRowData
import com.teldarix.data.models.MonthData
import com.teldarix.data.models.RenderType
import com.teldarix.data.models.TimelineItem
import com.teldarix.data.models.TimelineMonthInfo
import com.teldarix.ui.state.AlbumTheme
import com.teldarix.ui.state.AppState
import com.teldarix.ui.state.DayDataInfo
import com.teldarix.ui.state.FileDetailItem
import com.teldarix.ui.state.FileDetailState
import com.teldarix.ui.state.MonthDataInfo
import com.teldarix.ui.state.MonthDataState
import com.teldarix.ui.state.PhotosUiState
import com.teldarix.ui.state.ScrollState
import com.teldarix.ui.state.SelectionState
import com.teldarix.ui.state.ShiftSelectState
import com.teldarix.ui.state.ThumbAspect
import com.teldarix.ui.state.TimelineState
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 照片 ViewModel
 * 管理照片列表、滚动、选择状态等
 */
class PhotosViewModel @Inject constructor() : ViewModel() {
    
    // ==================== 统一状态管理 ====================
    
    private val _uiState = MutableStateFlow(PhotosUiState())
    /**
     * Collectors get only this read-only view, so every write has to go through the methods below.
     */
    val uiState: StateFlow<PhotosUiState> = _uiState.asStateFlow()
    
    // ==================== 选择状态操作 ====================
    
    /**
     * 进入选择模式
     */
    fun enterSelectMode() {
        // update may re-run its lambda if another writer committed first, so these lambdas only
        // compute a new copy from the state they are given. Entering select mode keeps any files
        // already in selectedFiles.
        _uiState.update { state ->
            state.copy(
                selection = state.selection.copy(selectMode = true)
            )
        }
    }
    
    /**
     * 退出选择模式
     */
    fun exitSelectMode() {
        // A new SelectionState puts every other selection field back to its constructor default,
        // not just the mode flag.
        _uiState.update { state ->
            state.copy(
                selection = SelectionState(selectMode = false)
            )
        }
    }
    
    /**
     * 切换选择模式
     */
    fun toggleSelectMode() {
        // Turning the mode off works like exitSelectMode. Turning it on keeps the current
        // selection, like enterSelectMode.
        _uiState.update { state ->
            if (state.selection.selectMode) {
                state.copy(selection = SelectionState(selectMode = false))
            } else {
                state.copy(selection = state.selection.copy(selectMode = true))
            }
        }
    }
    
    /**
     * 添加到选择
     */
    fun addToSelection(files: List<FileItem>) {
        // Copying into a new mutable map leaves the previous snapshot's map untouched. Entries are
        // keyed by id, so re-adding a selected file replaces its entry instead of adding a second
        // one. Adding anything also forces select mode on.
        _uiState.update { state ->
            val newSelected = state.selection.selectedFiles.toMutableMap()
            files.forEach { newSelected[it.id] = it }
            state.copy(
                selection = state.selection.copy(
                    selectMode = true,
                    selectedFiles = newSelected
                )
            )
        }
    }
    
    /**
     * 从选择中移除
     */
    fun removeFromSelection(files: List<FileItem>) {
        _uiState.update { state ->
            val newSelected = state.selection.selectedFiles.toMutableMap()
            // Ids that are not selected are ignored. Select mode stays on even when the map ends
            // up empty.
            files.forEach { newSelected.remove(it.id) }
            state.copy(
                selection = state.selection.copy(selectedFiles = newSelected)
            )
        }
    }
    
    /**
     * 切换文件选择状态
     */
    fun toggleFileSelection(file: FileItem) {
        _uiState.update { state ->
            val newSelected = state.selection.selectedFiles.toMutableMap()
            // For example, with {1, 2} selected, toggling file 2 leaves {1} and toggling file 3
            // gives {1, 2, 3}. Both cases force select mode on.
            if (newSelected.containsKey(file.id)) {
                newSelected.remove(file.id)
            } else {
                newSelected[file.id] = file
            }
            state.copy(
                selection = state.selection.copy(
                    selectMode = true,
                    selectedFiles = newSelected
                )
            )
        }
    }
    
    /**
     * 清空选择
     */
    fun clearSelection() {
        _uiState.update { state ->
            state.copy(
                selection = state.selection.copy(selectedFiles = emptyMap())
            )
        }
    }
    
    /**
     * 全选当前可见文件
     */
    fun selectAllVisible(files: List<FileItem>) {
        // Goes through addToSelection, so it merges into the existing selection and turns select
        // mode on.
        addToSelection(files)
    }
    
    /**
     * 开始 Shift 多选
     */
    fun startShiftSelect(key: String, startId: Int) {
        // Records only the anchor key and start id. The selected files and the mode flag are left
        // as they are.
        _uiState.update { state ->
            state.copy(
                selection = state.selection.copy(
                    shiftSelect = ShiftSelectState(key, startId)
                )
            )
        }
    }
    
    /**
     * 完成 Shift 多选
     */
    fun completeShiftSelect(files: List<FileItem>) {
        _uiState.update { state ->
            if (state.selection.shiftSelect != null) {
                val newSelected = state.selection.selectedFiles.toMutableMap()
                files.forEach { newSelected[it.id] = it }
                state.copy(
                    selection = state.selection.copy(
                        selectedFiles = newSelected,
                        shiftSelect = null
                    )
                )
            } else {
                state
            }
        }
    }
    
    /**
     * 取消 Shift 多选
     */
    fun clearShiftSelect() {
        _uiState.update { state ->
            state.copy(
                selection = state.selection.copy(shiftSelect = null)
            )
        }
    }
    
    // ==================== 文件详情列表操作 ====================
    
    /**
     * 设置滑动文件列表
     */
    fun setFileDetailList(
        files: List<FileDetailItem>,
        duplicateFiles: Map<String, List<Int>> = emptyMap(),
        initialIndex: Int = 0
    ) {
        // Replaces the whole detail state. Unlike setCurrentFileIndex, initialIndex is stored
        // without clamping.
        _uiState.update { state ->
            state.copy(
                fileDetail = FileDetailState(
                    files = files,
                    duplicateFiles = duplicateFiles,
                    currentIndex = initialIndex
                )
            )
        }
    }
    
    /**
     * 设置当前文件索引
     */
    fun setCurrentFileIndex(index: Int) {
        // Clamps to 0..size-1. With 5 files, 7 becomes 4 and -1 becomes 0. With no files the upper
        // bound is raised from -1 to 0, which keeps coerceIn from getting an empty range, so the
        // index becomes 0.
        _uiState.update { state ->
            state.copy(
                fileDetail = state.fileDetail.copy(
                    currentIndex = index.coerceIn(0, (state.fileDetail.files.size - 1).coerceAtLeast(0))
                )
            )
        }
    }
    
    /**
     * 滑到下一个文件
     */
    fun nextFile(): Boolean {
        // update may run its lambda more than once under contention, so each run sets moved
        // afresh; it reports whether the committed state advanced the index.
        var moved = false
        // The step depends on FileDetailState.hasNext, so the index moves by at most one and only
        // when that flag allows it.
        _uiState.update { state ->
            moved = state.fileDetail.hasNext
            if (moved) {
                state.copy(
                    fileDetail = state.fileDetail.copy(
                        currentIndex = state.fileDetail.currentIndex + 1
                    )
                )
            } else {
                state
            }
        }
        return moved
    }
    
    /**
     * 滑到上一个文件
     */
    fun previousFile(): Boolean {
        var moved = false
        // Same retry rule as nextFile: moved reflects the lambda run whose result was committed,
        // and is false when already at the first item.
        _uiState.update { state ->
            moved = state.fileDetail.hasPrevious
            // Moves back by one only when hasPrevious holds. Otherwise the state is returned
            // unchanged and moved stays false.
            if (moved) {
                state.copy(
                    fileDetail = state.fileDetail.copy(
                        currentIndex = state.fileDetail.currentIndex - 1
                    )
                )
            } else {
                state
            }
        }
        return moved
    }
    
    /**
     * 清空文件详情列表
     */
    fun clearFileDetail() {
        // Drops the list, the duplicate map and the index together by going back to the default
        // FileDetailState.
        _uiState.update { state ->
            state.copy(fileDetail = FileDetailState())
        }
    }
    
    // ==================== 应用状态操作 ====================
    
    /**
     * 切换显示列表
     */
    fun setNowShowListKey(key: String) {
        _uiState.update { state ->
            state.copy(app = state.app.copy(key = key))
        }
    }
    
    /**
     * 设置缩略图比例
     */
    fun setThumbAspect(aspect: ThumbAspect) {
        _uiState.update { state ->
            state.copy(app = state.app.copy(aspect = aspect))
        }
    }
    
    /**
     * 设置缩放级别
     */
    fun setZoomLevel(level: Int) {
        // Zoom is limited to 0..3, so 5 is stored as 3 and -2 as 0.
        _uiState.update { state ->
            state.copy(app = state.app.copy(zoomLevel = level.coerceIn(0, 3)))
        }
    }
    
    /**
     * 放大
     */
    fun zoomIn() {
        _uiState.update { state ->
            val newLevel = (state.app.zoomLevel + 1).coerceAtMost(3)
            state.copy(app = state.app.copy(zoomLevel = newLevel))
        }
    }
    
    /**
     * 缩小
     */
    fun zoomOut() {
        _uiState.update { state ->
            val newLevel = (state.app.zoomLevel - 1).coerceAtLeast(0)
            state.copy(app = state.app.copy(zoomLevel = newLevel))
        }
    }
    
    // ==================== 滚动状态操作 ====================
    
    /**
     * 更新滚动位置
     */
    fun updateScrollOffset(offset: Int) {
        // Every offset update marks the list as scrolling. Only stopScrolling clears that flag.
        _uiState.update { state ->
            state.copy(
                scroll = state.scroll.copy(
                    offset = offset,
                    isScrolling = true
                )
            )
        }
    }
    
    /**
     * 停止滚动
     */
    fun stopScrolling() {
        _uiState.update { state ->
            state.copy(scroll = state.scroll.copy(isScrolling = false))
        }
    }
    
    /**
     * 设置当前月份索引
     */
    fun updateCurrentMonthIndex(index: Int) {
        // The month index is stored as given, with no range check against the loaded months.
        _uiState.update { state ->
            state.copy(scroll = state.scroll.copy(monthIndex = index))
        }
    }
    
    /**
     * 设置总高度
     */
    fun setTotalHeight(height: Int) {
        _uiState.update { state ->
            state.copy(scroll = state.scroll.copy(totalHeight = height))
        }
    }
    
    // ==================== 时间轴操作 ====================
    
    /**
     * 设置时间轴数据
     */
    fun setTimelineData(data: List<TimelineItem>) {
        // Sets the top-level timelineItems. This is separate from timeline.items, which
        // setTimelineMonthInfo writes.
        _uiState.update { it.copy(timelineItems = data) }
    }
    
    /**
     * 更新时间轴位置
     */
    fun updateTimelinePosition(percentage: Float) {
        // The percentage is stored unclamped.
        _uiState.update { state ->
            state.copy(timeline = state.timeline.copy(percentage = percentage))
        }
    }
    
    /**
     * 设置时间轴月份信息
     */
    fun setTimelineMonthInfo(items: List<TimelineMonthInfo>) {
        _uiState.update { state ->
            state.copy(timeline = state.timeline.copy(items = items))
        }
    }
    
    /**
     * 开始时间轴拖拽
     */
    fun startTimelineDrag() {
        // Dragging and seeking are always set together here and cleared together in
        // endTimelineDrag.
        _uiState.update { state ->
            state.copy(
                timeline = state.timeline.copy(
                    isDragging = true,
                    isSeeking = true
                )
            )
        }
    }
    
    /**
     * 结束时间轴拖拽
     */
    fun endTimelineDrag() {
        _uiState.update { state ->
            state.copy(
                timeline = state.timeline.copy(
                    isDragging = false,
                    isSeeking = false
                )
            )
        }
    }
    
    // ==================== 月份数据管理 ====================
    
    /**
     * 加载月份数据
     */
    fun loadMonthData(monthKey: String, monthData: MonthData) {
        _uiState.update { state ->
            val newLoadedMonths = state.monthData.loadedMonths.toMutableMap()
            // files is the day groups flattened in order, so two days with 3 and 2 files give 5
            // files and 2 dayGroups. totalCount is copied from MonthData, not counted from the
            // lists. Loading the same key again replaces its entry.
            newLoadedMonths[monthKey] = MonthDataInfo(
                monthKey = monthKey,
                files = monthData.result.flatMap { it.list },
                dayGroups = monthData.result.map { 
                    DayDataInfo(it.day, it.list, it.ids, it.addr) 
                },
                totalCount = monthData.totalCount
            )
            // Removing the key from loadingMonths ends the loading mark set by markMonthLoading in
            // the same snapshot that stores the data.
            state.copy(
                monthData = state.monthData.copy(
                    loadedMonths = newLoadedMonths,
                    loadingMonths = state.monthData.loadingMonths - monthKey
                )
            )
        }
    }
    
    /**
     * 标记月份为加载中
     */
    fun markMonthLoading(monthKey: String) {
        // Adds the key to the in-progress collection that needsLoadMonth checks.
        _uiState.update { state ->
            state.copy(
                monthData = state.monthData.copy(
                    loadingMonths = state.monthData.loadingMonths + monthKey
                )
            )
        }
    }
    
    /**
     * 检查是否需要加载月份数据
     */
    fun needsLoadMonth(monthKey: String): Boolean {
        // Reads a single snapshot outside update, so the answer holds only at that moment and does
        // not reserve the month. The caller must still call markMonthLoading.
        val state = _uiState.value.monthData
        return !state.isMonthLoaded(monthKey) && !state.isMonthLoading(monthKey)
    }
    
    // ==================== 列表行数据操作 ====================
    
    /**
     * 设置列表行数据
     */
    fun setListRowData(data: List<ListRowData>) {
        _uiState.update { it.copy(listRowData = data) }
    }
    
    /**
     * 根据年月查找对应的 offset
     */
    fun scrollToMonth(year: Int, month: Int): Int? {
        // Returns the offset of the first MONTH_TOP or MONTH row for that year and month in list
        // order, or null when no row matches.
        return _uiState.value.listRowData.find { 
            (it.renderType == RenderType.MONTH_TOP ||
            it.renderType == RenderType.MONTH) &&
            it.year == year && it.month == month
        }?.offset
    }
    
    /**
     * 滚动到指定日期
     */
    fun scrollToDay(targetDay: String): Int? {
        return _uiState.value.listRowData.find { 
            // Matches only HEADER rows whose day string is exactly equal. It returns null when
            // nothing matches.
            it.renderType == RenderType.HEADER &&
            it.day == targetDay
        }?.offset
    }
    
    // ==================== 刷新、加载与错误处理 ====================
    
    /**
     * 开始刷新
     */
    fun startRefresh() {
        // isRefreshPending is left unchanged here and is cleared only in finishRefresh.
        _uiState.update { it.copy(isRefreshing = true) }
    }
    
    /**
     * 完成刷新
     */
    fun finishRefresh() {
        // Clears both refresh flags at once, whatever their previous values.
        _uiState.update { it.copy(isRefreshing = false, isRefreshPending = false) }
    }
    
    /**
     * 设置加载中状态
     */
    fun setLoading(loading: Boolean) {
        // The loading flag lives in the app sub-state, apart from the refresh flags above.
        _uiState.update { state ->
            state.copy(app = state.app.copy(loading = loading))
        }
    }
    
    /**
     * 设置错误信息
     */
    fun setError(error: String?) {
        // The message is written both to app.error and to the top-level error so readers of either
        // field see the same value. Passing null clears both, as clearError does.
        _uiState.update { state ->
            state.copy(
                app = state.app.copy(error = error),
                error = error
            )
        }
    }
    
    /**
     * 清除错误
     */
    fun clearError() {
        _uiState.update { state ->
            state.copy(
                app = state.app.copy(error = null),
                error = null
            )
        }
    }
    
    // ==================== 主题操作 ====================
    
    /**
     * 设置主题
     */
    fun setTheme(theme: AlbumTheme) {
        _uiState.update { it.copy(theme = theme) }
    }
    
    // ==================== 便捷属性访问 ====================
    
    /**
     * 获取选中的文件列表
     */
    fun getSelectedFiles(): List<FileItem> {
        // Reads the current snapshot without update, so a later change is not reflected in the
        // returned list.
        return _uiState.value.selection.getSelectedFileList()
    }
    
    /**
     * 获取选中文件数量
     */
    fun getSelectedCount(): Int {
        // Uses the same single read of the current selection as getSelectedFiles.
        return _uiState.value.selection.getSelectedCount()
    }
    
    /**
     * 是否处于选择模式
     */
    fun isInSelectMode(): Boolean {
        return _uiState.value.selection.selectMode
    }
    
    /**
     * 重置所有状态
     */
    fun reset() {
        // Assigns the value directly instead of using update. Every field goes back to its
        // default, including theme, selection and loaded months, and this write replaces whatever
        // state was there before.
        _uiState.value = PhotosUiState()
    }
}
