package com.talretix.player.media

/**
 * Poster art to load: an optional [localFile] path, used first when present,
 * and a [url] whose downloaded copy is cached on disk. An empty [url] means
 * there is nothing to fetch.
 */
data class PosterSource(
    val url: String,
    val localFile: String? = null,
) {
    /**
     * Says nothing about localFile, which load checks on its own.
     */
    val hasUrl: Boolean get() = url.isNotEmpty()
}
