/*
 * Returns each row's renderType as its list content type.
 */
package com.teldarix.ui.components

import com.teldarix.data.models.ListRowData

private object RowTypeSelector : (ListRowData) -> Any? {
    override fun invoke(item: ListRowData): Any? = item.renderType
}
