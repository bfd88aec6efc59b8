/*
 * Hosts a Jetpack Compose photo timeline inside a React Native view and connects the two. Each
 * native view is a FrameLayout holding a ComposeView, plus one MutableState of
 * PhotosVirtualListState stored in a map under the layout's hashCode. Prop setters parse
 * JavaScript values (plain values, comma lists and JSON strings) and replace that state with a
 * modified copy. Compose reads the state, so a changed value recomposes
 * NativePhotosListContentInternal, which derives layout, rows, theme, month and selection state
 * and passes them to PhotosVirtualList. User actions go back to JavaScript as "onNativeEvent"
 * direct events whose payload holds a type string and an optional data map.
 */
package com.teldarix.nativemodules

import android.view.View
import android.widget.FrameLayout
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.teldarix.data.models.DayData
import com.teldarix.data.models.FileItem
import com.teldarix.data.models.MonthData
import com.teldarix.data.models.TimelineItem
import com.teldarix.ui.components.PhotosVirtualList
import com.teldarix.ui.state.AlbumTheme
import com.teldarix.ui.state.AppState
import com.teldarix.ui.state.DayDataInfo
import com.teldarix.ui.state.MonthDataInfo
import com.teldarix.ui.state.MonthDataState
import com.teldarix.ui.state.PhotosUiState
import com.teldarix.ui.state.SelectionState
import com.teldarix.ui.state.TimelineState
import com.teldarix.utils.PhotosLayoutCalculator
import org.json.JSONArray
import org.json.JSONObject

class PhotosVirtualListViewManager : SimpleViewManager<FrameLayout>() {

    /**
     * One state holder per live view, keyed by the FrameLayout's hashCode(). The same key is used
     * on create, update and drop, so an entry exists from createViewInstance until
     * onDropViewInstance removes it.
     */
    private val viewMutableStates = mutableMapOf<Int, MutableState<PhotosVirtualListState>>()

    override fun getName(): String = REACT_CLASS

    companion object {
        const val REACT_CLASS = "RNPhotosVirtualList"
    }

    override fun createViewInstance(reactContext: ThemedReactContext): FrameLayout {
        val frameLayout = ReactNativeCompatFrameLayout(reactContext)

        // The state is registered before applyComposeContent runs, because applyComposeContent
        // silently returns when no entry exists for this key.
        val key = frameLayout.hashCode()
        val initialState = mutableStateOf(PhotosVirtualListState())
        viewMutableStates[key] = initialState

        val composeView = ComposeView(reactContext).apply {
            // With this strategy the composition is disposed when the view tree's lifecycle owner
            // is destroyed, not on detach, so a view detached and reattached by React Native keeps
            // its composition. onDropViewInstance also disposes it explicitly.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
            )
        }

        // The ComposeView must stay child index 0: applyComposeContent, onDropViewInstance and the
        // delayed relayout below all look it up with getChildAt(0).
        frameLayout.addView(composeView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        applyComposeContent(frameLayout)

        // On each attach the content is reinstalled, then about one frame later the frame is
        // measured at exactly its current width and height and laid out at its current bounds.
        // Then the ComposeView is asked to lay out and redraw, so it gets a layout pass with the
        // size the frame already has.
        frameLayout.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                applyComposeContent(frameLayout)
                frameLayout.postDelayed({
                    frameLayout.measure(
                        View.MeasureSpec.makeMeasureSpec(frameLayout.width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(frameLayout.height, View.MeasureSpec.EXACTLY)
                    )
                    frameLayout.layout(frameLayout.left, frameLayout.top, frameLayout.right, frameLayout.bottom)
                    frameLayout.invalidate()
                    val child = frameLayout.getChildAt(0)
                    child?.requestLayout()
                    child?.invalidate()
                }, 16)
            }
            override fun onViewDetachedFromWindow(v: View) {}
        })

        return frameLayout
    }

    /**
     * Runs after every batch of prop updates and calls setContent again. The new content reads the
     * same MutableState, so it sees the latest values and gets a fresh onEvent lambda.
     */
    override fun onAfterUpdateTransaction(view: FrameLayout) {
        super.onAfterUpdateTransaction(view)
        applyComposeContent(view)
    }

    /**
     * Removes the state entry, then disposes the composition. A setter called for this view after
     * this point would create a new default entry through updateState.
     */
    override fun onDropViewInstance(view: FrameLayout) {
        super.onDropViewInstance(view)
        viewMutableStates.remove(view.hashCode())
        val composeView = view.getChildAt(0) as? ComposeView
        composeView?.disposeComposition()
    }

    private fun applyComposeContent(frameLayout: FrameLayout) {
        // Returns without effect if child 0 is not a ComposeView or if the view has no state
        // entry.
        val composeView = frameLayout.getChildAt(0) as? ComposeView ?: return
        val state = viewMutableStates[frameLayout.hashCode()] ?: return

        composeView.setContent {
            MaterialTheme {
                // Reading the state through delegation inside composition makes Compose track it,
                // so later writes in updateState recompose this content without another
                // setContent.
                val currentState by state
                NativePhotosListContent(
                    state = currentState,
                    onEvent = { type, data -> sendEvent(frameLayout, type, data) }
                )
            }
        }
    }

    /**
     * Wraps the payload as {type, data}, leaving out data when it is null. Events whose context is
     * not a ReactContext are dropped. The event is addressed to the view's React tag (view.id)
     * under the name exported by getExportedCustomDirectEventTypeConstants.
     */
    private fun sendEvent(view: FrameLayout, eventType: String, data: WritableMap?) {
        val reactContext = view.context as? ReactContext ?: return
        val event = Arguments.createMap().apply {
            putString("type", eventType)
            data?.let { putMap("data", it) }
        }
        reactContext
            .getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(view.id, "onNativeEvent", event)
    }

    @ReactProp(name = "zoomLevel", defaultInt = 1)
    fun setZoomLevel(view: FrameLayout, zoomLevel: Int) {
        updateState(view) { it.copy(zoomLevel = zoomLevel) }
    }

    @ReactProp(name = "dayHeaderHeight", defaultInt = 60)
    fun setDayHeaderHeight(view: FrameLayout, height: Int) {
        updateState(view) { it.copy(dayHeaderHeight = height) }
    }

    @ReactProp(name = "cacheKey")
    fun setCacheKey(view: FrameLayout, cacheKey: String?) {
        // A null string prop is stored as an empty string here and in the other string setters, so
        // the state never holds null for these fields.
        updateState(view) { it.copy(cacheKey = cacheKey ?: "") }
    }

    @ReactProp(name = "pageName")
    fun setPageName(view: FrameLayout, pageName: String?) {
        updateState(view) { it.copy(pageName = pageName ?: "") }
    }

    @ReactProp(name = "listTheme")
    fun setListTheme(view: FrameLayout, theme: String?) {
        // A null theme falls back to "NORMAL". Any other text is matched case-insensitively when
        // the theme is resolved during composition.
        updateState(view) { it.copy(listTheme = theme ?: "NORMAL") }
    }

    @ReactProp(name = "startTime", defaultDouble = 0.0)
    fun setStartTime(view: FrameLayout, startTime: Double) {
        // The JavaScript number arrives as a Double and toLong() truncates it, e.g. 1700.9 becomes
        // 1700.
        updateState(view) { it.copy(startTime = startTime.toLong()) }
    }

    @ReactProp(name = "hideTopBar", defaultBoolean = false)
    fun setHideTopBar(view: FrameLayout, hideTopBar: Boolean) {
        updateState(view) { it.copy(hideTopBar = hideTopBar) }
    }

    @ReactProp(name = "openSelectMode", defaultBoolean = false)
    fun setOpenSelectMode(view: FrameLayout, openSelectMode: Boolean) {
        updateState(view) { it.copy(openSelectMode = openSelectMode) }
    }

    @ReactProp(name = "hideCheckBox", defaultBoolean = false)
    fun setHideCheckBox(view: FrameLayout, hideCheckBox: Boolean) {
        updateState(view) { it.copy(hideCheckBox = hideCheckBox) }
    }

    @ReactProp(name = "disableShowDetail", defaultBoolean = false)
    fun setDisableShowDetail(view: FrameLayout, disableShowDetail: Boolean) {
        updateState(view) { it.copy(disableShowDetail = disableShowDetail) }
    }

    @ReactProp(name = "showSetAsCover", defaultBoolean = false)
    fun setShowSetAsCover(view: FrameLayout, showSetAsCover: Boolean) {
        updateState(view) { it.copy(showSetAsCover = showSetAsCover) }
    }

    @ReactProp(name = "disableCheck", defaultBoolean = false)
    fun setDisableCheck(view: FrameLayout, disableCheck: Boolean) {
        updateState(view) { it.copy(disableCheck = disableCheck) }
    }

    @ReactProp(name = "isFavoritesPage", defaultBoolean = false)
    fun setIsFavoritesPage(view: FrameLayout, isFavoritesPage: Boolean) {
        updateState(view) { it.copy(isFavoritesPage = isFavoritesPage) }
    }

    @ReactProp(name = "isTrashPage", defaultBoolean = false)
    fun setIsTrashPage(view: FrameLayout, isTrashPage: Boolean) {
        updateState(view) { it.copy(isTrashPage = isTrashPage) }
    }

    @ReactProp(name = "isSharePage", defaultBoolean = false)
    fun setIsSharePage(view: FrameLayout, isSharePage: Boolean) {
        updateState(view) { it.copy(isSharePage = isSharePage) }
    }

    @ReactProp(name = "inTagDetailPage", defaultBoolean = false)
    fun setInTagDetailPage(view: FrameLayout, inTagDetailPage: Boolean) {
        updateState(view) { it.copy(inTagDetailPage = inTagDetailPage) }
    }

    @ReactProp(name = "isClassifyPage", defaultBoolean = false)
    fun setIsClassifyPage(view: FrameLayout, isClassifyPage: Boolean) {
        updateState(view) { it.copy(isClassifyPage = isClassifyPage) }
    }

    @ReactProp(name = "inAlbumPage", defaultBoolean = false)
    fun setInAlbumPage(view: FrameLayout, inAlbumPage: Boolean) {
        updateState(view) { it.copy(inAlbumPage = inAlbumPage) }
    }

    @ReactProp(name = "shareAlbumId", defaultInt = 0)
    fun setShareAlbumId(view: FrameLayout, shareAlbumId: Int) {
        updateState(view) { it.copy(shareAlbumId = shareAlbumId) }
    }

    @ReactProp(name = "folderId", defaultInt = 0)
    fun setFolderId(view: FrameLayout, folderId: Int) {
        updateState(view) { it.copy(folderId = folderId) }
    }

    @ReactProp(name = "peopleId")
    fun setPeopleId(view: FrameLayout, peopleId: String?) {
        updateState(view) { it.copy(peopleId = peopleId ?: "") }
    }

    @ReactProp(name = "showListEmptyTips", defaultBoolean = false)
    fun setShowListEmptyTips(view: FrameLayout, showListEmptyTips: Boolean) {
        updateState(view) { it.copy(showListEmptyTips = showListEmptyTips) }
    }

    @ReactProp(name = "checkedGalleryId")
    fun setCheckedGalleryId(view: FrameLayout, checkedGalleryId: String?) {
        updateState(view) { it.copy(checkedGalleryId = checkedGalleryId ?: "") }
    }

    @ReactProp(name = "selectMode", defaultBoolean = false)
    fun setSelectMode(view: FrameLayout, selectMode: Boolean) {
        updateState(view) { it.copy(selectMode = selectMode) }
    }

    @ReactProp(name = "selectedFileIds")
    fun setSelectedFileIds(view: FrameLayout, selectedFileIds: String?) {
        // The ids are parsed before the state update. For example, "3, 5,,x,3" splits into "3", "
        // 5", "", "x", "3". The blank entry is filtered out, "x" fails toIntOrNull and is dropped,
        // and toSet removes the repeated 3, giving {3, 5}.
        val ids = parseSelectedFileIds(selectedFileIds)
        updateState(view) { it.copy(selectedFileIds = ids) }
    }

    @ReactProp(name = "serverUrl")
    fun setServerUrl(view: FrameLayout, serverUrl: String?) {
        updateState(view) { it.copy(serverUrl = serverUrl ?: "") }
    }

    @ReactProp(name = "authHeaderJson")
    fun setAuthHeaderJson(view: FrameLayout, authHeaderJson: String?) {
        // Expects a flat JSON object; every value is read with optString, so non-string values are
        // stored as their text form. Malformed JSON results in an empty map rather than an error.
        val headers = parseAuthHeader(authHeaderJson)
        updateState(view) { it.copy(authHeader = headers) }
    }

    @ReactProp(name = "timelineJson")
    fun setTimelineJson(view: FrameLayout, timelineJson: String?) {
        val timeline = parseTimelineJson(timelineJson)
        updateState(view) { it.copy(timelineData = timeline) }
    }

    @ReactProp(name = "monthDataJson")
    fun setMonthDataJson(view: FrameLayout, monthDataJson: String?) {
        val monthData = parseMonthDataJson(monthDataJson)
        updateState(view) { it.copy(monthData = monthData) }
    }

    @ReactProp(name = "colNum", defaultInt = 4)
    fun setColNum(view: FrameLayout, colNum: Int) {
        updateState(view) { it.copy(colNum = colNum) }
    }

    @ReactProp(name = "imageHeight", defaultInt = 100)
    fun setImageHeight(view: FrameLayout, imageHeight: Int) {
        updateState(view) { it.copy(imageHeight = imageHeight) }
    }

    @ReactProp(name = "windowWidth", defaultInt = 360)
    fun setWindowWidth(view: FrameLayout, windowWidth: Int) {
        updateState(view) { it.copy(windowWidth = windowWidth) }
    }

    @ReactProp(name = "refreshKey", defaultInt = 0)
    fun setRefreshKey(view: FrameLayout, refreshKey: Int) {
        updateState(view) { it.copy(refreshKey = refreshKey) }
    }

    /**
     * Applies the updater to the current value and writes the result back, which is what triggers
     * recomposition. If the key is missing, a default state is created and stored first, so an
     * update is never lost.
     */
    private fun updateState(view: FrameLayout, updater: (PhotosVirtualListState) -> PhotosVirtualListState) {
        val key = view.hashCode()
        val state = viewMutableStates[key] ?: mutableStateOf(PhotosVirtualListState()).also {
            viewMutableStates[key] = it
        }
        state.value = updater(state.value)
    }

    private fun parseSelectedFileIds(idsString: String?): Set<Int> {
        if (idsString.isNullOrBlank()) return emptySet()
        return idsString
            .split(",")
            .filter { it.isNotBlank() }
            .mapNotNull { it.trim().toIntOrNull() }
            .toSet()
    }

    private fun parseAuthHeader(json: String?): Map<String, String> {
        if (json.isNullOrBlank()) return emptyMap()
        return try {
            val obj = JSONObject(json)
            val map = mutableMapOf<String, String>()
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                map[key] = obj.optString(key, "")
            }
            map
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * Expects an array of objects; missing fields default to 0 or "". If any element is not an
     * object, getJSONObject throws and the whole timeline becomes an empty list.
     */
    private fun parseTimelineJson(json: String?): List<TimelineItem> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                TimelineItem(
                    count = obj.optInt("count", 0),
                    year = obj.optInt("year", 0),
                    month = obj.optInt("month", 0),
                    m = obj.optString("m", "")
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Expects an object keyed by month key, whose values each hold a "result" array of days, an
     * optional "duplicateFiles" object and "totalCount". If any month value or day entry is not an
     * object, the exception empties the entire map instead of skipping that month.
     */
    private fun parseMonthDataJson(json: String?): Map<String, MonthData> {
        if (json.isNullOrBlank()) return emptyMap()
        return try {
            val obj = JSONObject(json)
            val map = mutableMapOf<String, MonthData>()
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val monthObj = obj.getJSONObject(key)
                val resultArr = monthObj.optJSONArray("result") ?: JSONArray()
                val result = (0 until resultArr.length()).map { i ->
                    val dayObj = resultArr.getJSONObject(i)
                    val listArr = dayObj.optJSONArray("list") ?: JSONArray()
                    val list = (0 until listArr.length()).map { j ->
                        parseFileItem(listArr.getJSONObject(j))
                    }
                    val idsArr = dayObj.optJSONArray("ids")
                    // An absent "ids" array gives null, which differs from an empty list, so
                    // consumers can tell "not sent" from "sent but empty".
                    val ids = if (idsArr != null) {
                        (0 until idsArr.length()).map { j -> idsArr.optInt(j, 0) }
                    } else null
                    DayData(
                        day = dayObj.optString("day", ""),
                        list = list,
                        ids = ids,
                        addr = if (dayObj.has("addr")) dayObj.optString("addr") else null
                    )
                }
                val dupObj = monthObj.optJSONObject("duplicateFiles")
                val duplicateFiles = mutableMapOf<String, List<Int>>()
                if (dupObj != null) {
                    val dupKeys = dupObj.keys()
                    while (dupKeys.hasNext()) {
                        val dk = dupKeys.next()
                        // Keys whose value is not an array are skipped, and non-numeric elements
                        // inside an array become 0.
                        val dupArr = dupObj.optJSONArray(dk)
                        if (dupArr != null) {
                            duplicateFiles[dk] = (0 until dupArr.length()).map { i -> dupArr.optInt(i, 0) }
                        }
                    }
                }
                map[key] = MonthData(
                    result = result,
                    duplicateFiles = duplicateFiles,
                    totalCount = monthObj.optInt("totalCount", 0)
                )
            }
            map
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * Required fields fall back to 0 or "" and status falls back to 2. The optional fields stay
     * null unless their key is present, so an absent duration differs from a duration of 0.
     */
    private fun parseFileItem(obj: JSONObject): FileItem {
        return FileItem(
            id = obj.optInt("id", 0),
            MD5 = obj.optString("MD5", ""),
            fileType = obj.optString("fileType", ""),
            width = obj.optInt("width", 0),
            height = obj.optInt("height", 0),
            status = obj.optInt("status", 2),
            duration = if (obj.has("duration")) obj.optInt("duration") else null,
            VMD5 = if (obj.has("VMD5")) obj.optString("VMD5") else null,
            m_rotate = if (obj.has("m_rotate")) obj.optInt("m_rotate") else null,
            R = if (obj.has("R")) obj.optInt("R") else null
        )
    }

    /**
     * Maps the direct event name used in sendEvent to the JavaScript prop that receives it; the
     * two strings must stay equal or events are not delivered.
     */
    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any> {
        return mapOf(
            "onNativeEvent" to mapOf("registrationName" to "onNativeEvent")
        )
    }
}

// ============================================================================
// 原生 Composable 组件
// ============================================================================

/**
 * 原生 Composable 内容
 */
@Composable
fun NativePhotosListContent(
  state: PhotosVirtualListState,
  onEvent: (String, WritableMap) -> Unit
) {
  // Thin public wrapper; all logic is in the private implementation.
  NativePhotosListContentInternal(state, onEvent)
}

/**
 * 内部实现 - 显示原生 Compose UI 的虚拟列表
 */
@Composable
private fun NativePhotosListContentInternal(
  state: PhotosVirtualListState,
  onEvent: (String, WritableMap) -> Unit
) {
  // 使用 remember 缓存所有计算结果
  val params = remember(state.windowWidth, state.zoomLevel, state.dayHeaderHeight) {
    // Layout params are rebuilt only when width, zoom level or header height change, and the
    // header height from props overrides the value produced by create().
    PhotosLayoutCalculator.LayoutParams.create(state.windowWidth, state.zoomLevel)
      .copy(dayHeaderHeight = state.dayHeaderHeight)
  }
  
  // 计算列表数据（使用缓存）
  val result = remember(state.timelineData, state.monthData, params) {
    // Row data is recalculated whenever the timeline, the month data or the layout params differ,
    // judged by equality, from the previous composition.
    PhotosLayoutCalculator.calcListData(state.timelineData, state.monthData, params)
  }
  
  // 计算主题
  val theme = remember(state.listTheme) {
    // Matching is done on the uppercased text, so "baby" and "Baby" both select BABY; any unknown
    // value or "" selects NORMAL.
    when (state.listTheme.uppercase()) {
      "BABY" -> AlbumTheme.BABY
      "TRAVEL" -> AlbumTheme.TRAVEL
      else -> AlbumTheme.NORMAL
    }
  }
  
  // 构建 MonthDataState
  val monthDataState = remember(state.monthData) {
    // Each month's days are flattened into one file list in day order, while per-day info is kept
    // alongside it. For example, a month with days of 2 and 3 files gives a data list of 5 items
    // and a dayData list of 2 entries.
    MonthDataState(
      loadedMonths = state.monthData.mapValues { (monthKey, monthData) ->
        MonthDataInfo(
          monthKey = monthKey,
          data = monthData.result.flatMap { it.list },
          dayData = monthData.result.map { dayData ->
            DayDataInfo(dayData.day, dayData.list, dayData.ids, dayData.addr)
          },
          totalCount = monthData.totalCount
        )
      }
    )
  }
  
  // 构建 SelectionState（使用缓存）
  val selectionState = remember(state.selectMode, state.openSelectMode, state.selectedFileIds) {
    // Select mode is also on when openSelectMode is set.
    SelectionState(
      selectMode = state.selectMode || state.openSelectMode,
      selectedFiles = state.selectedFileIds.associateWith { fileId ->
        FileItem(fileId, "", "", 0, 0, 2)
      }
    )
  }
  
  // 构建 UI 状态（使用缓存）
  val uiState = remember(
    selectionState, result, theme, monthDataState, state.timelineData, state.zoomLevel
  ) {
    // The selection built above maps each selected id to a placeholder FileItem in which only the
    // id is meaningful; the other fields are blank and status is 2, as in parseFileItem. isEmpty
    // is decided by the timeline alone, not by whether any month data is loaded.
    PhotosUiState(
      selection = selectionState,
      app = AppState(zoomLevel = state.zoomLevel),
      timeline = TimelineState(items = result.dataForTimeline),
      monthData = monthDataState,
      timelineData = state.timelineData,
      listRowData = result.listAllData,
      theme = theme,  // 设置主题
      isEmpty = state.timelineData.isEmpty()
    )
  }
  
  // 检查是否需要显示空视图
  if (state.showListEmptyTips && state.timelineData.isEmpty()) {
    // The placeholder text is shown only when the prop asks for it and the timeline is empty;
    // otherwise the list renders even with no data.
    Box(
      modifier = Modifier.fillMaxSize(),
      contentAlignment = Alignment.Center
    ) {
      Text(
        text = "No photos",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge
      )
    }
  } else {
  
  // 渲染 PhotosVirtualList
  PhotosVirtualList(
    uiState = uiState,
    layoutParams = params,
    serverUrl = state.serverUrl,
    authHeader = state.authHeader,
    startTime = state.startTime,
    onPhotoClick = remember(onEvent) { { fileId ->
      val event = Arguments.createMap().apply { putInt("fileId", fileId) }
      // These callbacks are remembered against onEvent. Because applyComposeContent builds a new
      // onEvent lambda on every call, they are recreated after each prop batch as well.
      onEvent("onPhotoClick", event)
    } },
    onPhotoLongClick = remember(onEvent) { { fileId ->
      val event = Arguments.createMap().apply { putInt("fileId", fileId) }
      onEvent("onPhotoLongClick", event)
    } },
    onToggleSelection = remember(onEvent) { { fileId ->
      val event = Arguments.createMap().apply { putInt("fileId", fileId) }
      // This only reports the tap. Native code never changes the selection itself, and the new
      // selection arrives back through the selectedFileIds prop.
      onEvent("onToggleSelection", event)
    } },
    onSelectDayAll = { day ->
      // 查找这一天所有文件
      val allDayFiles = findFilesForDay(day, state.monthData)
      val event = Arguments.createMap().apply { 
        // This callback is not remembered because it reads state.monthData; a lambda cached on
        // onEvent alone could search stale month data. The payload is {day, files: [{id}, ...]},
        // and files is an empty array when the day is not loaded.
        putString("day", day)
        // 同时传递文件ID列表
        val filesArray = Arguments.createArray()
        allDayFiles.forEach { file ->
          val fileMap = Arguments.createMap().apply {
            putInt("id", file.id)
          }
          filesArray.pushMap(fileMap)
        }
        putArray("files", filesArray)
      }
      onEvent("onSelectDayAll", event)
    },
    onOpenDayMore = remember(onEvent) { { day ->
      val event = Arguments.createMap().apply { putString("day", day) }
      // The JavaScript side receives type "onOpenDayAll" for this callback, with the day string as
      // its only data.
      onEvent("onOpenDayAll", event)
    } },
    onLoadMonthData = remember(onEvent) { { monthKeys ->
      val event = Arguments.createMap().apply { 
        val monthsArray = Arguments.createArray()
        monthKeys.forEach { monthsArray.pushString(it) }
        putArray("monthKeys", monthsArray)
      }
      // Payload is {monthKeys: [...]} with the keys in the order the list requested them.
      onEvent("onLoadMonthData", event)
    } },
    modifier = Modifier.fillMaxSize()
  )
  }
}

/**
 * 查找指定日期的所有文件
 */
private fun findFilesForDay(day: String, monthData: Map<String, MonthData>): List<FileItem> {
  // Linear scan over every loaded month and day, returning the first day whose string matches
  // exactly. If the same day string appeared in two months, the first one in map iteration order
  // wins.
  for (monthDataItem in monthData.values) {
    for (dayData in monthDataItem.result) {
      if (dayData.day == day) {
        return dayData.list
      }
    }
  }
  // No loaded day matched, so an empty list is returned and the select-all event carries no files.
  return emptyList()
}
