/*
 * Holds select-mode state: the chosen files keyed by their id, so each id counts once, plus
 * optional shift-select range data.
 */
package com.teldarix.ui.state

import com.teldarix.data.models.FileItem

data class SelectionState(
    val selectMode: Boolean = false,
    val selectedFiles: Map<Int, FileItem> = emptyMap(),
    val shiftSelect: ShiftSelectState? = null,
) {
    /**
     * Recomputed from the map on each read.
     */
    val selectedCount: Int get() = selectedFiles.size

    val selectedIds: List<Int> get() = selectedFiles.keys.toList()

    val selectedFileList: List<FileItem> get() = selectedFiles.values.toList()

    fun isSelected(fileId: Int): Boolean = selectedFiles.containsKey(fileId)
}
