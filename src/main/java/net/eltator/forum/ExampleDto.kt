/*
 * Immutable data holder pairing an integer id with a name and description.
 */
package net.eltator.forum

data class ExampleDto(val id: Int,
                      val name: String,
                      val description: String)
