package ir.belvovia.messenger

import org.json.JSONArray
import org.json.JSONObject

/**
 * The chats and messages that the native screens read and write, over ApiClient. Every call
 * blocks, so callers run it through MainActivity.onIo.
 */
class MessageRepository(private val api: ApiClient) {
    private fun <T> JSONArray?.objects(read: (JSONObject) -> T) =
        (0 until (this?.length() ?: 0)).map { read(this!!.getJSONObject(it)) }

    fun chats(): List<EptChat> = api.request("/api/chats").optJSONArray("chats").objects(EptChat::fromJson)

    fun messages(chatId: String): List<EptMessage> =
        api.request("/api/chats/$chatId/messages").optJSONArray("messages").objects(EptMessage::fromJson)

    fun sendMessage(chatId: String, text: String): EptMessage =
        EptMessage.fromJson(api.request("/api/chats/$chatId/messages", JSONObject().put("text", text)).getJSONObject("message"))

    fun editMessage(chatId: String, messageId: Long, body: String) {
        api.request("/api/chats/$chatId/messages/$messageId", "PATCH", JSONObject().put("text", body))
    }
}
