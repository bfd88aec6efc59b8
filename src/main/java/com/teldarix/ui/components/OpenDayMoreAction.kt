/*
 * Binds one row to the day callback; a row without a day passes an empty string.
 */
package com.teldarix.ui.components

import com.teldarix.data.models.ListRowData

private class OpenDayMoreAction(
    private val onOpenDayMore: (String) -> Unit,
    private val rowData: ListRowData
) : () -> Unit {
    override fun invoke() {
        onOpenDayMore(rowData.day ?: "")
    }
}
