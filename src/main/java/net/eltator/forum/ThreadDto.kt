/*
 * Read-only value record; as a data class, its equality compares every field.
 */
package net.eltator.forum

data class ThreadDto(
        val fid: Int,
        val tid: Int,
        val pid: Int,
        val fname: String,
        val konu: String,
        val url: String,
        val uid: Int,
        val username: String,
        val avatar: String
)
