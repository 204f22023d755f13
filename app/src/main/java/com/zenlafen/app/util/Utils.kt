package com.zenlafen.app.util

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File

object Utils {
    /**
     * Builds the file part of a multipart upload under the form name partName. An empty path or a
     * missing file gives null, which Retrofit leaves out of the request.
     */
    fun getMultipartFile(path: String, partName: String): MultipartBody.Part? {
        val file = File(path)
        if (path == "" || !file.isFile) {
            return null
        }
        val type = if (path.endsWith(".png", ignoreCase = true)) "image/png" else "image/jpeg"
        val body = RequestBody.create(MediaType.parse(type), file)
        return MultipartBody.Part.createFormData(partName, file.name, body)
    }
}
