package com.teldarix.ui.components

import com.teldarix.data.models.ListRowData
import com.teldarix.data.models.RenderType
import com.teldarix.data.models.TimelineMonthInfo
import com.teldarix.ui.state.MonthDataState

object ScrollLoadManager {
    /**
     * Pixels added above and below the viewport when deciding which months to fetch.
     */
    private const val LOAD_THRESHOLD = 1000
    private const val MIN_LOAD_COUNT = 1000
    private const val MAX_LOAD_COUNT = 3000
    const val DEBOUNCE_DELAY = 200L

    fun calculateMonthsToLoad(
        listRowData: List<ListRowData>,
        scrollOffset: Int,
        viewportHeight: Int,
        monthDataState: MonthDataState
    ): List<String> {
        // An empty row list loads nothing.
        if (listRowData.isEmpty()) return emptyList()

        // Rows within LOAD_THRESHOLD of the viewport on either side are considered
        val bufferStart = (scrollOffset - LOAD_THRESHOLD).coerceAtLeast(0)
        // Example: offset 5000, viewport 2000 gives a range of 4000 to 8000.
        val bufferEnd = scrollOffset + viewportHeight + LOAD_THRESHOLD

        val monthsToLoad = mutableListOf<String>()
        var totalCount = 0

        for (item in listRowData) {
            val itemEnd = item.offset + item.height

            // Overlap test with inclusive edges, so a row touching the buffer edge counts.
            if (item.offset <= bufferEnd && itemEnd >= bufferStart) {
                if (item.renderType == RenderType.MONTH) {
                    if (monthDataState.needsLoadMonth(item.m)) {
                        monthsToLoad.add(item.m)
                        totalCount += item.count ?: 0
                    }
                }
            }

            // Stops once about 3000 photos are queued; the month that crosses the limit is kept,
            // so the total can go over it.
            if (totalCount >= MAX_LOAD_COUNT) break
        }

        if (totalCount < MIN_LOAD_COUNT && monthsToLoad.isEmpty()) {
            return emptyList()
        }

        return monthsToLoad
    }

    /**
     * Returns -1 when the offset falls in no month's top-inclusive, bottom-exclusive span.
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

    fun findItemIndex(
        listRowData: List<ListRowData>,
        year: Int,
        month: Int,
        day: String? = null
    ): Int {
        for ((index, item) in listRowData.withIndex()) {
            when {
                // With a day given, only the day string is compared; year and month are ignored.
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
