package com.teldarix.ui.state

/**
 * 相册主题
 */
enum class AlbumTheme {
    /**
     * Only these three themes exist; code switching on this enum must cover each one.
     */
    NORMAL,   // 普通模式
    BABY,     // 宝宝模式
    TRAVEL    // 旅行模式
}
