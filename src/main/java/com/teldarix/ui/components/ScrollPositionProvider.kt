/*
 * Reads the list's first visible item index and its scroll offset fresh on each call, as one pair.
 */
package com.teldarix.ui.components

import androidx.compose.foundation.lazy.LazyListState

private class ScrollPositionProvider(
    private val listState: LazyListState
) : () -> Pair<Int, Int> {
    override fun invoke(): Pair<Int, Int> = listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
}
