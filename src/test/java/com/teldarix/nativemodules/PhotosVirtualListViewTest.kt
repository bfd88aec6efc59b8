/*
 * Drives the photo list native view end to end under Robolectric. Most tests build it through the
 * package's first view manager with React-style props. They then check what Compose renders and
 * which onNativeEvent payloads the recording React context captured. The photo, day, month and
 * timeline helpers assemble props as JSON strings, so a test states only the fields it cares
 * about. Later prop changes go through updateProperties on the same view, and thumbnail loading is
 * checked against a local photo server that records each request. The last two tests skip the view
 * manager to check the list composable and the compat frame directly.
 */
package com.teldarix.nativemodules

import android.content.ComponentName
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.dorsator.PhotosPackage
import com.dorsator.stubs.PhotoServer
import com.dorsator.stubs.RecordingReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.teldarix.data.models.DayData
import com.teldarix.data.models.FileItem
import com.teldarix.data.models.MonthData
import com.teldarix.data.models.TimelineItem
import com.teldarix.ui.components.PhotosVirtualList
import com.teldarix.ui.state.PhotosUiState
import com.teldarix.ui.state.SelectionState
import com.teldarix.utils.PhotosLayoutCalculator
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * The fixed 360 by 740 dp screen is what the column counts and the visibility assertions below
 * depend on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosVirtualListViewTest {
    /**
     * The empty rule launches no activity of its own; it works on the Compose content the tests
     * place on the activity built in startActivity.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Holds the PNGs whose bytes give the thumbnail MD5s; its root is handed to the photo server.
     */
    @get:Rule val folder = TemporaryFolder()

    private lateinit var activity: ComponentActivity
    private lateinit var context: RecordingReactContext

    @Before
    fun startActivity() {
        val app = RuntimeEnvironment.getApplication()
        // Registers ComponentActivity with the shadow package manager so Robolectric can resolve
        // it when it builds the activity.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // onHostResume makes the activity the React context's host, and show passes both on again
        // through ThemedReactContext.
        context = RecordingReactContext(app)
        context.onHostResume(activity)
    }

    /**
     * Lazy because context is lateinit and only set in startActivity; the cast expects the
     * package's first view manager to produce FrameLayout views.
     */
    @Suppress("UNCHECKED_CAST")
    private val manager by lazy { PhotosPackage().createViewManagers(context)[0] as ViewManager<FrameLayout, *> }

    /** Creates the view through its view manager, as React Native does, and shows it. */
    private fun show(vararg props: Pair<String, Any>): FrameLayout {
        // Tag 7 is the view id that sent filters events by; the diff map carries the initial
        // props, and null and a fresh responder handler fill createView's state wrapper and
        // responder arguments.
        val view = manager.createView(7, ThemedReactContext(context, activity), diffMap(*props), null, JSResponderHandler())
        activity.setContentView(view)
        // Lets the first composition finish so assertions see the rendered list.
        compose.waitForIdle()
        return view
    }

    /**
     * Flattens the pairs into the alternating key, value order JavaOnlyMap.of takes: ("a" to 1,
     * "b" to 2) becomes of("a", 1, "b", 2).
     */
    private fun diffMap(vararg props: Pair<String, Any>) =
        ReactStylesDiffMap(JavaOnlyMap.of(*props.flatMap { listOf(it.first, it.second) }.toTypedArray()))

    /** The payloads of the onNativeEvent events of one type, in the order sent. */
    private fun sent(type: String): List<ReadableMap> = context.events
        .filter { it.viewId == 7 && it.name == "onNativeEvent" && it.data?.getString("type") == type }
        .map { it.data!!.getMap("data")!! }

    /**
     * Defaults describe an uploaded 400 by 300 JPG; extra pairs are added after the defaults, so a
     * repeated key wins, as status 1 replaces status 2 in the badges test.
     */
    private fun photo(id: Int, md5: String = "md5-$id", type: String = "JPG", vararg extra: Pair<String, Any>) =
        JSONObject(mapOf("id" to id, "MD5" to md5, "fileType" to type, "width" to 400, "height" to 300, "status" to 2) + extra)

    /**
     * The addr key is only present when an address is given.
     */
    private fun day(day: String, photos: List<JSONObject>, addr: String? = null) =
        JSONObject(mapOf("day" to day, "list" to JSONArray(photos)) + listOfNotNull(addr?.let { "addr" to it }))

    /**
     * Wraps the days as one month's loaded data under its key; this helper always sets totalCount
     * to 0.
     */
    private fun month(m: String, vararg days: JSONObject) = JSONObject().put(m, JSONObject(mapOf("result" to JSONArray(days.toList()), "totalCount" to 0)))

    /**
     * Each triple is key, photo count and month number; the year is read from the key's first four
     * characters, so "2021-03" gives 2021.
     */
    private fun timeline(vararg months: Triple<String, Int, Int>) = JSONArray(months.map { (m, count, month) ->
        JSONObject(mapOf("m" to m, "count" to count, "year" to m.take(4).toInt(), "month" to month))
    }).toString()

    /**
     * Builds a single-month list for 2021-03 whose timeline count is the number of photos over all
     * days, 25 for one day of 25; extra props are appended last.
     */
    private fun listProps(vararg days: JSONObject, extra: Array<Pair<String, Any>> = emptyArray()) = arrayOf<Pair<String, Any>>(
        "timelineJson" to timeline(Triple("2021-03", days.sumOf { it.getJSONArray("list").length() }, 3)),
        "monthDataJson" to month("2021-03", *days).toString(),
        "windowWidth" to 360, "zoomLevel" to 1, "dayHeaderHeight" to 40,
    ) + extra

    @Test
    fun propsRenderTheGridThumbnailsComeFromTheServerAndEventsReachJavaScript() {
        // Widths 41 to 45 give each PNG different bytes, so the five MD5s, and with them the
        // thumbnail paths, are distinct.
        val images = (1..5).map { i ->
            File(folder.root, "$i.png").also { ImageIO.write(BufferedImage(40 + i, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        }
        val md5s = images.map { PhotoServer.md5(it.readBytes()) }
        // The server closes when the block ends, so every request assertion sits inside it; the
        // taps afterwards need no server.
        PhotoServer(folder.root, "Bearer t").use { server ->
            show(
                "timelineJson" to timeline(Triple("2024-05", 5, 5), Triple("2024-04", 8, 4)),
                "monthDataJson" to month("2024-05", day("2024-05-03", md5s.mapIndexed { i, md5 -> photo(i + 1, md5) }, "Hangzhou")).toString(),
                "windowWidth" to 360, "zoomLevel" to 1, "dayHeaderHeight" to 40,
                "serverUrl" to server.url,
                "authHeaderJson" to """{"Authorization":"Bearer t","Cookie":"sid=1","x-mt-auth-code":"42","User-Agent":"photos/1.18"}""",
            )
            // 2024-05 is loaded and shows its day header and address; 2024-04 has no month data,
            // so it renders as a placeholder with its title and its count of 8.
            compose.onNodeWithText("2024-05-03").assertIsDisplayed()
            compose.onNodeWithText("Hangzhou").assertIsDisplayed()
            compose.onNodeWithText("2024年4月").assertIsDisplayed()
            compose.onNodeWithText("8张照片").assertIsDisplayed()
            // 360 wide at zoom 1 gives 3 columns: 5 photos make rows of 3 and 2.
            val tiles = compose.onAllNodesWithContentDescription("Photo thumbnail").fetchSemanticsNodes()
            assertEquals(PhotosLayoutCalculator.getColNum(360, 1), 3)
            // Tiles sharing a top edge form one grid row.
            assertEquals(listOf(3, 2), tiles.groupBy { it.boundsInRoot.top }.values.map { it.size })

            // Each tile fetches its thumbnail once, from /gateway/s260/ followed by its MD5; the
            // requests arrive after rendering, so this polls for up to 5 s.
            compose.waitUntil(5000) { server.requests.size == 5 }
            assertEquals(md5s.map { "/gateway/s260/$it" }.toSet(), server.requests.map { it.path }.toSet())
            // Header names are compared in lower case, as the server records them; each value from
            // authHeaderJson must arrive unchanged.
            val sentHeaders = server.requests[0].headers.filterKeys { it in setOf("authorization", "cookie", "x-mt-auth-code", "user-agent") }
            assertEquals(mapOf("authorization" to "Bearer t", "cookie" to "sid=1", "x-mt-auth-code" to "42", "user-agent" to "photos/1.18"), sentHeaders)
        }

        // The first two tiles are photos 1 and 2 of the only loaded day.
        compose.onAllNodesWithContentDescription("Photo thumbnail")[0].performClick()
        compose.onAllNodesWithContentDescription("Photo thumbnail")[1].performTouchInput { longClick() }
        compose.waitForIdle()
        // The only month data request is a single one for the unloaded 2024-04 placeholder; a
        // plain tap reports the first tile's file id, a long press the second tile's.
        assertEquals(listOf(listOf("2024-04")), sent("onLoadMonthData").map { it.getArray("monthKeys")!!.toArrayList() })
        assertEquals(listOf(1), sent("onPhotoClick").map { it.getInt("fileId") })
        assertEquals(listOf(2), sent("onPhotoLongClick").map { it.getInt("fileId") })
    }

    @Test
    fun selectionPropsTurnTapsIntoTogglesAndSelectADayWhole() {
        val photos = (1..6).map { photo(it) }
        // Of "3, 5,,x,3", the blank entry, the non-number and the repeated 3 add no selection,
        // leaving photos 3 and 5 as the two selected tiles.
        val view = show(*listProps(day("2021-03-20", photos), extra = arrayOf("selectedFileIds" to "3, 5,,x,3")))
        // Outside select mode the selected tiles still show their check marks.
        assertEquals(2, compose.onAllNodesWithContentDescription("Selected").fetchSemanticsNodes().size)

        // openSelectMode alone turns select mode on.
        manager.updateProperties(view, diffMap("openSelectMode" to true))
        compose.waitForIdle()
        // In select mode a tap on the fourth tile, photo 4, toggles its selection instead of
        // sending onPhotoClick.
        compose.onAllNodesWithContentDescription("Photo thumbnail")[3].performClick()
        // Select All on the day header asks for the whole day: the event carries the day and all
        // six files in order.
        compose.onNodeWithContentDescription("Select All").performClick()
        compose.waitForIdle()
        assertEquals(listOf(4), sent("onToggleSelection").map { it.getInt("fileId") })
        assertEquals(emptyList<ReadableMap>(), sent("onPhotoClick"))
        val selectDay = sent("onSelectDayAll").single()
        assertEquals("2021-03-20", selectDay.getString("day"))
        assertEquals((1..6).toList(), selectDay.getArray("files")!!.let { files -> (0 until files.size()).map { files.getMap(it)!!.getInt("id") } })
    }

    @Test
    fun aDayOfMoreThanTwentyPhotosOpensWhole() {
        show(*listProps(day("2021-03-20", (1..25).map { photo(it) })))
        // The label counts the photos beyond the first twenty, 25 - 20 = 5, and tapping it sends
        // onOpenDayAll for that day.
        compose.onNodeWithText("+5").performClick()
        compose.waitForIdle()
        assertEquals(listOf("2021-03-20"), sent("onOpenDayAll").map { it.getString("day") })
    }

    @Test
    fun themesTitleTheDays() {
        val view = show(*listProps(day("2021-03-20", listOf(photo(1))), extra = arrayOf("listTheme" to "BABY", "startTime" to 1579046400000.0)))
        // Born 2020-01-15 (UTC): on 2021-03-20 the baby is 1 year, 2 months and 5 days old.
        compose.onNodeWithText("1岁2个月5天").assertIsDisplayed()

        // The travel theme splits the header into the day number and a month label.
        manager.updateProperties(view, diffMap("listTheme" to "travel"))
        compose.waitForIdle()
        compose.onNodeWithText("20").assertIsDisplayed()
        compose.onNodeWithText("3月").assertIsDisplayed()

        // SUNSET shows the plain date, and neither the travel labels nor the baby age remain.
        manager.updateProperties(view, diffMap("listTheme" to "SUNSET"))
        compose.waitForIdle()
        compose.onNodeWithText("2021-03-20").assertIsDisplayed()
        compose.onNodeWithText("3月").assertDoesNotExist()
        compose.onNodeWithText("1岁2个月5天").assertDoesNotExist()
    }

    @Test
    fun badgesTellTheFileKinds() {
        // Each photo differs from the defaults in one field: MP4 with a duration, VMD5, GIF, RAW,
        // R and status.
        show(*listProps(day("2021-03-20", listOf(
            photo(1, type = "MP4", extra = arrayOf("duration" to 125)),
            photo(2, extra = arrayOf("VMD5" to "v2")),
            photo(3, type = "GIF"),
            photo(4, type = "RAW"),
            photo(5, extra = arrayOf("R" to 1)),
            photo(6, extra = arrayOf("status" to 1)),
        ))))
        // 125 s shows as 2:05 (2 × 60 + 5); VMD5 gives LIVE, R gives RAW+, and status 1, the only
        // status other than 2, gives the one error marker.
        for (text in listOf("2:05", "LIVE", "GIF", "RAW", "RAW+")) compose.onNodeWithText(text).assertExists()
        assertEquals(1, compose.onAllNodesWithContentDescription("Error").fetchSemanticsNodes().size)
    }

    @Test
    fun emptyOrMalformedPropsStillRender() {
        // With no months and showListEmptyTips set, the list shows its empty tip.
        val view = show("timelineJson" to "[]", "showListEmptyTips" to true)
        compose.onNodeWithText("No photos").assertIsDisplayed()

        // A timeline that is not JSON leaves the list empty rather than failing.
        manager.updateProperties(view, diffMap("timelineJson" to "{oops"))
        compose.waitForIdle()
        compose.onNodeWithText("No photos").assertIsDisplayed()

        // Month data that does not parse leaves the month unloaded: its placeholder shows.
        manager.updateProperties(view, diffMap("timelineJson" to timeline(Triple("2021-03", 4, 3)), "monthDataJson" to """{"2021-03": 5}"""))
        compose.waitForIdle()
        compose.onNodeWithText("2021年3月").assertIsDisplayed()

        PhotoServer(folder.root, "Bearer t").use { server ->
            show(*listProps(day("2021-03-20", listOf(photo(1)))), "serverUrl" to server.url, "authHeaderJson" to "not json")
            compose.waitUntil(5000) { server.requests.isNotEmpty() }
            assertEquals("", server.requests[0].headers["authorization"])
        }
    }

    @Test
    fun aDayCountsAsAllSelectedWithoutItsDeletedPhotos() {
        // Built straight from the layout calculator and state classes, bypassing props and the
        // view manager.
        val files = (1..4).map { FileItem(it, "md5-$it", "JPG", 400, 300, 2) }
        val days = MonthData(listOf(DayData("2021-03-20", files.take(3)), DayData("2021-03-19", files.drop(3))), emptyMap(), 4)
        val params = PhotosLayoutCalculator.LayoutParams.create(360, 1)
        val rows = PhotosLayoutCalculator.calcListData(listOf(TimelineItem(4, 2021, 3, "2021-03")), mapOf("2021-03" to days), params)
        // Deleted ids are left out when a day is checked for being all selected: 2021-03-20 keeps
        // photos 2 and 3, both selected, so it counts as all selected; 2021-03-19 keeps none, so
        // it still offers Select All.
        val uiState = PhotosUiState(
            selection = SelectionState(selectMode = true, selectedFiles = mapOf(2 to files[1], 3 to files[2])),
            listRowData = rows.listAllData,
            deletedIds = setOf(1, 4),
        )
        activity.setContent {
            // Empty server URL, no headers and no-op callbacks: only the selection marks are under
            // test.
            PhotosVirtualList(uiState, params, "", emptyMap(), {}, {}, {}, {}, {}, {})
        }
        compose.waitForIdle()
        // 2021-03-20: photo 1 deleted, 2 and 3 selected; 2021-03-19: its one photo deleted.
        compose.onNodeWithContentDescription("All Selected").assertIsDisplayed()
        compose.onNodeWithContentDescription("Select All").assertIsDisplayed()
    }

    @Test
    fun compatFrameLaysOutNativeContentThatItsParentNeverLaysOut() {
        // Like React Native's views: it sizes its children itself and never lays them out again.
        val parent = object : ViewGroup(activity) {
            // An empty onLayout means this parent never positions the frame or anything inside it.
            override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
        }
        val frame = ReactNativeCompatFrameLayout(activity)
        parent.addView(frame)
        activity.setContentView(parent)
        // The frame gets its size by hand before the child exists, so only the frame itself can
        // give the later child a layout.
        frame.layout(0, 0, 300, 200)
        val content = ComposeView(activity)
        frame.addView(content)
        // Runs pending main-looper work, after which the child must fill the frame's 300 by 200.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(300, 200), listOf(content.width, content.height))
    }
}
