/*
 * Returns each row's m property as its list item key.
 */
package com.teldarix.ui.components

import com.teldarix.data.models.ListRowData

private object RowKeySelector : (ListRowData) -> Any? {
    override fun invoke(item: ListRowData): Any? = item.m
}
