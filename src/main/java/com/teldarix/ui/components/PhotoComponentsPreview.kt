/*
 * Lays out a day's photos as a title followed by equal-width rows, and provides Compose previews
 * of the item tile, the day title and the whole day section built from fixed sample data.
 * DayPhotoSection works out whether the day is fully selected and draws DayTitle. It then splits
 * its list into chunks of colNum and hands each chunk to PhotoRow, which draws one
 * FileItemComponent per photo. Selection state is not held here: callers pass selectedIds and
 * selectMode in and get clicks back through callbacks, while the section preview keeps that state
 * in remembered mutable state so its callbacks can change it.
 */
package com.teldarix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.teldarix.data.models.FileItem
import com.teldarix.ui.state.AlbumTheme

/**
 * Preview composables for PhotoComponents.
 */

// ==========================================
// Photo grid layouts
// ==========================================

/**
 * A single row of photos, each taking an equal share of the row width.
 */
@Composable
fun PhotoRow(
    photos: List<FileItem>,
    imageWidth: Int,
    imageHeight: Int,
    serverUrl: String,
    authHeader: Map<String, String>,
    selectedIds: Set<Int>,
    selectMode: Boolean,
    onPhotoClick: (FileItem) -> Unit,
    onPhotoLongClick: (FileItem) -> Unit,
    onToggleSelection: (FileItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // spacedBy puts a 2 dp gap between neighbouring tiles, and fillMaxWidth makes the row span its
    // parent so the weights below share out the full width.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        for (photo in photos) {
            // Modifier.weight(1f) gives each tile an equal share of the width left after the gaps,
            // so a short last row holds fewer but wider tiles: with three photos each gets a
            // third. The selected flag is looked up per photo by id, and selectMode is passed to
            // two consecutive positional parameters.
            FileItemComponent(
                photo,
                imageWidth,
                imageHeight,
                serverUrl,
                authHeader,
                selectedIds.contains(photo.id),
                false,
                selectMode,
                selectMode,
                onClick = { onPhotoClick(photo) },
                onLongClick = { onPhotoLongClick(photo) },
                onSelect = { onToggleSelection(photo) },
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * A day's title followed by its photos laid out in rows of [colNum].
 */
@Composable
fun DayPhotoSection(
    day: String,
    photos: List<FileItem>,
    addr: String?,
    colNum: Int,
    imageWidth: Int,
    imageHeight: Int,
    serverUrl: String,
    authHeader: Map<String, String>,
    theme: AlbumTheme = AlbumTheme.NORMAL,
    startTime: Long? = null,
    selectMode: Boolean = false,
    selectedIds: Set<Int> = emptySet(),
    deletedIds: Set<Int> = emptySet(),
    onPhotoClick: (FileItem) -> Unit,
    onPhotoLongClick: (FileItem) -> Unit,
    onToggleSelection: (FileItem) -> Unit,
    onSelectAll: () -> Unit,
    onOpenMore: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The day counts as fully selected only if every non-deleted photo is selected
    val visiblePhotos = photos.filter { !deletedIds.contains(it.id) }
    // isNotEmpty stops an empty or fully deleted day from counting as selected, because all on an
    // empty list returns true. Example: 10 photos with 2 deleted and the other 8 in selectedIds
    // gives true, and if all 10 are deleted it gives false.
    val allSelected = visiblePhotos.isNotEmpty() && visiblePhotos.all { selectedIds.contains(it.id) }

    Column(modifier = modifier.fillMaxWidth()) {
        // DayTitle receives the full photo list together with deletedIds, while allSelected was
        // computed from the filtered list.
        DayTitle(
            day,
            photos,
            addr,
            theme,
            startTime,
            selectMode,
            allSelected,
            false,
            deletedIds,
            onSelectAll,
            onOpenMore
        )

        // chunked splits the list in order into rows of at most colNum: 12 photos with colNum 4
        // give three full rows, and 10 photos give rows of 4, 4 and 2. colNum must be positive,
        // because chunked throws IllegalArgumentException otherwise.
        for (rowPhotos in photos.chunked(colNum)) {
            // Every row gets the same selection set and callbacks, so a tap anywhere in the
            // section reports the FileItem itself rather than a position.
            PhotoRow(
                photos = rowPhotos,
                imageWidth = imageWidth,
                imageHeight = imageHeight,
                serverUrl = serverUrl,
                authHeader = authHeader,
                selectedIds = selectedIds,
                selectMode = selectMode,
                onPhotoClick = onPhotoClick,
                onPhotoLongClick = onPhotoLongClick,
                onToggleSelection = onToggleSelection
            )
        }
    }
}

// ==========================================
// FileItemComponent Previews
// ==========================================

@Preview(name = "FileItem - Normal Photo", showBackground = true)
@Composable
fun PreviewFileItemNormal() {
    // Baseline tile, a JPEG that is not selected and not in select mode; each preview below
    // changes one input from it, and this is the only one with a non-empty header map.
    FileItemComponent(
        photo = FileItem(
            id = 1,
            md5 = "abc123def456",
            format = "JPEG",
            width = 1920,
            height = 1080,
            type = 2
        ),
        width = 100,
        height = 100,
        addr = "https://demo.example.com",
        authHeader = mapOf(
            "Authorization" to "Basic abc",
            "Cookie" to "auth_code=xyz",
            "x-mt-auth-code" to "xyz",
            "User-Agent" to "TeldaRix/1.0"
        ),
        selected = false,
        deleted = false,
        selectMode = false,
        selectAll = false
    )
}

@Preview(name = "FileItem - Selected", showBackground = true)
@Composable
fun PreviewFileItemSelected() {
    // The only tile preview with selected, selectMode and selectAll all true.
    FileItemComponent(
        photo = FileItem(
            id = 1,
            md5 = "abc123def456",
            format = "JPEG",
            width = 1920,
            height = 1080,
            type = 2
        ),
        width = 100,
        height = 100,
        addr = "https://demo.example.com",
        authHeader = emptyMap(),
        selected = true,
        deleted = false,
        selectMode = true,
        selectAll = true
    )
}

@Preview(name = "FileItem - Video", showBackground = true)
@Composable
fun PreviewFileItemVideo() {
    // Differs from the baseline by its MP4 format and a duration value.
    FileItemComponent(
        photo = FileItem(
            id = 2,
            md5 = "video123",
            format = "MP4",
            width = 1920,
            height = 1080,
            type = 2,
            duration = 125
        ),
        width = 100,
        height = 100,
        addr = "https://demo.example.com",
        authHeader = emptyMap(),
        selected = false,
        deleted = false,
        selectMode = false,
        selectAll = false
    )
}

@Preview(name = "FileItem - Live Photo", showBackground = true)
@Composable
fun PreviewFileItemLivePhoto() {
    // Sets livePhotoVideoId on an otherwise ordinary JPEG.
    FileItemComponent(
        photo = FileItem(
            id = 3,
            md5 = "live123",
            format = "JPEG",
            width = 1920,
            height = 1080,
            type = 2,
            livePhotoVideoId = "video_md5_live"
        ),
        width = 100,
        height = 100,
        addr = "https://demo.example.com",
        authHeader = emptyMap(),
        selected = false,
        deleted = false,
        selectMode = false,
        selectAll = false
    )
}

@Preview(name = "FileItem - GIF", showBackground = true)
@Composable
fun PreviewFileItemGif() {
    // Only the format changes to GIF, with 800 by 600 dimensions.
    FileItemComponent(
        photo = FileItem(
            id = 4,
            md5 = "gif123",
            format = "GIF",
            width = 800,
            height = 600,
            type = 2
        ),
        width = 100,
        height = 100,
        addr = "https://demo.example.com",
        authHeader = emptyMap(),
        selected = false,
        deleted = false,
        selectMode = false,
        selectAll = false
    )
}

@Preview(name = "FileItem - RAW", showBackground = true)
@Composable
fun PreviewFileItemRaw() {
    // Format RAW with larger 4000 by 3000 dimensions.
    FileItemComponent(
        photo = FileItem(
            id = 5,
            md5 = "raw123",
            format = "RAW",
            width = 4000,
            height = 3000,
            type = 2
        ),
        width = 100,
        height = 100,
        addr = "https://demo.example.com",
        authHeader = emptyMap(),
        selected = false,
        deleted = false,
        selectMode = false,
        selectAll = false
    )
}

@Preview(name = "FileItem - RAW+", showBackground = true)
@Composable
fun PreviewFileItemRawPlus() {
    // Keeps format JPEG but sets rawId.
    FileItemComponent(
        photo = FileItem(
            id = 6,
            md5 = "jpg_with_raw",
            format = "JPEG",
            width = 1920,
            height = 1080,
            type = 2,
            rawId = 100
        ),
        width = 100,
        height = 100,
        addr = "https://demo.example.com",
        authHeader = emptyMap(),
        selected = false,
        deleted = false,
        selectMode = false,
        selectAll = false
    )
}

// ==========================================
// DayTitle Previews
// ==========================================

@Preview(name = "DayTitle - Normal Theme", showBackground = true)
@Composable
fun PreviewDayTitleNormal() {
    // Normal theme with ten sample photos outside select mode; the omitted parameters fall back to
    // DayTitle's defaults.
    DayTitle(
        day = "2024-05-08",
        photos = createSamplePhotos(10),
        addr = "北京·故宫",
        theme = AlbumTheme.NORMAL,
        selectMode = false
    )
}

@Preview(name = "DayTitle - Baby Theme", showBackground = true)
@Composable
fun PreviewDayTitleBaby() {
    // 365L forces Long arithmetic for birthday, because 365*24*60*60*1000 = 31,536,000,000 is
    // above Int's maximum of about 2.1 billion and would overflow as Int. The value follows the
    // current clock, so it differs each time the preview renders.
    DayTitle(
        day = "2024-05-08",
        photos = createSamplePhotos(10),
        addr = "家中",
        theme = AlbumTheme.BABY,
        birthday = System.currentTimeMillis() - 365L * 24 * 60 * 60 * 1000, // 1 year ago
        selectMode = false
    )
}

@Preview(name = "DayTitle - Travel Theme", showBackground = true)
@Composable
fun PreviewDayTitleTravel() {
    DayTitle(
        day = "2024-05-08",
        photos = createSamplePhotos(10),
        addr = "巴黎·埃菲尔铁塔",
        theme = AlbumTheme.TRAVEL,
        selectMode = false
    )
}

@Preview(name = "DayTitle - Select Mode", showBackground = true)
@Composable
fun PreviewDayTitleSelectMode() {
    // Select mode on with selectAll false and a no-op onSelectAll; the next preview is identical
    // except that selectAll is true.
    DayTitle(
        day = "2024-05-08",
        photos = createSamplePhotos(10),
        addr = "上海",
        theme = AlbumTheme.NORMAL,
        selectMode = true,
        selectAll = false,
        onSelectAll = {}
    )
}

@Preview(name = "DayTitle - All Selected", showBackground = true)
@Composable
fun PreviewDayTitleAllSelected() {
    DayTitle(
        day = "2024-05-08",
        photos = createSamplePhotos(10),
        addr = "上海",
        theme = AlbumTheme.NORMAL,
        selectMode = true,
        selectAll = true,
        onSelectAll = {}
    )
}

// ==========================================
// DayPhotoSection Preview
// ==========================================

@Preview(name = "DayPhotoSection", showBackground = true)
@Composable
fun PreviewDayPhotoSection() {
    // remember keeps both values across recompositions, and assigning through the by delegates
    // triggers recomposition, so the section redraws with the new selection.
    var selectedIds by remember { mutableStateOf(setOf<Int>()) }
    var selectMode by remember { mutableStateOf(false) }

    // colNum 4 with 12 samples yields three full rows of four 90 by 90 tiles. A long click turns
    // select mode on and adds the photo. Select-all rebuilds the same 12 samples and selects ids 1
    // to 12 but never clears them, and a plain click only prints.
    DayPhotoSection(
        day = "2024-05-08",
        photos = createSamplePhotos(12),
        addr = "北京",
        colNum = 4,
        imageWidth = 90,
        imageHeight = 90,
        serverUrl = "https://demo.example.com",
        authHeader = emptyMap(),
        theme = AlbumTheme.NORMAL,
        selectMode = selectMode,
        selectedIds = selectedIds,
        onPhotoClick = { photo ->
            println("Clicked: ${photo.id}")
        },
        onPhotoLongClick = { photo ->
            selectMode = true
            selectedIds = selectedIds + photo.id
        },
        onToggleSelection = { photo ->
            selectedIds = if (selectedIds.contains(photo.id)) {
                // Set minus and plus return a new Set, so assigning it counts as a state change
                // and the section redraws.
                selectedIds - photo.id
            } else {
                selectedIds + photo.id
            }
        },
        onSelectAll = {
            selectedIds = createSamplePhotos(12).map { it.id }.toSet()
        },
        onOpenMore = {
            println("Open more photos for day")
        }
    )
}

/**
 * Helper function to create sample photos for preview.
 */
private fun createSamplePhotos(count: Int): List<FileItem> {
    // Ids run from 1 to count, so a count of zero or less gives an empty list.
    return (1..count).map { index ->
        FileItem(
            id = index,
            md5 = "sample_md5_$index",
            format = when (index % 5) {
                // Every fifth index (5, 10, …) is an MP4 and is the only kind given a duration,
                // index + 60: id 5 gets 65 and id 10 gets 70.
                0 -> "MP4"
                // Remainders 1 to 4 give JPEG, PNG, GIF and RAW in turn, so id 3 is the GIF that
                // also gets livePhotoVideoId and id 4 is the RAW that also gets rawId 100.
                1 -> "JPEG"
                2 -> "PNG"
                3 -> "GIF"
                else -> "RAW"
            },
            width = 1920,
            height = 1080,
            type = 2,
            duration = if (index % 5 == 0) index + 60 else null,
            livePhotoVideoId = if (index == 3) "live_video_md5" else null,
            rawId = if (index == 4) 100 else null
        )
    }
}
