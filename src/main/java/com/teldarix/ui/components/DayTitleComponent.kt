/*
 * Renders the one-row header shown above a day's group of photos, with a layout chosen by album
 * theme. DayTitle picks one of three private row composables and passes the callbacks straight
 * through. Each row parses the ISO date string, counts files whose id is not in deletedFileIds,
 * and then lays out the date, an optional address, a "more" chip once that count passes 20, and an
 * optional select-all toggle. The baby layout also shows an age, computed from startTime in epoch
 * milliseconds. None of these functions hold state, and a day string that is not yyyy-MM-dd makes
 * LocalDate.parse throw.
 */
package com.teldarix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teldarix.data.models.FileItem
import com.teldarix.ui.state.AlbumTheme
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter

/**
 * 日期标题组件
 */
@Composable
fun DayTitle(
    day: String,
    photoList: List<FileItem>,
    addr: String? = null,
    theme: AlbumTheme = AlbumTheme.NORMAL,
    startTime: Long? = null,
    showSelectAll: Boolean = false,
    isSelectedAll: Boolean = false,
    hideCheckBox: Boolean = false,
    deletedFileIds: Set<Int> = emptySet(),
    onSelectAll: () -> Unit = {},
    onOpenDayAll: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Only NORMAL, BABY and TRAVEL draw anything; any other theme value hits the empty else
    // branch, so no header appears at all.
    when (theme) {
        AlbumTheme.NORMAL -> NormalDayTitle(
            day = day,
            photoList = photoList,
            addr = addr,
            showSelectAll = showSelectAll,
            isSelectedAll = isSelectedAll,
            hideCheckBox = hideCheckBox,
            deletedFileIds = deletedFileIds,
            onSelectAll = onSelectAll,
            onOpenDayAll = onOpenDayAll,
            modifier = modifier
        )
        // A null startTime becomes 0L, which calculateAge turns into epoch day 0, so the age is
        // then measured from the start of the epoch.
        AlbumTheme.BABY -> BabyDayTitle(
            day = day,
            photoList = photoList,
            addr = addr,
            startTime = startTime ?: 0L,
            showSelectAll = showSelectAll,
            isSelectedAll = isSelectedAll,
            hideCheckBox = hideCheckBox,
            deletedFileIds = deletedFileIds,
            onSelectAll = onSelectAll,
            onOpenDayAll = onOpenDayAll,
            modifier = modifier
        )
        AlbumTheme.TRAVEL -> TravelDayTitle(
            day = day,
            photoList = photoList,
            addr = addr,
            showSelectAll = showSelectAll,
            isSelectedAll = isSelectedAll,
            hideCheckBox = hideCheckBox,
            deletedFileIds = deletedFileIds,
            onSelectAll = onSelectAll,
            onOpenDayAll = onOpenDayAll,
            modifier = modifier
        )

        else -> {}
    }
}

/**
 * Plain layout: the date on the left and the address, more chip and select-all toggle pushed to
 * the right.
 */
@Composable
private fun NormalDayTitle(
    day: String,
    photoList: List<FileItem>,
    addr: String?,
    showSelectAll: Boolean,
    isSelectedAll: Boolean,
    hideCheckBox: Boolean,
    deletedFileIds: Set<Int>,
    onSelectAll: () -> Unit,
    onOpenDayAll: () -> Unit,
    modifier: Modifier = Modifier
) {
    val dateInfo = parseDateInfo(day)
    // Deleted files are left out of the count, so 25 photos with 3 ids in deletedFileIds gives 22,
    // which shows the more chip as "+2".
    val visibleFileCount = photoList.count { it.id !in deletedFileIds }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(40.dp)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = dateInfo.displayDate,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1
        )
        Spacer(modifier = Modifier.width(8.dp))
        // 显示地址
        if (addr != null) {
            // The weighted spacer takes the free width and pushes the address, chip and toggle to
            // the right end of the row.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = addr,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        } else {
            // Without an address the same weighted spacer is still needed, so the chip and toggle
            // stay right-aligned in both branches.
            Spacer(modifier = Modifier.weight(1f))
        }
        // 显示更多按钮
        if (visibleFileCount > 20) {
            // The threshold of 20 must match the subtraction in MoreButton; otherwise the chip
            // would show a zero or negative extra count.
            MoreButton(
                count = visibleFileCount,
                onClick = onOpenDayAll
            )
        }
        // The toggle needs showSelectAll to be true and hideCheckBox to be false; either flag
        // alone can hide it.
        if (showSelectAll && !hideCheckBox) {
            SelectAllButton(
                isSelectedAll = isSelectedAll,
                onClick = onSelectAll
            )
        }
    }
}

/**
 * Baby layout: a bold age in the primary colour, followed by the date in smaller text, then the
 * same right-hand items as the plain layout.
 */
@Composable
private fun BabyDayTitle(
    day: String,
    photoList: List<FileItem>,
    addr: String?,
    startTime: Long,
    showSelectAll: Boolean,
    isSelectedAll: Boolean,
    hideCheckBox: Boolean,
    deletedFileIds: Set<Int>,
    onSelectAll: () -> Unit,
    onOpenDayAll: () -> Unit,
    modifier: Modifier = Modifier
) {

    val dateInfo = parseDateInfo(day)
    // startTime is in epoch milliseconds, while day is the same ISO string that is shown as the
    // date.
    val babyAge = calculateAge(startTime, day)
    val visibleFileCount = photoList.count { it.id !in deletedFileIds }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(40.dp)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Leading 20dp indent before the age, which is wider than the plain layout's start.
        Spacer(modifier = Modifier.width(20.dp))
        Text(
            text = babyAge,
            color = MaterialTheme.colorScheme.primary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = dateInfo.displayDate,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp,
            maxLines = 1
        )
        // 显示地址
        if (addr != null) {
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = addr,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        } else {
            Spacer(modifier = Modifier.weight(1f))
        }
        // 显示更多按钮
        if (visibleFileCount > 20) {
            MoreButton(
                count = visibleFileCount,
                onClick = onOpenDayAll
            )
        }
        if (showSelectAll && !hideCheckBox) {
            SelectAllButton(
                isSelectedAll = isSelectedAll,
                onClick = onSelectAll
            )
        }
    }
}

/**
 * Travel layout: a small rounded badge with the day number over the month, then the full date,
 * followed by the same right-hand items.
 */
@Composable
private fun TravelDayTitle(
    day: String,
    photoList: List<FileItem>,
    addr: String?,
    showSelectAll: Boolean,
    isSelectedAll: Boolean,
    hideCheckBox: Boolean,
    deletedFileIds: Set<Int>,
    onSelectAll: () -> Unit,
    onOpenDayAll: () -> Unit,
    modifier: Modifier = Modifier
) {
    val dateInfo = parseDateInfo(day)
    val visibleFileCount = photoList.count { it.id !in deletedFileIds }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(40.dp)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(modifier = Modifier.width(12.dp))
        Box(
            modifier = Modifier
                .width(56.dp)
                .height(32.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The day of month is shown unpadded, so day 5 appears as "5" even though the date
                // beside it reads "05".
                Text(
                    text = dateInfo.day.toString(),
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                // The month number is shown without padding and followed by 月, so month 3 becomes
                // "3月".
                Text(
                    text = "${dateInfo.month}月",
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center
                )

            }
        }

        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = dateInfo.displayDate,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1
        )
        // 显示地址
        if (addr != null) {
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = addr,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        } else {

            Spacer(modifier = Modifier.weight(1f))
        }

        // 显示更多按钮
        if (visibleFileCount > 20) {
            MoreButton(
                count = visibleFileCount,
                onClick = onOpenDayAll
            )
        }
        if (showSelectAll && !hideCheckBox) {
            SelectAllButton(
                isSelectedAll = isSelectedAll,
                onClick = onSelectAll
            )
        }
    }
}

/**
 * 更多按钮
 */
@Composable
private fun MoreButton(
    count: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Modifiers apply outside-in, so clickable wraps the outer 8dp/4dp padding too. The rounded
    // background is drawn inside that padding, and the second padding keeps the content off the
    // pill's edge.
    Row(
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .background(
                MaterialTheme.colorScheme.surfaceVariant,
                RoundedCornerShape(16.dp)
            )
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Shows how many visible files lie beyond the first 20, e.g. a count of 22 gives "+2".
        Text(
            text = "+${count - 20}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
        Icon(
            imageVector = Icons.Default.KeyboardArrowRight,
            contentDescription = "More",
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * Circular select-all toggle that shows a white check on the primary colour when all are selected,
 * and an outlined check circle otherwise.
 */
@Composable
private fun SelectAllButton(
    isSelectedAll: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {

    // The padding comes before size, so the 8dp ring lies outside the 32dp box; clickable and the
    // circle background cover only the 32dp box, not the padding.
    Box(
        modifier = modifier
            .padding(8.dp)
            .size(32.dp)
            .clickable(onClick = onClick)
            .background(
                if (isSelectedAll) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                CircleShape
            ),
        contentAlignment = Alignment.Center
    ) {
        // The fixed white tint assumes the primary fill behind it; the unselected icon uses the
        // theme's onSurfaceVariant to match the surfaceVariant circle.
        if (isSelectedAll) {
            Icon(
                Icons.Default.Check,
                contentDescription = "All Selected",
                modifier = Modifier.size(20.dp),
                tint = Color.White
            )
        } else {
            Icon(
                imageVector = Icons.Outlined.CheckCircle,
                contentDescription = "Select All",
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Parses a strict yyyy-MM-dd string. It rebuilds the display string with zero-padded month and
 * day, so month 3 and day 5 become "03" and "05", and it compares the year with the device clock's
 * current year.
 */
private fun parseDateInfo(day: String): DateInfo {
    // ISO_LOCAL_DATE wants two-digit month and day fields, so input such as a single-digit month
    // throws instead of parsing.
    val date = LocalDate.parse(day, DateTimeFormatter.ISO_LOCAL_DATE)
    val currentYear = LocalDate.now().year
    val isThisYear = date.year == currentYear
    val displayDate = "${date.year}-${date.monthValue.toString().padStart(2, '0')}-${
        date.dayOfMonth.toString().padStart(2, '0')
    }"
    return DateInfo(date.year, date.monthValue, date.dayOfMonth, displayDate, isThisYear)
}

/**
 * 计算年龄
 */
private fun calculateAge(startTime: Long, day: String): String {
    // Dividing by 86,400,000 ms per day turns startTime into an epoch day, e.g. 90,000,000 ms
    // gives day 1. Integer division drops the time of day, so the count is by UTC calendar days.
    // Period.between then gives whole years, months and remaining days up to the photo's date.
    val period = Period.between(
        LocalDate.ofEpochDay(startTime / (24L * 60L * 60L * 1000L)),
        LocalDate.parse(day, DateTimeFormatter.ISO_LOCAL_DATE)
    )

    val years = period.years
    val months = period.months
    val days = period.days

    // Years are shown only when positive, and months only when positive. Days are always shown,
    // even when zero. For example, 1 year, 0 months and 10 days gives "1岁10天", and 3 months and 0
    // days gives "3个月0天". If the photo date is before the start, the period parts are negative, so
    // only the else branch's day count is shown.
    return when {
        years > 0 && months > 0 -> "${years}岁${months}个月${days}天"
        years > 0 && months == 0 -> "${years}岁${days}天"
        months > 0 -> "${months}个月${days}天"

        else -> "${days}天"
    }
}
