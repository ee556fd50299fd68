/*
 * Keeps the list of players met as one JSON string in private SharedPreferences. Every change
 * reads the whole list, edits it in memory and writes it back whole. init must run before list,
 * record or toggleFavorite, because prefs is lateinit.
 */
package com.example.chessapp.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

data class FriendEntry(
    val userId: String,
    val name: String,
    val elo: Int,
    val favorite: Boolean = false,
    val lastPlayedMs: Long = 0,
    val avatarBase64: String? = null,
    val backgroundBase64: String? = null,
)

/** Friends as one JSON array in SharedPreferences. */
object FriendsStore {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("friends", Context.MODE_PRIVATE)
    }

    /**
     * id, name and elo are required, and getString or getInt throws if one is missing. Missing
     * images come back from optString as empty strings and are turned back into null.
     */
    fun list(): List<FriendEntry> = JSONArray(prefs.getString("friends", "[]")).let { a ->
        List(a.length()) {
            a.getJSONObject(it).run {
                FriendEntry(getString("id"), getString("name"), getInt("elo"), optBoolean("favorite"), optLong("lastPlayed"),
                    optString("avatar").ifEmpty { null }, optString("background").ifEmpty { null })
            }
        }
    }

    /**
     * JSONObject.put with a null value removes the key, so a friend without images is stored
     * without those keys. apply writes to disk asynchronously.
     */
    private fun save(friends: List<FriendEntry>) = prefs.edit().putString("friends", JSONArray(friends.map {
        JSONObject().put("id", it.userId).put("name", it.name).put("elo", it.elo).put("favorite", it.favorite)
            .put("lastPlayed", it.lastPlayedMs).put("avatar", it.avatarBase64).put("background", it.backgroundBase64)
    }).toString()).apply()

    /**
     * An unknown id leaves every entry as it was.
     */
    fun toggleFavorite(userId: String) = save(list().map { if (it.userId == userId) it.copy(favorite = !it.favorite) else it })

    /** Records an opponent met now; a favourite stays one. */
    fun record(opponent: PlayerProfile) {
        val friends = list()
        // The old entry is dropped and the fresh one appended, so the list ends with the most
        // recently met player.
        save(friends.filter { it.userId != opponent.playerId } + FriendEntry(
            opponent.playerId, opponent.name, opponent.elo, friends.any { it.userId == opponent.playerId && it.favorite },
            System.currentTimeMillis(), opponent.avatarBase64, opponent.backgroundBase64,
        ))
    }
}
