// Stand-in for the LightCompressor video library: it is not served, and there is no video codec
// on this host. So "compressing" hands each source video on unchanged as its output, reporting
// start, progress and success (its own path and size), or failure for a file that is missing,
// through CompressionListener on the main thread.
package com.abedelazizshe.lightcompressorlibrary

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File

object VideoCompressor {
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    private var cancelled = false

    /** Compresses each of [uris] (file:// or a plain path), reporting by its index in the list. */
    fun start(context: Context, uris: List<Uri>, listener: CompressionListener) {
        cancelled = false
        main.post {
            uris.forEachIndexed { index, uri ->
                if (cancelled) return@forEachIndexed listener.onCancelled(index)
                val file = uri.path?.let(::File)
                if (file == null || !file.isFile) {
                    return@forEachIndexed listener.onFailure(index, "video not found: $uri")
                }
                listener.onStart(index)
                listener.onProgress(index, 100f)
                listener.onSuccess(index, file.length(), file.absolutePath)
            }
        }
    }

    /** Compressions not yet run report onCancelled. */
    fun cancel() {
        cancelled = true
    }
}
