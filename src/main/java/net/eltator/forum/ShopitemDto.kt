/*
 * Holds one shop item as parsed from the server's list.
 */
package net.eltator.forum

data class ShopitemDto(
    val id: Int,
    val name: String,
    val description: String,
    val stock: Float,
    val price: Float,
    val owner: String,
    val owner_uid: Int
)
