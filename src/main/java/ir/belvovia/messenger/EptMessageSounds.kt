/*
 * Maps a message tone style name to a raw sound resource URI, with "classic" used for any style
 * outside the accepted set.
 */
package ir.belvovia.messenger

import android.content.Context
import android.net.Uri

object EptMessageSounds {
    val accepted = setOf("classic", "soft", "bright", "bell", "crystal", "wood", "pulse", "ripple", "aurora", "cosmic")
    fun valid(style: String) = style in accepted
    /**
     * A missing or unrecognized stored value gives "classic", so a stored "jazz" returns
     * "classic".
     */
    fun selected(context: Context) =
        context.getSharedPreferences("ept", Context.MODE_PRIVATE)
            .getString("message_tone_style", "classic")
            ?.takeIf(::valid)
            ?: "classic"
    fun resource(context: Context, style: String): Uri {
        // Invalid styles become "classic" before matching, so the else branch covers both.
        val id = when (if (valid(style)) style else "classic") {
            "soft" -> R.raw.ept_msg_soft
            "bright" -> R.raw.ept_msg_bright
            "bell" -> R.raw.ept_msg_bell
            "crystal" -> R.raw.ept_msg_crystal
            "wood" -> R.raw.ept_msg_wood
            "pulse" -> R.raw.ept_msg_pulse
            "ripple" -> R.raw.ept_msg_ripple
            "aurora" -> R.raw.ept_msg_aurora
            "cosmic" -> R.raw.ept_msg_cosmic
            else -> R.raw.ept_msg_classic
        }
        // The URI is built from the package name and the numeric resource id.
        return Uri.parse("android.resource://${context.packageName}/$id")
    }
}
