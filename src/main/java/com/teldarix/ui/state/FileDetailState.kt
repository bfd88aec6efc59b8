/*
 * Holds the file detail screen's file list and selected position; the current file and the
 * navigation flags are all derived from currentIndex, where the default -1 selects nothing.
 */
package com.teldarix.ui.state

/**
 * 文件详情页状态
 */
data class FileDetailState(
    val files: List<FileDetailItem> = emptyList(),
    val duplicateFiles: Map<String, List<Int>> = emptyMap(),
    val currentIndex: Int = -1,
    val isLoading: Boolean = false,
    val error: String? = null,
) {
    /**
     * Null when currentIndex is -1 or beyond the last file, because getOrNull returns null instead
     * of throwing.
     */
    val currentFile: FileDetailItem?
        get() = files.getOrNull(currentIndex)

    val hasPrevious: Boolean
        get() = currentIndex > 0

    /**
     * With no files and index -1 this is false, since -1 < -1 fails.
     */
    val hasNext: Boolean
        get() = currentIndex < files.size - 1

    val totalCount: Int
        get() = files.size
}
