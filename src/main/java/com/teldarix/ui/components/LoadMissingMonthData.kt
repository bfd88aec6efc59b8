/*
 * Narrows the given months to those neither loaded nor loading, waits the debounce delay, then
 * hands that narrowed list to the callback.
 */
package com.teldarix.ui.components

import com.teldarix.ui.state.PhotosUiState
import kotlinx.coroutines.delay

private suspend fun loadMissingMonthData(months: List<String>, uiState: PhotosUiState, onLoadMonthData: (List<String>) -> Unit) {
    val missingMonths = months.filter { !uiState.monthData.isMonthLoaded(it) && !uiState.monthData.isMonthLoading(it) }
    // An empty result skips both the delay and the callback; cancelling during the delay also
    // skips the callback.
    if (missingMonths.isNotEmpty()) {
        // Wait briefly before requesting the missing months
        delay(ScrollLoadManager.DEBOUNCE_DELAY)
        onLoadMonthData(missingMonths)
    }
}
