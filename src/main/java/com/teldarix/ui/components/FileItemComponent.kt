/*
 * Draws one grid cell for a media file: a thumbnail loaded from the server with request headers,
 * with badges, press and selection tints, a checkbox and an error layer stacked on top in a Box.
 * All state comes from the caller through isSelected, isPressed, isSelectMode and showCheckBox,
 * and the cell reads it again on each recomposition; only the interaction source is remembered
 * here. A tap goes to onToggleSelection in select mode and to onShortClick otherwise, while a long
 * press always goes to onLongClick. Each private helper draws one layer from plain values taken
 * from the FileItem.
 */
package com.teldarix.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.teldarix.data.models.FileItem

@Composable
fun FileItemComponent(
    fileItem: FileItem,
    imageWidth: Int,
    imageHeight: Int,
    serverUrl: String,
    authHeader: Map<String, String>,
    isSelected: Boolean = false,
    isPressed: Boolean = false,
    isSelectMode: Boolean = false,
    showCheckBox: Boolean = false,
    onShortClick: () -> Unit = {},
    onLongClick: () -> Unit = {},
    onToggleSelection: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Selected takes precedence over pressed, so the scale is 0.85 when both are true. Scale comes
    // after size, so the cell still takes up imageWidth by imageHeight dp in layout and only its
    // drawing shrinks around the centre, e.g. a 100dp cell is drawn at 85dp.
    val targetScale = when {
        isSelected -> 0.85f
        isPressed -> 0.95f
        else -> 1.0f
    }

    // The radius follows the same precedence as the scale, and the 8dp and 6dp values match the
    // shapes of SelectedOverlay and PressedOverlay.
    val targetCornerRadius = when {
        isSelected -> 8.dp
        isPressed -> 6.dp
        else -> 2.dp
    }

    // 样式修饰符
    val itemModifier = modifier
        .size(imageWidth.dp, imageHeight.dp)
        .scale(targetScale)
        .clip(RoundedCornerShape(targetCornerRadius))
    
    // Remembered so the same source survives recomposition; with indication set to null no ripple
    // is drawn, so any press feedback comes only from the isPressed flag the caller passes in.
    val interactionSource = remember { MutableInteractionSource() }

    Box(
        modifier = itemModifier
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {
                    if (isSelectMode) {
                        // In select mode a tap only toggles selection and never triggers the
                        // normal open action.
                        onToggleSelection()
                    } else {
                        onShortClick()
                    }
                },
                onLongClick = onLongClick
            )
    ) {
        // 缩略图
        ThumbnailImage(
            md5 = fileItem.MD5,
            fileType = fileItem.fileType,
            width = imageWidth,
            height = imageHeight,
            serverUrl = serverUrl,
            authHeader = authHeader,
            rotation = fileItem.rotation,
            isNormal = fileItem.isNormal(),
            modifier = Modifier.matchParentSize()
        )
        
        // 顶部角标（视频时长、类型标识）
        if (fileItem.isVideo() || fileItem.isLivePhoto()) {
            // TopBadge checks isLivePhoto first, so a file that reports both video and live photo
            // gets the LIVE label instead of a duration.
            TopBadge(
                isLivePhoto = fileItem.isLivePhoto(),
                duration = fileItem.duration,
                modifier = Modifier.align(Alignment.TopStart)
            )
        }
        
        // 底部角标（文件类型）
        BottomBadges(
            isGif = fileItem.isGif(),
            isRaw = fileItem.isRaw(),
            hasRaw = fileItem.hasRaw(),
            modifier = Modifier.align(Alignment.BottomStart)
        )
        
        // 选中状态覆盖层
        if (isSelected) {
            // Later children in the Box draw over earlier ones, so this tint covers the thumbnail
            // and badges, and the checkbox drawn after it stays visible.
            SelectedOverlay(modifier = Modifier.matchParentSize())
        }
        
        // 按下状态覆盖层
        if (isPressed && !isSelected) {
            // Skipped while selected so the white press tint is never stacked on the dark
            // selection tint.
            PressedOverlay(modifier = Modifier.matchParentSize())
        }
        
        // 复选框
        if (showCheckBox || isSelected) {
            // A selected item always shows its checkbox, even when showCheckBox is false.
            SelectionCheckBox(
                isSelected = isSelected,
                modifier = Modifier.align(Alignment.TopEnd)
            )
        }
        
        // 错误状态
        if (!fileItem.isNormal()) {
            // Drawn last, so for a file that is not normal it covers the thumbnail, the badges and
            // the checkbox.
            ErrorPlaceholder(modifier = Modifier.matchParentSize())
        }
    }
}

/** 缩略图 */
@Composable
private fun ThumbnailImage(
    md5: String,
    fileType: String,
    width: Int,
    height: Int,
    serverUrl: String,
    authHeader: Map<String, String>,
    rotation: Int,
    isNormal: Boolean,
    modifier: Modifier = Modifier
) {
    // The URL depends only on serverUrl and md5. The request below always adds all four headers
    // and uses an empty value for any key missing from authHeader.
    val imageUrl = getThumbnailUrl(serverUrl, md5, fileType)
    
    // 获取上下文，用于创建ImageRequest
    val context = LocalContext.current
    
    // 创建Coil ImageRequest并添加认证头
    val imageRequest = ImageRequest.Builder(context)
        .data(imageUrl)
        .addHeader("Authorization", authHeader["Authorization"] ?: "")
        .addHeader("Cookie", authHeader["Cookie"] ?: "")
        .addHeader("x-mt-auth-code", authHeader["x-mt-auth-code"] ?: "")
        .addHeader("User-Agent", authHeader["User-Agent"] ?: "")
        .crossfade(true)
        .build()
    
    // The rotation turns only the drawn image about its centre, and Crop scales it to fill the
    // box, cutting off what overflows.
    AsyncImage(
        model = imageRequest,
        contentDescription = "Photo thumbnail",
        modifier = modifier
            .rotate(rotation.toFloat())
            .fillMaxSize(),
        contentScale = ContentScale.Crop
    )
}

/** 获取缩略图URL */
private fun getThumbnailUrl(
    serverUrl: String,
    md5: String,
    fileType: String
): String {
    // 缩略图由 /gateway/s260/{md5} 返回
    return "$serverUrl/gateway/s260/$md5"
}

/** 顶部角标（视频时长/LIVE） */
@Composable
private fun TopBadge(
    isLivePhoto: Boolean,
    duration: Int?,
    modifier: Modifier = Modifier
) {
    // The first padding sets the badge in from the cell corner; the background then fills the area
    // that the second, inner padding adds around the content.
    val badgeModifier = modifier
        .padding(4.dp)
        .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(4.dp))
        .padding(horizontal = 6.dp, vertical = 2.dp)
    
    Row(
        modifier = badgeModifier,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only one branch draws content: LIVE takes precedence, and a duration is shown only for
        // non-live items whose duration is not null.
        if (isLivePhoto) {
            Icon(
                imageVector = Icons.Filled.LiveTv,
                contentDescription = "Live Photo",
                modifier = Modifier.size(12.dp),
                tint = Color.White
            )
            Text(
                text = "LIVE",
                color = Color.White,
                fontSize = 10.sp,
                maxLines = 1
            )
        } else if (duration != null) {
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = "Video",
                modifier = Modifier.size(12.dp),
                tint = Color.White
            )
            Text(
                text = formatDuration(duration),
                color = Color.White,
                fontSize = 10.sp,
                maxLines = 1
            )
        }
    }
}

/** 格式化时长 */
private fun formatDuration(seconds: Int): String {
    // The duration is in seconds and split by integer division, e.g. 3725 gives 1 hour, 2 minutes
    // and 5 seconds.
    val hours = seconds / 3600
    val minutes = (seconds % 3600) / 60
    val secs = seconds % 60
    
    // The hour and minute parts appear only when they are nonzero: 3725 gives 1:02:05, 125 gives
    // 2:05 and 45 gives 0:45.
    return when {
        // String.format without a locale argument uses the default locale of the device.
        hours > 0 -> String.format("%d:%02d:%02d", hours, minutes, secs)
        minutes > 0 -> String.format("%d:%02d", minutes, secs)
        else -> String.format("0:%02d", secs)
    }
}

/** 底部角标（文件类型） */
@Composable
private fun BottomBadges(
    isGif: Boolean,
    isRaw: Boolean,
    hasRaw: Boolean,
    modifier: Modifier = Modifier
) {
    // Tags sit next to each other with no spacing between them, and any mix of the three flags can
    // show at the same time.
    Row(
        modifier = modifier
            .padding(4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom
    ) {
        if (isGif) {
            // GIF uses a green tag, while RAW and RAW+ share an orange one and differ only in
            // their text.
            FileTypeTag(text = "GIF", color = Color(0xFF4CAF50))
        }
        if (isRaw) {
            FileTypeTag(text = "RAW", color = Color(0xFFFF9800))
        }
        if (hasRaw) {
            FileTypeTag(text = "RAW+", color = Color(0xFFFF9800))
        }
    }
}

/** 文件类型标签 */
@Composable
private fun FileTypeTag(
    text: String,
    color: Color,
    modifier: Modifier = Modifier
) {
    // The background comes before the padding, so the colour also fills the padding around the
    // text.
    val tagModifier = modifier
        .background(color, RoundedCornerShape(2.dp))
        .padding(horizontal = 4.dp, vertical = 1.dp)
    
    Box(
        modifier = tagModifier
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

/** 选中状态覆盖层 */
@Composable
private fun SelectedOverlay(modifier: Modifier = Modifier) {
    // The 8dp shape matches the clip radius the cell uses while selected, so the tint follows the
    // rounded edge.
    Box(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.3f), RoundedCornerShape(8.dp))
    )
}

/** 按下状态覆盖层 */
@Composable
private fun PressedOverlay(modifier: Modifier = Modifier) {
    // The 6dp shape matches the clip radius the cell uses while pressed.
    Box(
        modifier = modifier
            .background(Color.White.copy(alpha = 0.2f), RoundedCornerShape(6.dp))
    )
}

/** 选择复选框 */
@Composable
private fun SelectionCheckBox(
    isSelected: Boolean,
    modifier: Modifier = Modifier
) {
    // The background and the border both use CircleShape. The border is applied after the fill, so
    // it is drawn over the fill's edge. When selected it has the same colour as the fill, so it
    // only makes the circle look fuller.
    val checkBoxModifier = modifier
        .padding(4.dp)
        .size(24.dp)
        .background(
            if (isSelected) MaterialTheme.colorScheme.primary else Color.White.copy(alpha = 0.7f),
            CircleShape
        )
        .then(
            if (isSelected) {
                Modifier.border(2.dp, MaterialTheme.colorScheme.primary, CircleShape)
            } else {
                Modifier.border(1.dp, Color.Gray, CircleShape)
            }
        )
    
    Box(
        modifier = checkBoxModifier,
        contentAlignment = Alignment.Center
    ) {
        // An unselected box is an empty translucent circle with a grey outline; the check icon
        // appears only when selected.
        if (isSelected) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = "Selected",
                modifier = Modifier.size(16.dp),
                tint = Color.White
            )
        }
    }
}

/** 错误状态占位符 */
@Composable
private fun ErrorPlaceholder(modifier: Modifier = Modifier) {
    // The grey at half alpha lets a dimmed view of the thumbnail show through behind the broken
    // image icon.
    val placeholderModifier = modifier
        .background(Color.Gray.copy(alpha = 0.5f))
    
    Box(
        modifier = placeholderModifier,
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Filled.BrokenImage,
            contentDescription = "Error",
            modifier = Modifier.size(32.dp),
            tint = Color.White.copy(alpha = 0.7f)
        )
    }
}
