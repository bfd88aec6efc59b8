/*
 * Turns a photo timeline into a flat list of rows, each with a pixel height and a running offset,
 * and answers scroll lookups over that list. Window width and zoom level pick a column count and a
 * square tile size (getColNum, then calcImageSize, bundled by LayoutParams.create). calcListData
 * uses those sizes to walk the months in order. Loaded months get a month marker, day headers and
 * tile rows; other months get one estimated placeholder row. The find functions search the
 * resulting offsets and the per-month timeline summary linearly.
 */
package com.teldarix.utils

import com.teldarix.data.models.DayData
import com.teldarix.data.models.DayHeightInfo
import com.teldarix.data.models.FileItem
import com.teldarix.data.models.ListRowData
import com.teldarix.data.models.MonthData
import com.teldarix.data.models.RenderType
import com.teldarix.data.models.TimelineItem
import com.teldarix.data.models.TimelineMonthInfo
import kotlin.math.ceil

/**
 * 照片列表布局计算器。
 */
object PhotosLayoutCalculator {

    /**
     * Widths are compared with strict greater-than, so a window exactly 1200 wide falls into the
     * lg tier, not xl.
     */
    private const val WIDTH_XL = 1200
    private const val WIDTH_LG = 1000
    private const val WIDTH_MD = 500
    private const val WIDTH_SM = 400

    /**
     * calcDayTotalHeight and estimateMonthHeight add this constant directly, not
     * LayoutParams.dayHeaderHeight, so changing the header height in LayoutParams alone does not
     * change their results.
     */
    const val DAY_HEADER_HEIGHT = 40
    const val MONTH_TOP_HEIGHT = 1

    private data class ColumnConfig(val xl: Int, val lg: Int, val md: Int, val sm: Int, val xs: Int)

    /**
     * Columns per width tier for zoom levels 0 to 3; each higher level gives more, smaller tiles.
     */
    private val SIZE_MAP = mapOf(
        0 to ColumnConfig(6, 5, 4, 3, 2),
        1 to ColumnConfig(8, 6, 5, 4, 3),
        2 to ColumnConfig(10, 8, 6, 5, 4),
        3 to ColumnConfig(12, 10, 8, 6, 5),
    )

    fun getColNum(windowWidth: Int, zoomLevel: Int): Int {
        /**
         * An unknown zoom level uses level 1's columns, so zoom 7 at width 1100 gives 6.
         */
        val config = SIZE_MAP[zoomLevel] ?: SIZE_MAP[1] ?: ColumnConfig(8, 6, 5, 4, 3)
        return when {
            windowWidth > WIDTH_XL -> config.xl
            windowWidth > WIDTH_LG -> config.lg
            windowWidth > WIDTH_MD -> config.md
            windowWidth > WIDTH_SM -> config.sm
            else -> config.xs
        }
    }

    data class ImageSizeResult(val imageHeight: Int, val imageSpace: Float, val colNum: Int)

    fun calcImageSize(windowWidth: Int, zoomLevel: Int): ImageSizeResult {
        val defaultSpace = 3
        val compactSpace = 2
        /**
         * Zoom 1 uses the compact space of 2; every other level, including unknown ones, uses 3.
         */
        val imageSpace = when (zoomLevel) {
            1 -> compactSpace
            else -> defaultSpace
        }
        val columnGap = when (zoomLevel) {
            1 -> 2
            2 -> 1
            else -> 2
        }

        val colNum = getColNum(windowWidth, zoomLevel)
        /**
         * The division is on Ints, so the width is floored before the Float conversion. At width
         * 1100, zoom 0: 5 columns, gap 2, (1100 + 4 - 10) / 5 = 218, and tiles are square at 218.
         */
        val imgWidth = ((windowWidth + 4 - columnGap * colNum) / colNum).toFloat()
        val imgHeight = imgWidth.toInt()

        /**
         * The floored remainder is spread back across columns as a fractional space. Continuing
         * the example: (1100 + 3 - 218 * 5) / 5 = 2.6.
         */
        val realImageSpace = (windowWidth + imageSpace - imgWidth * colNum) / colNum
        return ImageSizeResult(imgHeight, realImageSpace, colNum)
    }

    fun getDayFilesHeight(
        imageHeight: Int,
        listLength: Int,
        colNum: Int,
        imageSpace: Float,
    ): Int {
        // The last row may be partial, so the count rounds up. For example, 7 items in 3 columns
        // make 3 rows. Each row is whole pixels, as splitToRows makes them.
        val parts = ceil(listLength.toFloat() / colNum)
        return parts.toInt() * (imageHeight + imageSpace).toInt()
    }

    fun calcDayTotalHeight(
        dayData: DayData,
        colNum: Int,
        imageHeight: Int,
        imageSpace: Float,
    ): Int {
        // The row count covers the entries in both list and ids.
        var total = dayData.list.size
        dayData.ids?.let { total += it.size }
        val parts = ceil(total.toFloat() / colNum)
        // Unlike getDayFilesHeight, this truncates once over all rows. With height 218, space 2.6
        // and 3 rows: 661.8 becomes 661, plus 40 gives 701.
        return (parts * (imageHeight + imageSpace)).toInt() + DAY_HEADER_HEIGHT
    }

    fun estimateMonthHeight(
        count: Int,
        colNum: Int,
        imageHeight: Int,
        imageSpace: Float,
    ): Int {
        val rows = ceil(count.toFloat() / colNum)
        // One header height is added per estimate. For 10 items in 5 columns at 220.6 per row: 2
        // rows give 441, plus 40 gives 481.
        return (rows * (imageHeight + imageSpace)).toInt() + DAY_HEADER_HEIGHT
    }

    fun splitToRows(
        list: List<FileItem>,
        day: String,
        startIndex: Int,
        colNum: Int,
        imageHeight: Int,
        imageSpace: Float,
    ): List<ListRowData> {
        // An empty list yields no rows, so the caller's row counter does not advance.
        if (list.isEmpty()) return emptyList()
        val result = mutableListOf<ListRowData>()
        var index = startIndex
        // step requires colNum to be positive, otherwise this throws. For 7 items in 3 columns,
        // the chunks start at 0, 3 and 6, and the last row holds one item.
        for (i in 0..list.size - 1 step colNum) {
            val rowList = list.subList(i, minOf(i + colNum, list.size))
            // Keys number on from startIndex, so 7 items with startIndex 10 give day_row_10
            // through day_row_12. The offset is left at 0 for the caller to fill in.
            result.add(
                ListRowData(
                    m = "${day}_row_$index",
                    renderType = RenderType.DAY_ITEMS,
                    height = (imageHeight + imageSpace).toInt(),
                    offset = 0,
                    day = day,
                    list = rowList.toList(),
                )
            )
            index++
        }
        return result
    }

    data class ListCalcResult(
        val totalHeight: Int,
        val totalRow: Int,
        val listAllData: List<ListRowData>,
        val dataForTimeline: List<TimelineMonthInfo>,
        val duplicateFiles: Map<String, List<Int>>,
        val allFileItems: List<FileItem>,
    )

    data class LayoutParams(
        val windowWidth: Int,
        val zoomLevel: Int,
        val dayHeaderHeight: Int = DAY_HEADER_HEIGHT,
        val imageHeight: Int,
        val imageSpace: Float,
        val colNum: Int,
    ) {
        companion object {
            /**
             * Derives the tile size, space and columns from the width and zoom so they stay
             * consistent; the header height keeps its default.
             */
            fun create(windowWidth: Int, zoomLevel: Int): LayoutParams {
                val sz = calcImageSize(windowWidth, zoomLevel)
                return LayoutParams(
                    windowWidth = windowWidth,
                    zoomLevel = zoomLevel,
                    imageHeight = sz.imageHeight,
                    imageSpace = sz.imageSpace,
                    colNum = sz.colNum,
                )
            }
        }
    }

    /**
     * Offsets accumulate in timeline order, so each row's offset is the sum of all earlier
     * heights. totalRow counts tile rows and placeholders but not month markers or day headers.
     */
    fun calcListData(
        timelineData: List<TimelineItem>,
        loadedMonthData: Map<String, MonthData>,
        layoutParams: LayoutParams,
    ): ListCalcResult {
        var accumulatedHeight = 0
        var totalRow = 0
        val listAllData = mutableListOf<ListRowData>()
        val dataForTimeline = mutableListOf<TimelineMonthInfo>()
        val duplicateFiles = mutableMapOf<String, List<Int>>()
        val allFileItems = mutableListOf<FileItem>()

        for (timelineMonth in timelineData) {
            val count = timelineMonth.count
            val year = timelineMonth.year
            val month = timelineMonth.month
            val monthKey = timelineMonth.m
            val days = mutableListOf<DayHeightInfo>()
            // The offset is captured before anything is added, so it is the month's top edge for
            // findMonthIndexByOffset.
            val monthTop = accumulatedHeight
            var monthTotalHeight = 0

            val monthData = loadedMonthData[monthKey]

            // A month whose data is loaded but has no days falls through to the estimated
            // placeholder.
            if (monthData != null && monthData.result.isNotEmpty()) {
                // Month top and day headers take height but are not counted as rows
                listAllData.add(
                    ListRowData(
                        m = "${monthKey}_top",
                        renderType = RenderType.MONTH_TOP,
                        height = MONTH_TOP_HEIGHT,
                        offset = accumulatedHeight,
                        year = year,
                        month = month,
                    )
                )
                accumulatedHeight += MONTH_TOP_HEIGHT
                monthTotalHeight += MONTH_TOP_HEIGHT

                for (dayData in monthData.result) {
                    val day = dayData.day
                    val addr = dayData.addr

                    listAllData.add(
                        ListRowData(
                            m = "${day}_header",
                            renderType = RenderType.HEADER,
                            height = layoutParams.dayHeaderHeight,
                            offset = accumulatedHeight,
                            day = day,
                            list = dayData.list,
                            addr = addr,
                        )
                    )
                    accumulatedHeight += layoutParams.dayHeaderHeight
                    monthTotalHeight += layoutParams.dayHeaderHeight

                    allFileItems.addAll(dayData.list)

                    // Row numbering continues from the running total, so row keys keep counting
                    // across days and months.
                    val startRow = totalRow
                    val rows = splitToRows(
                        dayData.list, day, startRow,
                        layoutParams.colNum, layoutParams.imageHeight, layoutParams.imageSpace,
                    )
                    for (row in rows) {
                        // The offset is stamped here because splitToRows leaves it at 0.
                        listAllData.add(row.copy(offset = accumulatedHeight))
                        accumulatedHeight += row.height
                        monthTotalHeight += row.height
                        totalRow++
                    }

                    // This matches the header plus the emitted rows, since both truncate per row.
                    // count also includes ids, which add no height here.
                    val dayHeight = layoutParams.dayHeaderHeight + getDayFilesHeight(
                        layoutParams.imageHeight, dayData.list.size, layoutParams.colNum, layoutParams.imageSpace,
                    )
                    days.add(
                        DayHeightInfo(day = day, height = dayHeight, count = dayData.list.size + (dayData.ids?.size ?: 0))
                    )
                }

                // A key that appears in more than one month keeps the last month's value.
                duplicateFiles.putAll(monthData.duplicateFiles)
            } else {
                // The estimate stands in for the whole month until its data arrives, so loading it
                // later shifts every offset after it.
                val estimatedMonthHeight = estimateMonthHeight(
                    count, layoutParams.colNum, layoutParams.imageHeight, layoutParams.imageSpace,
                )
                listAllData.add(
                    ListRowData(
                        m = monthKey,
                        renderType = RenderType.MONTH,
                        height = estimatedMonthHeight,
                        offset = accumulatedHeight,
                        year = year,
                        month = month,
                        count = count,
                    )
                )
                // The placeholder counts as one row even though it covers many items.
                totalRow++
                accumulatedHeight += estimatedMonthHeight
                monthTotalHeight = estimatedMonthHeight
            }

            // days stays empty for placeholder months, and height is either the sum of the month's
            // rows or the estimate.
            dataForTimeline.add(
                TimelineMonthInfo(
                    year = year,
                    month = month,
                    height = monthTotalHeight,
                    top = monthTop,
                    m = monthKey,
                    count = count,
                    list = days,
                )
            )
        }

        return ListCalcResult(
            totalHeight = accumulatedHeight,
            totalRow = totalRow,
            listAllData = listAllData,
            dataForTimeline = dataForTimeline,
            duplicateFiles = duplicateFiles,
            allFileItems = allFileItems,
        )
    }

    /**
     * Each month covers the half-open range [top, top + height). A position before the first month
     * or past the end gives -1, and a zero-height month never matches.
     */
    fun findMonthIndexByOffset(scrollY: Int, timelineInfo: List<TimelineMonthInfo>): Int {
        for (i in 0 until timelineInfo.size) {
            val item = timelineInfo[i]
            if (scrollY >= item.top && scrollY < item.top + item.height) {
                return i
            }
        }
        return -1
    }

    /**
     * Returns the first match. A loaded month matches on its 1-pixel MONTH_TOP row, and an
     * unloaded one matches on its placeholder.
     */
    fun findOffsetByYearMonth(year: Int, month: Int, listData: List<ListRowData>): Int? {
        for (item in listData) {
            if ((item.renderType == RenderType.MONTH_TOP || item.renderType == RenderType.MONTH)
                && item.year == year && item.month == month
            ) {
                return item.offset
            }
        }
        return null
    }

    /**
     * Only HEADER rows match, so a day inside a month still shown as a placeholder gives null.
     */
    fun findOffsetByDay(targetDay: String, listData: List<ListRowData>): Int? {
        for (item in listData) {
            if (item.renderType == RenderType.HEADER && item.day == targetDay) {
                return item.offset
            }
        }
        return null
    }
}
