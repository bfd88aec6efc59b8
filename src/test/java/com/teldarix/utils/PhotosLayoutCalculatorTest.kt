/*
 * Checks the layout calculator on its own: how a timeline plus loaded month data turns into rows
 * with heights and offsets. It also checks the per-month and per-day summaries and totals, the
 * width and zoom breakpoints for column counts, and the lookup of a month by offset.
 */
package com.teldarix.utils

import com.teldarix.data.models.DayData
import com.teldarix.data.models.DayHeightInfo
import com.teldarix.data.models.FileItem
import com.teldarix.data.models.ListRowData
import com.teldarix.data.models.MonthData
import com.teldarix.data.models.RenderType.DAY_ITEMS
import com.teldarix.data.models.RenderType.HEADER
import com.teldarix.data.models.RenderType.MONTH
import com.teldarix.data.models.RenderType.MONTH_TOP
import com.teldarix.data.models.TimelineItem
import com.teldarix.data.models.TimelineMonthInfo
import org.junit.Assert.assertEquals
import org.junit.Test

class PhotosLayoutCalculatorTest {
    /**
     * The same 400 by 300 uploaded JPG for every id, so only the ids differ.
     */
    private fun photos(vararg ids: Int) = ids.map { FileItem(it, "md5-$it", "JPG", 400, 300, 2) }

    @Test
    fun calcListDataLaysOutLoadedMonthsAndPlaceholders() {
        // 360 wide at zoom 1: 3 columns of 119 px, rows of 119 + 5/3 px, so 120.
        val params = PhotosLayoutCalculator.LayoutParams.create(360, 1)
        val may = MonthData(
            result = listOf(
                DayData("2024-05-03", photos(1, 2, 3, 4), addr = "Hangzhou"),
                DayData("2024-05-01", photos(5)),
            ),
            duplicateFiles = mapOf("md5-1" to listOf(1, 9)),
            totalCount = 5,
        )
        val timeline = listOf(TimelineItem(5, 2024, 5, "2024-05"), TimelineItem(10, 2024, 4, "2024-04"))

        val result = PhotosLayoutCalculator.calcListData(timeline, mapOf("2024-05" to may), params)

        // Projects each row onto key, type, height, offset and file ids so the whole list compares
        // at once.
        val rows = result.listAllData.map { listOf(it.m, it.renderType, it.height, it.offset, it.list?.map(FileItem::id)) }
        // Offsets accumulate heights: 1 after the 1 px top, 41 after a 40 px header, then steps of
        // 120; the row suffix counts on through the month, so 2024-05-01's first row is row_2.
        assertEquals(
            listOf(
                listOf("2024-05_top", MONTH_TOP, 1, 0, null),
                listOf("2024-05-03_header", HEADER, 40, 1, listOf(1, 2, 3, 4)),
                listOf("2024-05-03_row_0", DAY_ITEMS, 120, 41, listOf(1, 2, 3)),
                listOf("2024-05-03_row_1", DAY_ITEMS, 120, 161, listOf(4)),
                listOf("2024-05-01_header", HEADER, 40, 281, listOf(5)),
                listOf("2024-05-01_row_2", DAY_ITEMS, 120, 321, listOf(5)),
                // 10 photos estimated as 4 rows of 120.67 px plus a day header.
                listOf("2024-04", MONTH, 522, 441, null),
            ),
            rows,
        )
        assertEquals("Hangzhou", result.listAllData[1].addr)
        // The placeholder row carries year, month and count, with its list and address left at
        // their defaults.
        assertEquals(ListRowData("2024-04", MONTH, 522, 441, year = 2024, month = 4, count = 10), result.listAllData[6])
        // Day heights are header plus rows: 40 + 2 × 120 = 280 and 40 + 120 = 160, which with the
        // 1 px top make 2024-05's 441; the placeholder has no day breakdown.
        assertEquals(
            listOf(
                TimelineMonthInfo(2024, 5, 441, 0, "2024-05", 5,
                    listOf(DayHeightInfo("2024-05-03", 280, 4), DayHeightInfo("2024-05-01", 160, 1))),
                TimelineMonthInfo(2024, 4, 522, 441, "2024-04", 10, emptyList()),
            ),
            result.dataForTimeline,
        )
        // 441 + 522 = 963, the loaded month plus the placeholder.
        assertEquals(963, result.totalHeight)
        assertEquals(4, result.totalRow)
        assertEquals(mapOf("md5-1" to listOf(1, 9)), result.duplicateFiles)
        // Only loaded months contribute files; 2024-04's ten estimated photos add none.
        assertEquals(listOf(1, 2, 3, 4, 5), result.allFileItems.map(FileItem::id))
    }

    @Test
    fun columnCountsChangeJustAboveEachWidthBreakpoint() {
        val widths = listOf(400, 401, 500, 501, 1000, 1001, 1200, 1201)
        // At zoom 1 the counts step at 400, 500, 1000 and 1200: a width equal to a breakpoint
        // keeps the lower count, and one pixel more gets the next.
        assertEquals(listOf(3, 4, 4, 5, 5, 6, 6, 8), widths.map { PhotosLayoutCalculator.getColNum(it, 1) })
        // Zoom 3 gives more columns at each width, from 5 up to 12.
        assertEquals(listOf(5, 6, 8, 10, 12), listOf(400, 401, 501, 1001, 1201).map { PhotosLayoutCalculator.getColNum(it, 3) })
    }

    @Test
    fun unknownZoomLevelUsesLevelOnesColumns() {
        // Zoom 7 and -1 are not known levels and fall back to level 1's columns.
        assertEquals(PhotosLayoutCalculator.getColNum(800, 1), PhotosLayoutCalculator.getColNum(800, 7))
        assertEquals(PhotosLayoutCalculator.calcImageSize(800, 1).colNum, PhotosLayoutCalculator.calcImageSize(800, -1).colNum)
    }

    @Test
    fun findMonthIndexByOffsetGivesABoundaryToTheLaterMonth() {
        val months = listOf(
            TimelineMonthInfo(2024, 5, 441, 0, "2024-05", 5, emptyList()),
            TimelineMonthInfo(2024, 4, 522, 441, "2024-04", 10, emptyList()),
        )
        // 441 is both 2024-05's end and 2024-04's offset and belongs to 2024-04; 963, the end of
        // the last month, lies outside every month.
        assertEquals(0, PhotosLayoutCalculator.findMonthIndexByOffset(440, months))
        assertEquals(1, PhotosLayoutCalculator.findMonthIndexByOffset(441, months))
        assertEquals(-1, PhotosLayoutCalculator.findMonthIndexByOffset(963, months))
    }
}
