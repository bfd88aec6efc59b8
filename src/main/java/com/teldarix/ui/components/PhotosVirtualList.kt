/*
 * Renders a photo timeline as one lazy column in which each precomputed row from PhotosUiState is
 * drawn according to its render type: a thin month marker, a month placeholder showing a label and
 * a photo count, a day title with select-all, or a row of photo cells. Two effects observe the
 * shared list state. One turns the visible index range into the keys of on-screen month
 * placeholders and passes them to onLoadMonthData. The other reports the first visible index and
 * offset. Selection and deletion sets flow down from uiState, and taps flow back out as photo ids
 * or day strings.
 */
package com.teldarix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldarix.data.models.FileItem
import com.teldarix.data.models.ListRowData
import com.teldarix.data.models.RenderType
import com.teldarix.ui.state.AlbumTheme
import com.teldarix.ui.state.PhotosUiState
import com.teldarix.utils.PhotosLayoutCalculator.LayoutParams
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun PhotosVirtualList(
    uiState: PhotosUiState,
    layoutParams: LayoutParams,
    serverUrl: String,
    authHeader: Map<String, String>,
    onPhotoClick: (Int) -> Unit,
    onPhotoLongClick: (Int) -> Unit,
    onToggleSelection: (Int) -> Unit,
    onSelectDayAll: (String) -> Unit,
    onOpenDayMore: (String) -> Unit,
    onLoadMonthData: (List<String>) -> Unit,
    onScrollPositionChanged: (firstVisibleIndex: Int, firstVisibleItemOffset: Int) -> Unit = { _, _ -> },
    startTime: Long = 0L,
    modifier: Modifier = Modifier
) {
    // Remembered across recompositions and shared by both effects and the LazyColumn, so the
    // effects read the same scroll position the list draws.
    val listState = rememberLazyListState()
    val listRowData = uiState.listRowData
    // Only the keys of the selectedFiles map are used, as the set of selected photo ids.
    val selectedFiles = uiState.selection.selectedFiles.keys
    val selectMode = uiState.selection.selectMode
    val monthData = uiState.monthData

    // Request data for the months whose rows are currently on screen
    LaunchedEffect(listRowData, monthData) {
        // The effect restarts whenever listRowData or monthData changes, so the flow always scans
        // the current rows. For example, if rows 10 to 14 are visible and rows 11 and 13 are MONTH
        // placeholders with keys A and B, the flow emits [A, B]. distinctUntilChanged then drops
        // repeats of that list while small scrolls keep the same placeholders on screen.
        snapshotFlow {
            val visibleItems = listState.layoutInfo.visibleItemsInfo
            if (visibleItems.isEmpty()) {
                emptyList()
            } else {
                // Only MONTH placeholder rows are counted, so a month is requested only while its
                // placeholder is within the visible range; loaded months have none.
                findVisibleMonthsInRange(listRowData, visibleItems.first().index, visibleItems.last().index)
            }
        }
            .distinctUntilChanged()
            .collectLatest { months ->
                if (months.isNotEmpty()) onLoadMonthData(months)
            }
    }

    LaunchedEffect(listState) {
        // Keyed on the remembered listState, so this runs once for the composable's lifetime.
        // Pairing the index with the offset means a call happens on any pixel scroll, but not on
        // layout changes that leave both values unchanged.
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .distinctUntilChanged()
            .collectLatest { (index, offset) ->
                onScrollPositionChanged(index, offset)
            }
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
    ) {
        // Each row's m is used as its lazy key, so m must be unique across listRowData; Compose
        // throws on duplicate keys. The contentType lets rows of the same render type reuse each
        // other's compositions.
        items(
            listRowData,
            key = { it.m },
            contentType = { it.renderType },
        ) { row ->
            when (row.renderType) {
                // Null year, month and count fall back to 0 instead of failing.
                RenderType.MONTH_TOP -> MonthTopItem(year = row.year ?: 0, month = row.month ?: 0)
                RenderType.MONTH -> MonthPlaceholderItem(
                    year = row.year ?: 0,
                    month = row.month ?: 0,
                    count = row.count ?: 0,
                    height = row.height,
                )
                // A null day becomes an empty string, and that empty string is also what the
                // select-all and open-more callbacks receive.
                RenderType.HEADER -> DayTitleItem(
                    day = row.day ?: "",
                    photoList = row.list ?: emptyList(),
                    addr = row.addr,
                    theme = uiState.theme,
                    startTime = startTime,
                    selectMode = selectMode,
                    selectedIds = selectedFiles,
                    deletedIds = uiState.deletedIds,
                    onSelectAll = { onSelectDayAll(row.day ?: "") },
                    onOpenMore = { onOpenDayMore(row.day ?: "") },
                )
                else -> PhotoRowItem(
                    photos = row.list ?: emptyList(),
                    rowHeight = row.height,
                    params = layoutParams,
                    serverUrl = serverUrl,
                    authHeader = authHeader,
                    selectMode = selectMode,
                    selectedIds = selectedFiles,
                    onPhotoClick = onPhotoClick,
                    onPhotoLongClick = onPhotoLongClick,
                    onToggleSelection = onToggleSelection,
                )
            }
        }
    }
}

/**
 * Collects the distinct non-empty m keys of MONTH rows between startIndex and endIndex inclusive.
 * mutableSetOf keeps insertion order, so keys come out in list order without duplicates.
 */
internal fun findVisibleMonthsInRange(
    listRowData: List<ListRowData>,
    startIndex: Int,
    endIndex: Int
): List<String> {
    val months = mutableSetOf<String>()
    // Only the end is clamped to the last row; getOrNull skips any start index outside the list.
    // For example, with 5 rows and a range of 3 to 9, only rows 3 and 4 are checked. With an empty
    // list the loop runs from the start index up to -1, which is an empty range for any start
    // index of 0 or more.
    for (i in startIndex..endIndex.coerceAtMost(listRowData.size - 1)) {
        val item = listRowData.getOrNull(i)
        if (item != null && item.renderType == RenderType.MONTH) {
            val m = item.m.takeIf { it.isNotEmpty() }
            if (m != null) months.add(m)
        }
    }
    return months.toList()
}

@Composable
private fun MonthTopItem(
    year: Int,
    month: Int,
    modifier: Modifier = Modifier
) {
    // Draws a 1 dp tall, full-width empty box as the marker row for a month.
    Box(modifier = modifier.height(1.dp).fillMaxWidth())
}

@Composable
private fun MonthPlaceholderItem(
    year: Int,
    month: Int,
    count: Int,
    height: Int,
    modifier: Modifier = Modifier
) {
    // Takes the row's precomputed height in dp and centres the year-month label above the photo
    // count.
    Box(
        modifier = modifier
            .height(height.dp)
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "${year}年${month}月",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "${count}张照片",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun DayTitleItem(
    day: String,
    photoList: List<FileItem>,
    addr: String?,
    theme: AlbumTheme,
    startTime: Long,
    selectMode: Boolean,
    selectedIds: Set<Int>,
    deletedIds: Set<Int>,
    onSelectAll: () -> Unit,
    onOpenMore: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Recomputed only when the photo list or either id set changes. Deleted photos are ignored,
    // and a day with no remaining photos never counts as all selected. For example, with ids 1, 2
    // and 3, deleted {3} and selected {1, 2}, the result is true.
    val isAllSelected = remember(photoList, selectedIds, deletedIds) {
        val activePhotos = photoList.filter { it.id !in deletedIds }
        activePhotos.isNotEmpty() && activePhotos.all { it.id in selectedIds }
    }
    DayTitle(
        day = day,
        photoList = photoList,
        addr = addr,
        theme = theme,
        startTime = startTime,
        showSelectAll = selectMode,
        isSelectedAll = isAllSelected,
        hideCheckBox = false,
        deletedFileIds = deletedIds,
        onSelectAll = onSelectAll,
        onOpenDayAll = onOpenMore,
        modifier = modifier,
    )
}

@Composable
private fun PhotoRowItem(
    photos: List<FileItem>,
    rowHeight: Int,
    params: LayoutParams,
    serverUrl: String,
    authHeader: Map<String, String>,
    selectMode: Boolean,
    selectedIds: Set<Int>,
    onPhotoClick: (Int) -> Unit,
    onPhotoLongClick: (Int) -> Unit,
    onToggleSelection: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // The outer box is rowHeight tall, while the inner row is only imageHeight tall and pinned to
    // the top, so the difference becomes empty space below the images.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(rowHeight.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(params.imageHeight.dp),
            horizontalArrangement = Arrangement.spacedBy(params.imageSpace.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (item in photos) {
                // Keying by photo id ties each cell's composition state to its photo rather than
                // to its position when the row's contents change.
                key(item.id) {
                    val isSelected = selectedIds.contains(item.id)
                    // imageHeight is passed for both width and height, but the cell's on-screen
                    // width comes from weight(1f) in the Row.
                    FileItemComponent(
                        fileItem = item,
                        imageWidth = params.imageHeight,
                        imageHeight = params.imageHeight,
                        serverUrl = serverUrl,
                        authHeader = authHeader,
                        isSelected = isSelected,
                        isPressed = false,
                        isSelectMode = selectMode,
                        showCheckBox = selectMode,
                        onShortClick = { onPhotoClick(item.id) },
                        onLongClick = { onPhotoLongClick(item.id) },
                        onToggleSelection = { onToggleSelection(item.id) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // Fill the remaining columns so partial rows keep the same cell width
            if (photos.size < params.colNum) {
                // For example, with colNum 4 and 3 photos, one spacer is added, so each of the
                // four slots takes an equal share of the width left after spacing.
                repeat(params.colNum - photos.size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
