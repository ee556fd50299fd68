/*
 * Holds the device's own identity in private SharedPreferences: a short player id, name, rating,
 * images, AI level, and an EC key pair made once. It also keeps a map of other players' key
 * fingerprints. sign and verify pair up: text signed here with the stored private key checks out
 * in verify given the matching public key string. fingerprint condenses such a key into the form
 * that trust stores. init must run first, because prefs is lateinit.
 */
package com.example.chessapp.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID

data class PlayerProfile(val playerId: String, val name: String, val elo: Int, val avatarBase64: String? = null, val backgroundBase64: String? = null)

data class TrustedKey(val playerId: String, val name: String, val fingerprint: String)

/** The own profile, AI level and EC key pair, and the fingerprints of the players met. */
object ProfileStore {
    private lateinit var prefs: SharedPreferences
    private val b64 = Base64.getEncoder()

    fun init(context: Context) {
        prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE)
        // The id doubles as the first-run marker: id and keys are written together once, and later
        // runs keep them.
        if (!prefs.contains("id")) {
            val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            // The id is the first 8 characters of a random UUID, so 8 hex digits. The keys are
            // stored Base64 in their X.509 and PKCS#8 encodings, which verify and sign decode
            // again.
            prefs.edit().putString("id", UUID.randomUUID().toString().take(8)).putString("publicKey", b64.encodeToString(keys.public.encoded))
                .putString("privateKey", b64.encodeToString(keys.private.encoded)).apply()
        }
    }

    /**
     * Name defaults to Player plus the id and elo to 1200 until save writes them; save never
     * changes the id.
     */
    val profile get() = prefs.getString("id", "")!!.let {
        PlayerProfile(it, prefs.getString("name", "Player $it")!!, prefs.getInt("elo", 1200), prefs.getString("avatar", null), prefs.getString("background", null))
    }

    fun save(p: PlayerProfile) = prefs.edit().putString("name", p.name).putInt("elo", p.elo).putString("avatar", p.avatarBase64)
        .putString("background", p.backgroundBase64).apply()

    /**
     * Defaults to 2 until set; a new value is written at once with apply.
     */
    var aiLevel: Int
        get() = prefs.getInt("aiLevel", 2)
        set(value) = prefs.edit().putInt("aiLevel", value).apply()

    val publicKey get() = prefs.getString("publicKey", "")!!

    /**
     * Signs the UTF-8 bytes of text with SHA256withECDSA and returns the signature Base64 encoded.
     */
    fun sign(text: String): String = Signature.getInstance("SHA256withECDSA").run {
        initSign(KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(prefs.getString("privateKey", "")))))
        update(text.toByteArray())
        b64.encodeToString(sign())
    }

    /**
     * Any failure, such as malformed Base64, an unreadable key or a malformed signature, yields
     * false rather than an exception.
     */
    fun verify(publicKey: String, text: String, signature: String) = runCatching {
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))))
            update(text.toByteArray())
            verify(Base64.getDecoder().decode(signature))
        }
    }.getOrDefault(false)

    /** Hex of the first 8 bytes of the key's SHA-256. */
    fun fingerprint(publicKey: String) = MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(publicKey))
        .take(8).joinToString("") { "%02x".format(it) }

    /**
     * Trusted players form one JSON object that maps a player id to a two-element array of name,
     * then fingerprint.
     */
    private fun trustedJson() = JSONObject(prefs.getString("trusted", "{}")!!)

    fun trustedKeys() = trustedJson().let { j -> j.keys().asSequence().map { TrustedKey(it, j.getJSONArray(it).getString(0), j.getJSONArray(it).getString(1)) }.toList() }

    fun trustedFingerprint(playerId: String) = trustedKeys().find { it.playerId == playerId }?.fingerprint

    /**
     * Trusting an id that is already stored replaces its earlier name and fingerprint.
     */
    fun trust(playerId: String, name: String, fingerprint: String) =
        prefs.edit().putString("trusted", trustedJson().put(playerId, JSONArray(listOf(name, fingerprint))).toString()).apply()

    /**
     * Forgetting an unknown id writes back the same object.
     */
    fun forget(playerId: String) = prefs.edit().putString("trusted", trustedJson().apply { remove(playerId) }.toString()).apply()
}
