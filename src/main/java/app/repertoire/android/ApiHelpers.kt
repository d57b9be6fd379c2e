/*
 * Builds JSON objects from key and value pairs, storing null values as JSONObject.NULL so the key
 * stays present, and hashes strings to lowercase hex SHA-256.
 */
package app.repertoire.android

import java.security.MessageDigest
import org.json.JSONObject

const val HOSTED_SERVER = "https://api.example"

fun json(vararg fields: Pair<String, Any?>): JSONObject {
    val obj = JSONObject()
    fields.forEach { (key, value) -> obj.put(key, value ?: JSONObject.NULL) }
    return obj
}

fun digest(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.encodeToByteArray())
        .joinToString("") { "%02x".format(it) }
