package ir.belvovia.messenger

import org.json.JSONObject

data class EptChat(val id: String, val title: String, val lastText: String?) {
    companion object {
        /**
         * A missing, blank or JSON null lastText is stored as null, as EptMessage does for its text fields.
         */
        fun fromJson(value: JSONObject) = EptChat(
            id = value.optString("id"),
            title = value.optString("title"),
            lastText = value.optText("lastText")
        )
    }
}
