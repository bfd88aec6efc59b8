/*
 * Holds loaded month data by key plus the keys still loading, and answers per-month status queries
 * from those two collections.
 */
package com.teldarix.ui.state

/**
 * 月份数据状态 - 独立管理月份数据加载
 */
data class MonthDataState(
    val loadedMonths: Map<String, MonthDataInfo> = emptyMap(),
    val loadingMonths: Set<String> = emptySet(),
    val error: String? = null
) {
    fun isMonthLoaded(monthKey: String): Boolean = monthKey in loadedMonths
    fun isMonthLoading(monthKey: String): Boolean = monthKey in loadingMonths
    fun getMonthData(monthKey: String): MonthDataInfo? = loadedMonths[monthKey]
    /**
     * True only when the key is in neither the loaded map nor the loading set, so a month already
     * being loaded reports false.
     */
    fun needsLoadMonth(monthKey: String): Boolean = !isMonthLoaded(monthKey) && !isMonthLoading(monthKey)
}
