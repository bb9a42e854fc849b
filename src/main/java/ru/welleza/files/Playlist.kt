package ru.welleza.files

/**
 * Плейлист: соседние видео вокруг открытого и субтитры к нему
 * (файлы с тем же именем и расширением субтитров).
 */
object Playlist {

    private val SUBTITLE_EXTENSIONS = setOf("srt", "ass", "ssa", "vtt")

    fun videosOf(siblings: List<Node>): List<Node> =
        siblings.filter { !it.isDir && it.kind == Kind.VIDEO }

    fun subtitlesFor(video: Node, siblings: List<Node>): List<Node> {
        // "movie.mkv" gives stem "movie.", so "movie.en.srt" and "movie.srt" match but
        // "movie2.srt" does not; a name without a dot keeps the whole name as stem.
        val stem = video.name.substringBeforeLast('.', video.name) + "."
        return siblings.filter {
            // The video itself is excluded by key, so a video with a subtitle extension is never
            // its own subtitle.
            !it.isDir && it.key != video.key &&
                it.name.startsWith(stem, ignoreCase = true) &&
                SUBTITLE_EXTENSIONS.contains(Kind.extension(it.name))
        }
    }

    /** Список видео и позиция открытого в нём; если его нет среди соседей — только оно само. */
    fun of(video: Node, siblings: List<Node>): Pair<List<Node>, Int> {
        val videos = videosOf(siblings).let { list ->
            if (list.any { it.key == video.key }) list else listOf(video)
        }
        // After the fallback the key is always present, so the clamp to zero only guards the
        // single-item list.
        val index = videos.indexOfFirst { it.key == video.key }.coerceAtLeast(0)
        return videos to index
    }
}
