package com.teldarix.ui.state

/**
 * 应用状态
 */
data class AppState(
    val nowShowListKey: String = "",
    val thumbAspect: ThumbAspect = ThumbAspect.COVER,
    val zoomLevel: Int = 1,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
)
