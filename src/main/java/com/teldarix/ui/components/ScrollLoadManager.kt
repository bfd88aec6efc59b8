/*
 * Decides when scrolling a photo timeline should load month data, tracks which month is in view,
 * and scrolls to a month, a day or a pixel offset. The composables watch a LazyListState through
 * snapshotFlow. They rebuild an absolute offset by adding the heights of the rows above the first
 * visible one, then hand it to ScrollLoadManager, which scans row offsets and heights. The load
 * trigger debounces through collectLatest plus a delay, so onLoadNeeded fires only when a position
 * holds for DEBOUNCE_DELAY ms. Each watcher restarts when its keys change and keeps its latest
 * result in remembered Compose state.
 */
package com.teldarix.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.teldarix.data.models.ListRowData
import com.teldarix.data.models.RenderType
import com.teldarix.data.models.TimelineMonthInfo
import com.teldarix.ui.state.MonthDataState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

object ScrollLoadManager {
    /**
     * Padding added on each side of the viewport, in the same units as row offset and height.
     */
    private const val LOAD_THRESHOLD = 1000
    private const val MIN_LOAD_COUNT = 1000
    /**
     * Scanning stops once the chosen months hold at least this many items, as counted by
     * ListRowData.count.
     */
    private const val MAX_LOAD_COUNT = 3000
    /**
     * Milliseconds a load-worthy position must hold before onLoadNeeded runs.
     */
    const val DEBOUNCE_DELAY = 200L

    /**
     * Returns the keys (item.m) of MONTH rows that overlap the padded viewport and that
     * monthDataState still needs, in list order. item.offset is compared directly with
     * scrollOffset, so it must be measured from the list top. Example: scrollOffset 5000 and
     * viewport 2000 give the window 4000..8000, and a MONTH row at offset 7500 with height 900
     * overlaps it.
     */
    fun calculateMonthsToLoad(
        listRowData: List<ListRowData>,
        scrollOffset: Int,
        viewportHeight: Int,
        monthDataState: MonthDataState
    ): List<String> {
        if (listRowData.isEmpty()) return emptyList()

        // Rows within LOAD_THRESHOLD of the viewport on either side are considered
        val bufferStart = (scrollOffset - LOAD_THRESHOLD).coerceAtLeast(0)
        val bufferEnd = scrollOffset + viewportHeight + LOAD_THRESHOLD

        val monthsToLoad = mutableListOf<String>()
        var totalCount = 0

        for (item in listRowData) {
            val itemEnd = item.offset + item.height

            // Both ends are inclusive, so a row that only touches the window edge still counts.
            if (item.offset <= bufferEnd && itemEnd >= bufferStart) {
                if (item.renderType == RenderType.MONTH) {
                    if (monthDataState.needsLoadMonth(item.m)) {
                        monthsToLoad.add(item.m)
                        // A null count adds nothing, so such months never move the total toward
                        // MAX_LOAD_COUNT.
                        totalCount += item.count ?: 0
                    }
                }
            }

            // The cap is checked after a month is added, so the last month can overshoot it: 2500
            // plus an 800-item month gives 3300, and then the scan stops.
            if (totalCount >= MAX_LOAD_COUNT) break
        }

        if (totalCount < MIN_LOAD_COUNT && monthsToLoad.isEmpty()) {
            return emptyList()
        }

        return monthsToLoad
    }

    /**
     * Linear search for the month whose span top..top+height, end excluded, holds scrollOffset. It
     * returns -1 for an empty list or an offset past every span.
     */
    fun findVisibleMonthIndex(
        scrollOffset: Int,
        timelineInfo: List<TimelineMonthInfo>
    ): Int {
        for ((index, month) in timelineInfo.withIndex()) {
            if (scrollOffset >= month.top && scrollOffset < month.top + month.height) {
                return index
            }
        }
        return -1
    }

    /**
     * With day set, returns the first HEADER row whose day matches and ignores year and month.
     * Without a day, returns the first MONTH_TOP or MONTH row for that year and month. Returns -1
     * when nothing matches.
     */
    fun findItemIndex(
        listRowData: List<ListRowData>,
        year: Int,
        month: Int,
        day: String? = null
    ): Int {
        for ((index, item) in listRowData.withIndex()) {
            when {
                day != null && item.renderType == RenderType.HEADER && item.day == day -> {
                    return index
                }
                day == null && (item.renderType == RenderType.MONTH_TOP || item.renderType == RenderType.MONTH) &&
                        item.year == year && item.month == month -> {
                    return index
                }
            }
        }
        return -1
    }
}

/**
 * Compose 版本的滚动加载触发 Hook
 */
@Composable
fun useScrollLoadTrigger(
    listState: LazyListState,
    listRowData: List<ListRowData>,
    monthDataState: MonthDataState,
    onLoadNeeded: (List<String>) -> Unit
): ScrollLoadState {
    var loadState by remember {
        mutableStateOf(ScrollLoadState())
    }

    // These keys restart the collector, so new rows or a new month state are scanned afresh.
    LaunchedEffect(listState, listRowData, monthDataState) {
        snapshotFlow {
            val firstVisibleIndex = listState.firstVisibleItemIndex
            val visibleCount = listState.layoutInfo.visibleItemsInfo.size
            val firstVisibleOffset = listState.firstVisibleItemScrollOffset

            // 计算第一个可见项的绝对滚动位置
            var scrollPos = firstVisibleOffset
            // Rows missing from listRowData add 0. Example: heights 300 and 200 with in-row offset
            // 50 at index 2 give 550. The walk is linear in firstVisibleIndex and runs on every
            // snapshot change.
            for (i in 0 until firstVisibleIndex) {
                scrollPos += listRowData.getOrNull(i)?.height ?: 0
            }
            val viewportHeight =
                listState.layoutInfo.viewportEndOffset - listState.layoutInfo.viewportStartOffset
            // ScrollInfo is a data class, so distinctUntilChanged drops frames where all four
            // values are unchanged.
            ScrollInfo(scrollPos, viewportHeight, firstVisibleIndex, visibleCount)
        }
            .distinctUntilChanged()
            .collectLatest { info ->
                val monthsToLoad = ScrollLoadManager.calculateMonthsToLoad(
                    listRowData,
                    info.scrollOffset,
                    info.viewportHeight,
                    monthDataState
                )

                if (monthsToLoad.isEmpty()) {
                    // copy(false) clears only isLoading and keeps the previous lastLoadedMonths.
                    loadState = loadState.copy(false)
                } else {
                    // 等待 200ms，期间滚动继续时本次收集会被 collectLatest 取消
                    delay(ScrollLoadManager.DEBOUNCE_DELAY)
                    // isLoading turns true only after onLoadNeeded returns, and it stays true
                    // until a later scan finds nothing to load.
                    onLoadNeeded(monthsToLoad)
                    loadState = loadState.copy(true, monthsToLoad)
                }
            }
    }

    return loadState
}

/**
 * Compose 版本的滚动位置监听 Hook
 */
@Composable
fun useScrollPosition(
    listState: LazyListState,
    listRowData: List<ListRowData>,
    timelineInfo: List<TimelineMonthInfo>
): ScrollPosition {
    // Starts at offset 0 with no visible month (-1).
    var scrollPosition by remember {
        mutableStateOf(ScrollPosition())
    }

    LaunchedEffect(listState, listRowData, timelineInfo) {
        snapshotFlow {
            val firstVisibleIndex = listState.firstVisibleItemIndex
            val firstVisibleOffset = listState.firstVisibleItemScrollOffset

            // 计算第一个可见项的绝对滚动位置
            var scrollPos = firstVisibleOffset
            for (i in 0 until firstVisibleIndex) {
                scrollPos += listRowData.getOrNull(i)?.height ?: 0
            }
            // Only the offset is emitted, so viewport or visible-count changes alone trigger no
            // new month lookup.
            scrollPos
        }
            .distinctUntilChanged()
            .collectLatest { position ->
                val monthIndex = ScrollLoadManager.findVisibleMonthIndex(
                    position,
                    timelineInfo
                )

                // monthIndex is -1 whenever the offset lies outside every timelineInfo span.
                scrollPosition = ScrollPosition(
                    position,
                    monthIndex
                )
            }
    }

    return scrollPosition
}

/**
 * Compose 版本的滚动到指定位置 Hook
 */
@Composable
fun useScrollToPosition(
    listState: LazyListState,
    listRowData: List<ListRowData>
): ScrollToPosition {
    // Scrolls launch in this composable's scope and are cancelled when it leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Keyed on listRowData, so the lambdas are rebuilt to search the current rows when they change.
    return remember(listRowData) {
        ScrollToPosition(
            { year, month ->
                val itemIndex = ScrollLoadManager.findItemIndex(listRowData, year, month)
                // An unknown month leaves the list where it is.
                if (itemIndex >= 0) {
                    coroutineScope.launch {
                        listState.animateScrollToItem(itemIndex, 0)
                    }
                }
            },
            { targetDay ->
                val itemIndex = ScrollLoadManager.findItemIndex(listRowData, 0, 0, targetDay)
                if (itemIndex >= 0) {
                    coroutineScope.launch {
                        listState.animateScrollToItem(itemIndex, 0)
                    }
                }
            },
            { offset ->
                var currentHeight = 0
                for ((index, row) in listRowData.withIndex()) {
                    val rowHeight = row.height
                    if (currentHeight + rowHeight > offset) {
                        // 滚动到包含该偏移的行，并保留行内偏移
                        coroutineScope.launch {
                            listState.animateScrollToItem(index, offset - currentHeight)
                        }
                        break
                    }
                    currentHeight += rowHeight
                }
            }
        )
    }
}
