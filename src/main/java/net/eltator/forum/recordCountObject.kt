/*
 * Immutable data holder for a single count, kept as a Long.
 */
package net.eltator.forum

data class recordCountObject(val returnCount:Long)
