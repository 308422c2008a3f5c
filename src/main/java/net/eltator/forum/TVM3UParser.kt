package net.eltator.forum

import java.io.InputStream

class TVM3UPlaylist {
    var playlistItems: ArrayList<TVM3UItem>? = null
}

class TVM3UParser {

    /**
     * Each #EXTINF line starts an item; the next non-empty line that is not a # line is its URL.
     */
    fun parseFile(stream: InputStream): TVM3UPlaylist {
        val items = ArrayList<TVM3UItem>()
        var item: TVM3UItem? = null
        for (raw in stream.bufferedReader().readLines()) {
            val line = raw.trim()
            if (line.startsWith("#EXTINF:")) {
                item = parseExtinf(line)
            } else if (item != null && line != "" && !line.startsWith("#")) {
                item.itemUrl = line
                items.add(item)
                item = null
            }
        }
        val playlist = TVM3UPlaylist()
        playlist.playlistItems = items
        return playlist
    }

    // e.g. #EXTINF:-1 tvg-logo="http://x/a.png" group-title="Haber, TR",Kanal 1
    private fun parseExtinf(line: String): TVM3UItem {
        // The name starts after the first comma that is not inside a quoted value
        var quoted = false
        var comma = -1
        for (i in line.indices) {
            if (line[i] == '"') quoted = !quoted
            else if (line[i] == ',' && !quoted) {
                comma = i
                break
            }
        }
        val attrs = if (comma < 0) line else line.substring(0, comma)
        val ch = TVM3UItem()
        ch.itemName = if (comma < 0) "" else line.substring(comma + 1).trim()
        ch.itemIcon = attr(attrs, "tvg-logo")
        ch.group = attr(attrs, "group-title")
        ch.language = attr(attrs, "tvg-language")
        ch.country = attr(attrs, "tvg-country")
        return ch
    }

    // A missing attribute gives ""
    private fun attr(attrs: String, name: String): String {
        return Regex("(?:^|\\s)" + name + "=\"([^\"]*)\"").find(attrs)?.groupValues?.get(1) ?: ""
    }
}
