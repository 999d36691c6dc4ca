/*
 * Holds one emoji together with its reaction count.
 */
package ir.belvovia.messenger

data class EptReaction(val emoji: String, val count: Int)
