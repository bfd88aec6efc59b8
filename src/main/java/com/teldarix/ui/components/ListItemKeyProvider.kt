/*
 * Adapts a per-row key function into a lookup by row index over a fixed row list; an out-of-range
 * index throws.
 */
package com.teldarix.ui.components

import com.teldarix.data.models.ListRowData

private class ListItemKeyProvider(
    private val key: (ListRowData) -> Any?,
    private val items: List<ListRowData>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
