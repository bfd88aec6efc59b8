/*
 * After a short delay, turns the first visible row and its scroll offset into an absolute
 * position, finds the month containing it, and reports both.
 */
package com.teldarix.ui.components

import com.teldarix.data.models.ListRowData
import com.teldarix.ui.state.PhotosUiState
import com.teldarix.utils.PhotosLayoutCalculator
import kotlinx.coroutines.delay

private suspend fun reportScrollPosition(
    indexScrollPair: Pair<Int, Int>,
    listRowData: List<ListRowData>,
    uiState: PhotosUiState,
    onScrollPositionChanged: (Int, Int) -> Unit
) {
    // Wait briefly before reporting the position
    delay(50)
    
    val (index, scrollOffset) = indexScrollPair
    // A row at offset 1200 scrolled 40 into gives 1240; an index past the rows counts as offset 0.
    val scrollPosition = (listRowData.getOrNull(index)?.offset ?: 0) + scrollOffset
    val monthIndex = PhotosLayoutCalculator.findMonthIndexByOffset(scrollPosition, uiState.timeline.items)
    onScrollPositionChanged(scrollPosition, monthIndex)
}
