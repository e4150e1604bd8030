/*
 * Keeps favorites state in memory and answers membership checks against it. VOD favorites are a
 * plain list of content ids, changed only through the private add and remove helpers. The other
 * categories are JSON objects declared lateinit, so seriesFavorites must be assigned before
 * isSerieInWatchList reads it, or Kotlin throws UninitializedPropertyAccessException. Auth headers
 * for the edge endpoint come from the session's edge manager.
 */
package com.vallenex.android.backoffice.watchlist

import com.vallenex.android.ItvSession
import com.vallenex.android.backoffice.EndPoint
import com.vallenex.android.backoffice.ItvEdgeManager
import org.json.JSONException
import org.json.JSONObject

class WatchListManager {
    /**
     * The list keeps insertion order and accepts duplicate ids.
     */
    var vodFavorites: MutableList<String> = mutableListOf()
    lateinit var creditFavorites: JSONObject
    lateinit var channelFavorites: JSONObject
    lateinit var seriesFavorites: JSONObject
    lateinit var programFavorites: JSONObject
    var favoritesLabels: JSONObject? = null

    fun getHeaders(){
        itvManager.getGetAuthHeadersMap(EndPoint.Id.edge)
    }

    /**
     * Resolved from the session singleton on every access, so it always follows the current
     * session's edge manager.
     */
    private val itvManager: ItvEdgeManager
        get() = ItvSession.getInstance().edgeManager


    private fun addToWatchList(contentId: String) {
        vodFavorites.add(contentId)

    }

    private fun removeFromWatchList(contentId:String){
        // MutableList.remove drops only the first matching id and leaves the list unchanged when
        // the id is absent.
        vodFavorites.remove(contentId)
    }

    @Throws(JSONException::class)
    fun isSerieInWatchList(contentId: String): Boolean {
        // Returns true only when seriesFavorites has both a "contents" and a "favoriteContent"
        // key, and some entry's "contentId" equals the argument. Entries without a "contentId" are
        // skipped. A non-array "favoriteContent" or a non-object entry throws JSONException.
        if (seriesFavorites.has("contents")) {
            if (seriesFavorites.has("favoriteContent")) {
                val favorites = seriesFavorites.getJSONArray("favoriteContent")
                val size = favorites.length()

                for (i in 0 until size) {
                    val favorite = favorites.getJSONObject(i)
                    if (favorite.has("contentId") && contentId == favorite.getString("contentId")) {
                        return true
                    }
                }
            }
        }
        return false
    }
    fun isInWatchList(contentId: String):Boolean{
        // Linear scan with string equality, so the cost grows with the list length.
        for(series in vodFavorites) {
            if (series == contentId) {
                return true
            }
        }
        return false
    }

    fun isVodInWatchList(contentId: String): Boolean {
        return false
    }

    fun removeFromWatchList(favoritesType: FavoritesType) {

    }

    fun addToWatchList(favoritesType: FavoritesType, contentId: String){}

    private fun createFavoriteLabel(favoritesType: FavoritesType){}

    private fun getFavoritesByLabel(type: FavoritesType, labelId: String){}

    private fun getFavoriteVodLabel(): Int { return 0 }

    private fun getAllFavoritesLabels(){}

    private fun thereIsFavoriteVodLabel(){}

    companion object
}
