package com.teldarix.ui.state

/**
 * 文件详情
 */
data class FileDetailItem(
    val id: Int,
    val MD5: String,
    val fileType: String,
    val offsetTop: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
    val status: Int = 2,
    val duration: Int? = null,
    val VMD5: String? = null,
    val m_rotate: Int? = null,
    val R: Int? = null,
)
