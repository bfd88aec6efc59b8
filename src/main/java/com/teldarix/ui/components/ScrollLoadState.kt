package com.teldarix.ui.components

/**
 * Holds whether scroll-triggered month loading is active and the months last requested.
 */
data class ScrollLoadState(
    val isLoading: Boolean = false,
    val lastLoadedMonths: List<String> = emptyList()
)
