package com.talretix.player.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.LruCache
import app.tasks.TaskRunnable
import callbacks.Observer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Off-main-thread poster-art loader. Disk lookup, network download and bitmap
 * decode all run on a small background pool, and results are delivered on the
 * main thread. The pipeline is memory cache → local file → disk cache →
 * download → decode.
 *
 * A local file is tried first and falls through to the URL when it is missing
 * or fails to decode.
 */
class PosterImageLoader(context: Context) {

    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor: ExecutorService = Executors.newFixedThreadPool(2)

    private val memoryCache: LruCache<String, Bitmap> = run {
        // One eighth of the heap for the decoded-bitmap memory cache.
        val maxKiloBytes = (Runtime.getRuntime().maxMemory() / 1024).toInt() / MEMORY_CACHE_FRACTION
        object : LruCache<String, Bitmap>(maxKiloBytes) {
            /**
             * Sized in kilobytes to match the limit; a 256 MB heap allows 32768 KB.
             */
            override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
        }
    }

    private val diskCacheDir: File by lazy {
        File(appContext.cacheDir, DISK_CACHE_DIR).apply { mkdirs() }
    }

    /**
     * Loads the image for [source] on a background thread and delivers the
     * decoded bitmap to [onSuccess] and any failure to [onFailure], both on
     * the main thread.
     */
    fun load(source: PosterSource, maxPixel: Int, onSuccess: (Bitmap) -> Unit, onFailure: (Throwable?) -> Unit) {
        if (!source.hasUrl && source.localFile.isNullOrEmpty()) {
            mainHandler.post(TaskRunnable(Observer<Throwable?> { onFailure(it) }, 25))
            return
        }

        // The key includes maxPixel, so each size is cached on its own, e.g. "<url>@300". It uses
        // the url, or the local path when the url is empty.
        val key = memoryKey(source, maxPixel)
        // Even a memory hit is posted, so callbacks always arrive on the main thread, never inside
        // load.
        memoryCache.get(key)?.let { bitmap ->
            mainHandler.post { onSuccess(bitmap) }
            return
        }

        executor.execute {
            // Any exception from file, network or decode work is captured here and reported
            // through onFailure.
            val result = runCatching { resolveBitmap(source, maxPixel) }
            mainHandler.post {
                result.onFailure { error ->
                    Log.e(TAG, "Poster load failed for ${source.url}", error)
                    onFailure(error)
                }.onSuccess { bitmap ->
                    if (bitmap != null) {
                        memoryCache.put(key, bitmap)
                        onSuccess(bitmap)
                    } else {
                        onFailure(IllegalStateException("Poster decoded to null: ${source.url}"))
                    }
                }
            }
        }
    }

    fun shutdown() {
        // Queued loads are dropped and their callbacks never fire.
        executor.shutdownNow()
        memoryCache.evictAll()
    }

    /** local file → on-disk poster cache (download on miss) → decode. */
    private fun resolveBitmap(source: PosterSource, maxPixel: Int): Bitmap? {
        source.localFile?.takeIf { it.isNotEmpty() }?.let { path ->
            val localFile = File(path)
            if (localFile.isFile) {
                decodeFile(localFile, maxPixel)?.let { return it }
                Log.w(TAG, "Flutter-supplied poster failed to decode, falling back: $path")
            } else {
                Log.w(TAG, "Flutter-supplied poster missing, falling back: $path")
            }
        }
        if (!source.hasUrl) return null

        val cacheFile = diskCacheFile(source.url)
        // An empty file counts as a miss. A file that will not decode is deleted and fetched
        // again.
        if (cacheFile.isFile && cacheFile.length() > 0L) {
            decodeFile(cacheFile, maxPixel)?.let { return it }
            Log.w(TAG, "Corrupt poster cache entry, refetching: ${cacheFile.name}")
            cacheFile.delete()
        }
        download(source.url, cacheFile)
        return decodeFile(cacheFile, maxPixel)
    }

    private fun download(url: String, target: File) {
        // Downloads go to a temporary file of their own thread and are renamed only when complete,
        // so the cache name never points at a partial body.
        val tmp = File(target.parentFile, target.name + "." + Thread.currentThread().id + ".tmp")
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            instanceFollowRedirects = true
        }
        try {
            connection.connect()
            val status = connection.responseCode
            if (status !in 200..299) {
                throw IllegalStateException("HTTP $status fetching poster $url")
            }
            connection.inputStream.use { input ->
                tmp.outputStream().use { output -> input.copyTo(output) }
            }
        } finally {
            connection.disconnect()
        }
        if (!tmp.renameTo(target)) {
            tmp.delete()
            throw IllegalStateException("Could not commit poster cache entry ${target.name}")
        }
    }

    /** Decodes [file], downsampling by powers of two while the width stays at or above [maxPixel]. */
    private fun decodeFile(file: File, maxPixel: Int): Bitmap? {
        val sample = sampleSizeFor(file, maxPixel)
        val options = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inScaled = false
            inSampleSize = sample
        }
        return BitmapFactory.decodeFile(file.path, options)
    }

    private fun sampleSizeFor(file: File, maxPixel: Int): Int {
        // Non-positive means full size. A zero would also keep the loop below true and doubling
        // forever.
        if (maxPixel <= 0) return 1
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        var sample = 1
        // Doubles the sample while the next halving still leaves the width at or above maxPixel. A
        // 2000-px-wide image with maxPixel 300 gives 4 and decodes at 500 px. A failed bounds
        // decode leaves outWidth at -1, so the sample stays 1.
        while (bounds.outWidth / (sample * 2) >= maxPixel) sample *= 2
        return sample
    }

    private fun memoryKey(source: PosterSource, maxPixel: Int): String =
        "${source.url.ifEmpty { source.localFile ?: "" }}@$maxPixel"

    /**
     * The hex SHA-256 gives a fixed 64-character file name whatever characters the url contains.
     */
    private fun diskCacheFile(url: String): File = File(diskCacheDir, sha256(url))

    private fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    companion object {
        @JvmStatic
        fun deliverEmptySourceError(onFailure: Observer<Throwable?>) {
            onFailure(IllegalArgumentException("Empty poster source"))
        }

        const val TAG = "PosterImageLoader"
        const val DISK_CACHE_DIR = "poster_images"
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 20_000
        const val MEMORY_CACHE_FRACTION = 8
    }
}
