/*
 * On each call, collects the months covering the visible rows plus ten rows on either side,
 * clamped to the row list.
 */
package com.teldarix.ui.components

import androidx.compose.foundation.lazy.LazyListState
import com.teldarix.data.models.ListRowData

private class VisibleMonthsProvider(
    private val listState: LazyListState,
    private val listRowData: List<ListRowData>
) : () -> List<String> {
    override fun invoke(): List<String> {
        val firstIndex = listState.firstVisibleItemIndex
        // First index 20 with 5 visible rows gives 24, which the buffer widens to the range
        // 10..34.
        val lastIndex = firstIndex + listState.layoutInfo.visibleItemsInfo.size - 1
        val buffer = 10
        val safeStart = maxOf(0, firstIndex - buffer)
        // With no rows this gives -1, below safeStart.
        val safeEnd = minOf(listRowData.size - 1, lastIndex + buffer)
        return findVisibleMonthsInRange(listRowData, safeStart, safeEnd)
    }
}
