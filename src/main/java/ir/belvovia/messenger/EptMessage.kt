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
         * Missing text fields come back blank from optString and are stored as null. replyTo is
         * null when absent or JSON null, because optLong would give 0. A missing reactions array
         * gives an empty list, and entries that are not objects are skipped.
         */
        fun fromJson(value: JSONObject) = EptMessage(
            id = value.optLong("id"),
            chatId = value.optString("chatId"),
            senderId = value.optLong("senderId"),
            senderName = value.optString("senderName"),
            text = value.optString("text").takeIf(String::isNotBlank),
            fileName = value.optString("fileName").takeIf(String::isNotBlank),
            mime = value.optString("mime").takeIf(String::isNotBlank),
            hasFile = value.optBoolean("hasFile"),
            editedAt = value.optString("editedAt").takeIf(String::isNotBlank),
            deletedAt = value.optString("deletedAt").takeIf(String::isNotBlank),
            readAt = value.optString("readAt").takeIf(String::isNotBlank),
            replyTo = if (value.isNull("replyTo")) null else value.optLong("replyTo"),
            createdAt = value.optString("createdAt").takeIf(String::isNotBlank),
            reactions = (0 until (value.optJSONArray("reactions")?.length() ?: 0))
                .mapNotNull { value.optJSONArray("reactions")?.optJSONObject(it) }
                .map { EptReaction(it.optString("emoji"), it.optInt("count")) },
            ownReaction = value.optString("ownReaction").takeIf(String::isNotBlank)
        )
    }
}
