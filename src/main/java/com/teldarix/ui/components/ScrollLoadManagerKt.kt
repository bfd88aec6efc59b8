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
import com.teldarix.data.models.TimelineMonthInfo
import com.teldarix.ui.state.MonthDataState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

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

    // Restarting on listRowData or monthDataState recomputes loads against the new data instead of
    // a stale snapshot.
    LaunchedEffect(listState, listRowData, monthDataState) {
        snapshotFlow {
            val firstVisibleIndex = listState.firstVisibleItemIndex
            val visibleCount = listState.layoutInfo.visibleItemsInfo.size
            val firstVisibleOffset = listState.firstVisibleItemScrollOffset

            // 计算第一个可见项的绝对滚动位置
            var scrollPos = firstVisibleOffset
            // Summing heights of all rows above the first visible one gives an absolute pixel
            // offset; e.g. rows of 100, 120 and offset 30 at index 2 give 250. Rows missing from
            // listRowData count as 0.
            for (i in 0 until firstVisibleIndex) {
                scrollPos += listRowData.getOrNull(i)?.height ?: 0
            }
            val viewportHeight =
                listState.layoutInfo.viewportEndOffset - listState.layoutInfo.viewportStartOffset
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
                    // Only the loading flag is cleared; the last requested month list is kept.
                    loadState = loadState.copy(false)
                } else {
                    // 等待 200ms，期间滚动继续时本次收集会被 collectLatest 取消
                    delay(200)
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
            scrollPos
        }
            .distinctUntilChanged()
            .collectLatest { position ->
                val currentRowIndex = ScrollLoadManager.findVisibleMonthIndex(
                    position,
                    timelineInfo
                )

                scrollPosition = ScrollPosition(
                    position,
                    currentRowIndex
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
    val coroutineScope = rememberCoroutineScope()

    // Keyed on listRowData, so the lambdas are rebuilt to search the current rows when they change.
    return remember(listRowData) {
        ScrollToPosition(
            { row, column ->
                val itemIndex = ScrollLoadManager.findItemIndex(listRowData, row, column)
                // A negative index means no matching item, so no scroll is started.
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
                    // The first row whose bottom passes the offset holds it; e.g. rows 100, 120
                    // and offset 150 pick index 1 with 50 px into it. Offsets past the total
                    // height scroll nowhere.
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
