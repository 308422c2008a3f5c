/*
 * Immutable data holder for one forum: an integer id, its name and its description.
 */
package net.eltator.forum

data class ForumDto(val id: Int,
                    val name: String,
                    val description: String)
