package ir.belvovia.messenger

import org.json.JSONObject

data class EptMessage(
    val id: Long,
    val chatId: String,
    val senderId: Long,
    val senderName: String,
    val text: String?,
    val fileName: String?,
    val mime: String?,
    val hasFile: Boolean,
    val editedAt: String?,
    val deletedAt: String?,
    val readAt: String?,
    val replyTo: Long?,
    val createdAt: String?,
    val reactions: List<EptReaction>,
    val ownReaction: String?
) {
    companion object {
        /**
         * Missing, blank and JSON null text fields are stored as null (see optText). replyTo is
         * null when absent or JSON null, because optLong would give 0. A missing reactions array
         * gives an empty list, and entries that are not objects are skipped.
         */
        fun fromJson(value: JSONObject) = EptMessage(
            id = value.optLong("id"),
            chatId = value.optString("chatId"),
            senderId = value.optLong("senderId"),
            senderName = value.optString("senderName"),
            text = value.optText("text"),
            fileName = value.optText("fileName"),
            mime = value.optText("mime"),
            hasFile = value.optBoolean("hasFile"),
            editedAt = value.optText("editedAt"),
            deletedAt = value.optText("deletedAt"),
            readAt = value.optText("readAt"),
            replyTo = if (value.isNull("replyTo")) null else value.optLong("replyTo"),
            createdAt = value.optText("createdAt"),
            reactions = (0 until (value.optJSONArray("reactions")?.length() ?: 0))
                .mapNotNull { value.optJSONArray("reactions")?.optJSONObject(it) }
                .map { EptReaction(it.optString("emoji"), it.optInt("count")) },
            ownReaction = value.optText("ownReaction")
        )
    }
}

/** optString turns JSON null into the text "null", so null, like a missing or blank value, gives null. */
internal fun JSONObject.optText(name: String): String? =
    if (isNull(name)) null else optString(name).takeIf(String::isNotBlank)
