package com.zenlafen.app.util

import android.util.Base64

/**
 * Request side of the API's "data" field: standard Base64 (with padding, no line breaks), the
 * inverse of AppUtil.getJsonResult.
 */
object Base64Convert {
    fun encodeBytes(bytes: ByteArray): String {
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}
