/*
 * Draws one row of a virtualized photo timeline. The caller builds the object from precomputed
 * ListRowData rows, layout parameters, server access data, selection state and callbacks, then
 * invokes it with a lazy-list index. The row's renderType picks the composable that draws it.
 * Month rows get only year, month and count. Day headers get that day's photos plus select-all and
 * menu callbacks. Photo rows get everything needed to fetch, click and select images. Nothing here
 * changes the constructor values, so new rows or a new selection arrive with a new instance.
 */
package com.teldarix.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.teldarix.data.models.FileItem
import com.teldarix.data.models.ListRowData
import com.teldarix.data.models.RenderType
import com.teldarix.ui.state.PhotosUiState
import com.teldarix.utils.PhotosLayoutCalculator

/**
 * index passed to invoke must be a valid position in items, so the lazy list's item count has to
 * equal items.size.
 */
class PhotosVirtualListItems(
    private val items: List<ListRowData>,
    private val layoutParams: PhotosLayoutCalculator.LayoutParams,
    private val serverUrl: String,
    private val authHeader: Map<String, String>,
    private val selectMode: Boolean,
    private val selectedIds: Set<String>,
    private val onPhotoClick: (FileItem) -> Unit,
    private val onPhotoLongClick: (FileItem) -> Unit,
    private val onToggleSelection: (FileItem) -> Unit,
    private val uiState: PhotosUiState,
    private val onSelectDayAll: (ListRowData) -> Unit,
    private val onOpenDayMore: (ListRowData) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException rather than drawing an empty
        // row.
        val item = items[index]

        when (item.renderType) {
            // For both month row kinds, a null year or month falls back to 0.
            RenderType.MONTH_TOP -> {
                MonthTopItem(
                    year = item.year ?: 0,
                    month = item.month ?: 0
                )
            }
            RenderType.MONTH -> {
                MonthPlaceholderItem(
                    year = item.year ?: 0,
                    month = item.month ?: 0,
                    count = item.count ?: 0,
                    height = item.height
                )
            }
            RenderType.HEADER -> {
                // The Box fixes the header to item.height in dp and anchors the title at the
                // top-left, whatever height the title itself needs.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(item.height.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    DayTitleItem(
                        day = item.day ?: "",
                        list = item.list ?: emptyList(),
                        addr = item.addr,
                        theme = uiState.theme,
                        0L,
                        selectMode = selectMode,
                        selectedIds = selectedIds,
                        emptySet(),
                        onSelectAll = { onSelectDayAll(item) },
                        onMenuClick = { onOpenDayMore(item) }
                    )
                }
            }
            // A photo row gets the shared selection state and callbacks, so every row reacts to
            // the same selectMode and selectedIds.
            RenderType.DAY_ITEMS -> {
                PhotoRowItem(
                    list = item.list ?: emptyList(),
                    height = item.height,
                    layoutParams = layoutParams,
                    serverUrl = serverUrl,
                    authHeader = authHeader,
                    selectMode = selectMode,
                    selectedIds = selectedIds,
                    onPhotoClick = onPhotoClick,
                    onPhotoLongClick = onPhotoLongClick,
                    onToggleSelection = onToggleSelection
                )
            }
            else -> {}
        }
    }
}
