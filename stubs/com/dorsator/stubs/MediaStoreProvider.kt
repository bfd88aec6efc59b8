package com.dorsator.stubs

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Stand-in for the device's media store (content authority "media"), registered where an example
 * or test needs it. It answers MediaStore.createDeleteRequest's call with a real PendingIntent
 * whose intent carries the URIs as clip data, and keeps the rows inserted (into Downloads) with the
 * bytes written to them.
 */
class MediaStoreProvider : ContentProvider() {
    data class Row(val uri: Uri, val values: ContentValues, val file: File)

    val rows = mutableListOf<Row>()
    private var deleteRequests = 0

    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // The names of MediaStore's hidden constants CREATE_DELETE_REQUEST_CALL, EXTRA_CLIP_DATA
        // and EXTRA_RESULT.
        if (method != "create_delete_request") return null
        @Suppress("DEPRECATION")
        val uris = extras?.getParcelable<ClipData>("clip_data")
        val intent = Intent(Intent.ACTION_DELETE).apply { clipData = uris }
        // Pending intents match without their clip data: a request code per call keeps each one's URIs.
        val pending = PendingIntent.getActivity(context, deleteRequests++, intent, PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable("result", pending) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = rows.size + 1L
        val row = Row(ContentUris.withAppendedId(uri, id), ContentValues(values), File(context!!.cacheDir, "media-store/$id"))
        rows.add(row)
        return row.uri
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = rows.first { it.uri == uri }.file
        file.parentFile!!.mkdirs()
        file.createNewFile()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = rows.firstOrNull { it.uri == uri }?.values?.getAsString("mime_type")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
