/*
 * Describes one media file and classifies it from its type string, status and optional fields.
 */
package com.teldarix.data.models

data class FileItem(
  val id: Int,
  val MD5: String,
  val fileType: String,
  val width: Int,
  val height: Int,
  val status: Int,
  val duration: Int? = null,
  val VMD5: String? = null,
  val m_rotate: Int? = null,
  val R: Int? = null,
) {
  val rotation: Int
    get() = m_rotate ?: 0

  /**
   * Matching is case-sensitive, so a lowercase "mp4" type counts as not video.
   */
  fun isVideo(): Boolean =
    fileType in listOf("MP4", "MOV", "AVI", "MKV", "WEBM")

  /**
   * Both a null and an empty VMD5 count as not live.
   */
  fun isLivePhoto(): Boolean = !VMD5.isNullOrEmpty()

  fun isGif(): Boolean = fileType == "GIF"

  fun isRaw(): Boolean = fileType == "RAW"

  fun hasRaw(): Boolean = R != null

  fun isNormal(): Boolean = status == 2
}
