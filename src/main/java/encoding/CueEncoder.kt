/*
 * Encodes a duration and a list of cue strings as one JSON object in bytes.
 */
package encoding

import org.json.JSONArray
import org.json.JSONObject

object CueEncoder {
    // {"durationUs": …, "cues": […]} in UTF-8
    fun encode(durationUs: Long, cues: List<String>): ByteArray =
        JSONObject().put("durationUs", durationUs).put("cues", JSONArray(cues)).toString().toByteArray()
}
