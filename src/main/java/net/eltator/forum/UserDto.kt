/*
 * Value record in which only fromusername can be reassigned; readtime defaults to zero.
 */
package net.eltator.forum

data class UserDto(
        val id: Int,
        val fromid: Int,
        var fromusername: String,
        val comment: String,
        val readtime: Int = 0,
        val tarihzaman: String
)
