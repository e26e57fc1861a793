/*
 * The UI's host calls differ by declared errors: send, state and point declare IOException and
 * JSONException, fetch declares only JSONException, and stop, listen and speak declare none.
 */
package fr.caltanor.android.ui

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/** Operations the UI can call on its host. */
interface UiHost {
    @Throws(IOException::class, JSONException::class)
    suspend fun send(text: String)

    @Throws(IOException::class, JSONException::class)
    suspend fun state(): String

    @Throws(IOException::class, JSONException::class)
    suspend fun point()

    suspend fun stop()

    @Throws(JSONException::class)
    suspend fun fetch(request: JSONObject): JSONObject

    /**
     * Unlike the other calls, listen and speak do not suspend, so they can be called outside a
     * coroutine.
     */
    fun listen()
    fun speak(text: String)
}
