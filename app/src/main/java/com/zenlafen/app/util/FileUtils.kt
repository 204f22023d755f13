package com.zenlafen.app.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File

object FileUtils {
    /**
     * Turns a picked or captured image Uri into a readable file path that keeps the image's real
     * extension. A file Uri gives its own path; a content Uri is copied into the cache folder under
     * its display name (or a name from its MIME type). Returns null when it cannot be read.
     */
    fun getPath(context: Context, uri: Uri?): String? {
        if (uri == null) {
            return null
        }
        if ("file" == uri.scheme) {
            return uri.path
        }
        return try {
            var name: String? = null
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) name = it.getString(0)
            }
            if (name == null || !name!!.contains(".")) {
                val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver.getType(uri))
                name = "image_" + System.currentTimeMillis() + "." + extension
            }
            val file = File(context.cacheDir, name!!)
            context.contentResolver.openInputStream(uri)!!.use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            file.path
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
