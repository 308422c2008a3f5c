/*
 * Holds one playlist channel as TVM3UParser fills it; any field that is never set stays null.
 */
package net.eltator.forum

class TVM3UItem {
    var itemName: String? = null
    var itemUrl: String? = null
    var itemIcon: String? = null
    var group: String? = null
    var language: String? = null
    var country: String? = null
}
