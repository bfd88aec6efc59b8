/*
 * Builds a sample PhotosUiState from a fixed three-month timeline and one month of generated
 * photos, runs it through PhotosLayoutCalculator.calcListData, and hands the result to
 * PhotosVirtualList together with callback lambdas. The selection callbacks replace the whole
 * state value with copies so Compose recomposes with the new selection, while the other callbacks
 * only print or do nothing. Two previews show the list in normal mode and in selection mode seeded
 * with files 1 and 3.
 */
package com.teldarix.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.teldarix.data.models.DayData
import com.teldarix.data.models.FileItem
import com.teldarix.data.models.MonthData
import com.teldarix.data.models.TimelineItem
import com.teldarix.ui.state.AlbumTheme
import com.teldarix.ui.state.AppState
import com.teldarix.ui.state.FileDetailState
import com.teldarix.ui.state.MonthDataState
import com.teldarix.ui.state.PhotosUiState
import com.teldarix.ui.state.ScrollState
import com.teldarix.ui.state.SelectionState
import com.teldarix.ui.state.TimelineState
import com.teldarix.utils.PhotosLayoutCalculator

/**
 * PhotosVirtualList 使用示例
 * 
 * 这个文件展示了如何在Compose中使用虚拟列表组件
 */

/**
 * 示例：如何使用PhotosVirtualList组件
 */
@Composable
fun PhotosVirtualListExample(
    modifier: Modifier = Modifier
) {
    // 创建示例状态
    val uiState = remember { mutableStateOf(createSampleUiState()) }
    // This map is not wrapped in remember, so a new one is built on each recomposition and passed
    // with serverUrl to PhotosVirtualList.
    val headers = mapOf(
        "Authorization" to "Basic demo_token",
        "Cookie" to "auth_code=demo_code",
        "x-mt-auth-code" to "demo_code",
        "User-Agent" to "TeldaRix/1.0"
    )
    
    // 事件回调
    val onPhotoClick: (Int) -> Unit = { fileId ->
        println("Photo clicked: $fileId")
    }
    // Turns selection mode on and adds the pressed file; because selectedFiles is keyed by id,
    // long-pressing an already selected id just replaces its entry.
    val onPhotoLongClick: (Int) -> Unit = { fileId ->
        println("Photo long clicked: $fileId")
        // Start selection on long click
        uiState.value = uiState.value.copy(
            selection = uiState.value.selection.copy(
                isSelecting = true,
                selectedFiles = uiState.value.selection.selectedFiles + (fileId to createSampleFileItem(fileId))
            )
        )
    }
    // Flips membership of one id: with {1, 3} selected, toggling 3 gives {1} and toggling 5 gives
    // {1, 3, 5}; isSelecting is left as is, so emptying the map does not leave selection mode.
    val onToggleSelection: (Int) -> Unit = { fileId ->
        val currentSelected = uiState.value.selection.selectedFiles
        val newSelected = if (currentSelected.containsKey(fileId)) {
            currentSelected - fileId
        } else {
            currentSelected + (fileId to createSampleFileItem(fileId))
        }
        uiState.value = uiState.value.copy(
            selection = uiState.value.selection.copy(selectedFiles = newSelected)
        )
    }
    // The day and month callbacks only log their argument, so they change no state here.
    val onSelectDayAll: (String) -> Unit = { day ->
        println("Select all for day: $day")
    }
    val onOpenDayMore: (String) -> Unit = { day ->
        println("Open more for day: $day")
    }
    val onLoadMonthData: (List<String>) -> Unit = { monthKeys ->
        println("Load month data: $monthKeys")
    }
    // Scroll position reports are ignored.
    val onScrollPositionChanged: (Int, Int) -> Unit = { _, _ -> }
    
    // 创建布局参数
    val layoutParams = remember {
        // Remembered without keys, so the 400-wide layout is computed once and never follows the
        // real width.
        PhotosLayoutCalculator.LayoutParams.create(totalWidth = 400, displayMode = 1)
    }
    
    // 使用PhotosVirtualList组件
    PhotosVirtualList(
        uiState = uiState.value,
        layoutParams = layoutParams,
        serverUrl = "https://demo.example.com",
        headers = headers,
        onPhotoClick = onPhotoClick,
        onPhotoLongClick = onPhotoLongClick,
        onToggleSelection = onToggleSelection,
        onSelectDayAll = onSelectDayAll,
        onOpenDayMore = onOpenDayMore,
        onLoadMonthData = onLoadMonthData,
        onScrollPositionChanged = onScrollPositionChanged,
        modifier = modifier
    )
}

/**
 * Preview函数：普通模式
 */
@Preview(name = "普通模式", showBackground = true)
@Composable
fun PreviewPhotosVirtualListNormal() {
    MaterialTheme {
        PhotosVirtualListExample()
    }
}

/**
 * Preview函数：选择模式
 */
@Preview(name = "选择模式", showBackground = true)
@Composable
fun PreviewPhotosVirtualListSelectMode() {
    // Starts from the normal sample state and swaps in a selection that is already active with ids
    // 1 and 3.
    val uiState = remember { 
        mutableStateOf(
            createSampleUiState().copy(
                selection = SelectionState(
                    isSelecting = true,
                    selectedFiles = mapOf(
                        1 to createSampleFileItem(1),
                        3 to createSampleFileItem(3)
                    )
                )
            )
        )
    }
    
    MaterialTheme {
        val layoutParams = remember {
            PhotosLayoutCalculator.LayoutParams.create(totalWidth = 400, displayMode = 1)
        }
        
        // 创建onToggleSelection lambda并传递给PhotosVirtualList
        val onToggleSelection: (Int) -> Unit = { fileId ->
            val currentSelected = uiState.value.selection.selectedFiles
            val newSelected = if (currentSelected.containsKey(fileId)) {
                currentSelected - fileId
            } else {
                currentSelected + (fileId to createSampleFileItem(fileId))
            }
            uiState.value = uiState.value.copy(
                selection = uiState.value.selection.copy(selectedFiles = newSelected)
            )
        }
        
        // Headers are empty and every callback except onToggleSelection is a no-op, so tapping to
        // toggle is the only interaction that changes this preview's state.
        PhotosVirtualList(
            uiState = uiState.value,
            layoutParams = layoutParams,
            serverUrl = "https://demo.example.com",
            headers = emptyMap(),
            onPhotoClick = { },
            onPhotoLongClick = { },
            onToggleSelection = onToggleSelection,
            onSelectDayAll = { },
            onOpenDayMore = { },
            onLoadMonthData = { },
            onScrollPositionChanged = { _, _ -> }
        )
    }
}

/**
 * 创建示例UI状态数据
 */
private fun createSampleUiState(): PhotosUiState {
    // 创建示例时间线数据
    val timeline = listOf(
        TimelineItem(20, 2024, 5, "2024-05-01T00:00:00.000Z"),
        TimelineItem(15, 2024, 4, "2024-04-01T00:00:00.000Z"),
        TimelineItem(30, 2024, 3, "2024-03-01T00:00:00.000Z")
    )
    
    // 创建示例文件数据
    val filesData = mapOf(
        "2024-05-01T00:00:00.000Z" to MonthData(
            listByTime = listOf(
                DayData("2024-05-01", createSamplePhotos(10), null, "北京"),
                DayData("2024-05-02", createSamplePhotos(10), null, "上海")
            ),
            mapByDate = mapOf(),
            totalCount = 20
        )
    )
    
    // 计算布局数据
    val layoutParams = PhotosLayoutCalculator.LayoutParams.create(totalWidth = 400, displayMode = 1)
    // The timeline lists May, April and March, but filesData holds day entries only for May, and
    // the computed dataForTimeline and listAllData feed TimelineState and listAllData below.
    val layoutData = PhotosLayoutCalculator.calcListData(
        timeline = timeline,
        filesData = filesData,
        layoutParams = layoutParams
    )
    
    // monthData is given an empty map, so filesData reaches the state only through the computed
    // layout.
    return PhotosUiState(
        selection = SelectionState(isSelecting = false),
        fileDetail = FileDetailState(),
        appState = AppState(displayMode = 1),
        scroll = ScrollState(),
        timeline = TimelineState(
            lineDataForTimeline = layoutData.dataForTimeline
        ),
        monthData = MonthDataState(emptyMap()),
        timelineData = timeline,
        listAllData = layoutData.listAllData,
        theme = AlbumTheme.NORMAL,
        isLoading = false
    )
}

/**
 * 创建示例照片数据
 */
private fun createSamplePhotos(count: Int): List<FileItem> {
    // Ids run from 1 to count, and both May days call this with 10, so ids 1 to 10 occur twice in
    // the month.
    return (1..count).map { i ->
        FileItem(
            id = i,
            md5 = "sample_md5_$i",
            type = when(i % 5) {
                0 -> "MP4"
                1 -> "JPEG"
                2 -> "PNG"
                3 -> "GIF"
                else -> "HEIC"
            },
            width = 1920,
            height = 1080,
            videoType = 2,
            dur = when(i % 5) {
                // Only the MP4 items get a duration, i + 60: 65 for i = 5 and 70 for i = 10.
                0 -> i + 60  // 视频时长
                else -> null
            },
            livePhotoMd5 = when {
                // Only id 3 gets a livePhotoMd5; id 3 appears in both days, so both copies carry
                // it.
                i == 3 -> "live_video_md5"  // 第3张是LivePhoto
                else -> null
            },
            exifRotate = when {
                // Rotation cycles on i % 4: i = 1 and 5 give 90, i = 2 gives 180, i = 3 gives 270,
                // i = 4 and 8 give 0.
                i % 4 == 1 -> 90
                i % 4 == 2 -> 180
                i % 4 == 3 -> 270
                else -> 0
            }
        )
    }
}

/**
 * 创建示例FileItem
 */
private fun createSampleFileItem(id: Int): FileItem {
    // Selection entries are built here rather than taken from the list, so they are always JPEG
    // without duration or rotation; selecting id 5, an MP4 in the list, stores a JPEG item.
    return FileItem(
        id = id,
        md5 = "sample_md5_$id",
        type = "JPEG",
        width = 1920,
        height = 1080,
        videoType = 2
    )
}
