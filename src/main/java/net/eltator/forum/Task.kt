/*
 * Read-only task record whose constructor arguments are all optional, defaulting to zero or an
 * empty string.
 */
package net.eltator.forum

class Task {
    val id: Int
    val name: String
    val description :String
    val datetime: Int

    constructor(id : Int = 0, name : String = "", description: String = "", datetime: Int = 0) {
        this.id = id
        this.name = name
        this.description = description
        this.datetime = datetime
    }
}
