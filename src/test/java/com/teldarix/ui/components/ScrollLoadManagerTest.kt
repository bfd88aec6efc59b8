/*
 * Checks the scroll helpers against one fixed layout: a loaded month, 2024-05, followed by
 * placeholder months. The pure functions pick the months to load around a viewport and find months
 * and rows by offset or date. The Compose test then wires the load trigger, position and scroll-to
 * hooks to a LazyColumn of the same rows. It checks what they report as the list scrolls and when
 * its rows change.
 */
package com.teldarix.ui.components

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.unit.dp
import com.teldarix.data.models.DayData
import com.teldarix.data.models.FileItem
import com.teldarix.data.models.MonthData
import com.teldarix.data.models.TimelineItem
import com.teldarix.ui.state.MonthDataState
import com.teldarix.utils.PhotosLayoutCalculator
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-mdpi")
class ScrollLoadManagerTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val params = PhotosLayoutCalculator.LayoutParams.create(360, 1)

    /**
     * Each count becomes a placeholder month counting down from 2024-04, so four counts give
     * 2024-04 to 2024-01; 2024-05 always has its five photos loaded.
     */
    private fun layout(vararg counts: Int) = PhotosLayoutCalculator.calcListData(
        listOf(TimelineItem(5, 2024, 5, "2024-05")) + counts.mapIndexed { i, count -> TimelineItem(count, 2024, 4 - i, "2024-0${4 - i}") },
        mapOf("2024-05" to MonthData(listOf(
            DayData("2024-05-03", (1..4).map { FileItem(it, "md5-$it", "JPG", 400, 300, 2) }),
            DayData("2024-05-01", listOf(FileItem(5, "md5-5", "JPG", 400, 300, 2))),
        ), emptyMap(), 5)),
        params,
    )

    /** 2024-05 is loaded (rows 0 to 5, 441 px); 2024-04 to 2024-01 are 60-photo placeholders of 2453 px. */
    private val result = layout(60, 60, 60, 60)
    private val rows = result.listAllData

    /**
     * Buffers span 1000 px either side of the viewport: from 3895 with 740 the range is 2895 to
     * 5635, from 3894 with 452 it is 2894 to 5346. In the last case 1200 + 1200 = 2400 photos
     * stays under 3000, 2024-02 lifts the total to 3600 and is kept, and 2024-01 is left out.
     */
    @Test
    fun monthsToLoadAreTheUnloadedPlaceholdersNearTheViewport() {
        // Placeholder offsets step by 2453: 441, 441 + 2453 = 2894, 2894 + 2453 = 5347.
        assertEquals(listOf(441, 2894, 5347), rows.drop(6).take(3).map { it.offset })
        // From 0 the buffer ends at 0 + 740 + 1000 = 1740, reaching only 2024-04.
        assertEquals(listOf("2024-04"), ScrollLoadManager.calculateMonthsToLoad(rows, 0, 740, MonthDataState()))
        // A month already being loaded is not queued again.
        assertEquals(emptyList<String>(), ScrollLoadManager.calculateMonthsToLoad(rows, 0, 740, MonthDataState(loadingMonths = setOf("2024-04"))))
        // 1000 px either side: 2024-04 ends at 2894, 2024-02 starts at 5347.
        assertEquals(listOf("2024-03", "2024-02"), ScrollLoadManager.calculateMonthsToLoad(rows, 3895, 740, MonthDataState()))
        // Edges count: a buffer from exactly 2024-04's end to 1 px before 2024-02.
        assertEquals(listOf("2024-04", "2024-03"), ScrollLoadManager.calculateMonthsToLoad(rows, 3894, 452, MonthDataState()))

        // Queuing stops at 3000 photos, keeping the month that crosses it.
        assertEquals(listOf("2024-04", "2024-03", "2024-02"), ScrollLoadManager.calculateMonthsToLoad(layout(1200, 1200, 1200, 1200).listAllData, 0, 1_000_000, MonthDataState()))
    }

    @Test
    fun monthsAndRowsAreFoundByOffsetMonthAndDay() {
        val months = result.dataForTimeline
        // 2024-05 covers 0 to 440 and 2024-04 starts at 441; the total height, 441 + 4 × 2453 =
        // 10253, lies past every month and gives -1.
        assertEquals(listOf(0, 1, 1, -1), listOf(440, 441, 2893, result.totalHeight).map { ScrollLoadManager.findVisibleMonthIndex(it, months) })
        assertEquals(0, ScrollLoadManager.findItemIndex(rows, 2024, 5))
        // Row 6 is the 2024-04 placeholder, so 2024-03 is row 7; a day is found by its header row,
        // 4 for 2024-05-01, and a month outside the timeline gives -1.
        assertEquals(7, ScrollLoadManager.findItemIndex(rows, 2024, 3))
        assertEquals(4, ScrollLoadManager.findItemIndex(rows, 0, 0, "2024-05-01"))
        assertEquals(-1, ScrollLoadManager.findItemIndex(rows, 2023, 12))
    }

    @Test
    fun hooksOnALazyColumnLoadReportAndScroll() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        // Registers and builds a real activity so the hooks run inside a composition the test
        // controls.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val loads = mutableListOf<List<String>>()
        lateinit var position: ScrollPosition
        lateinit var scroll: ScrollToPosition
        // Held in Compose state so the rows can be swapped later and the hooks recompose with
        // them.
        var shown by mutableStateOf(rows)
        activity.setContent {
            val listState = rememberLazyListState()
            useScrollLoadTrigger(listState, shown, MonthDataState()) { loads.add(it) }
            position = useScrollPosition(listState, shown, result.dataForTimeline)
            scroll = useScrollToPosition(listState, shown)
            LazyColumn(Modifier.height(740.dp), listState) {
                // Each item takes its row's pixel height as dp, so the column scrolls through the
                // same offsets the calculator produced.
                items(shown) { Box(Modifier.fillMaxWidth().height(with(LocalDensity.current) { it.height.toDp() })) }
            }
        }
        // The hook waits 200 ms for scrolling to settle before it asks for months.
        compose.mainClock.advanceTimeBy(ScrollLoadManager.DEBOUNCE_DELAY)
        assertEquals(listOf(listOf("2024-04")), loads)

        compose.runOnUiThread { scroll.scrollToMonth(2024, 2) }
        compose.waitForIdle()
        compose.mainClock.advanceTimeBy(ScrollLoadManager.DEBOUNCE_DELAY)
        // ScrollPosition pairs the scroll offset with the timeline month index: 2024-02 starts at
        // 5347 and is index 3 after 2024-05, 2024-04 and 2024-03.
        assertEquals(ScrollPosition(5347, 3), position)
        // From 5347 the buffer runs from 4347 to 7087: it reaches 2024-03 and 2024-02 but stops
        // short of 2024-01 at 7800.
        assertEquals(listOf("2024-03", "2024-02"), loads[1])

        compose.runOnUiThread { scroll.scrollToDay("2024-05-01") }
        compose.waitForIdle()
        // A day scroll lands on its header row's offset, in month index 0.
        assertEquals(ScrollPosition(rows[4].offset, 0), position)

        compose.runOnUiThread { scroll.scrollToOffset(3000) }
        compose.waitForIdle()
        // 3000 falls inside 2024-03, which runs from 2894 to 5347, so the month index is 2.
        assertEquals(ScrollPosition(3000, 2), position)

        // Without the loaded month's six rows, 2024-02 is the third row of the rows now shown.
        compose.runOnUiThread { shown = rows.drop(6) }
        compose.waitForIdle()
        compose.runOnUiThread { scroll.scrollToMonth(2024, 2) }
        compose.waitForIdle()
        // The offset is now summed from the rows shown: the two 2453 px placeholders before
        // 2024-02 give 4906.
        assertEquals(2 * 2453, position.scrollOffset)
    }
}
