package com.teldarix.ui.state

/**
 * 缩略图比例模式：
 * - COVER：按窗口比例填充；
 * - CONTAIN：按原始比例贴合显示。
 */
enum class ThumbAspect { COVER, CONTAIN }
