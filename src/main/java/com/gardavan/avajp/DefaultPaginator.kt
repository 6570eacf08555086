/*
 * Pages through data by key: each load passes the current key to onRequest, derives the next key
 * from the returned items, and reports to onSuccess or onError, wrapped in onLoadUpdated(true) and
 * then onLoadUpdated(false). A busy flag makes an overlapping call return at once, without calling
 * any callback.
 */
package com.gardavan.avajp

import com.gardavan.avajp.interfaces.Paginator

class DefaultPaginator<Key,Item>(
    private val initialKey: Key,
    private val onLoadUpdated: (Boolean) -> Unit,
    private val onRequest: suspend (nextKey: Key,activityId:Int?) -> Result<List<Item>>,
    private val getNextKey: suspend (List<Item>) -> Key,
    private val onError: suspend (Throwable) -> Unit,
    private val onSuccess: suspend (items: List<Item>,newKey:Key) -> Unit
):Paginator<Key,Item> {

    private var currentKey = initialKey
    /**
     * Set before onRequest and cleared after it returns, so a second load started during the
     * request returns immediately.
     */
    private var isMakingRequest = false

    override suspend fun loadNextItems(athleteId:Int?){
        if(isMakingRequest){
            return
        }
        isMakingRequest = true
        onLoadUpdated(true)
        val result = onRequest(currentKey,athleteId)
        // Cleared before the callbacks run, so onError or onSuccess can start another load.
        isMakingRequest = false
       result.onFailure {
          onError(it)
           onLoadUpdated(false)
           return
       }
      val items = result.getOrThrow()
      currentKey = getNextKey(items)
      onSuccess(items,currentKey)
      onLoadUpdated(false)
    }
    override suspend fun refreshItems(){
        if(isMakingRequest){
            return
        }
        isMakingRequest = true
        onLoadUpdated(true)
        // Unlike loadNextItems, passes a null id, but it still sends and advances the current key.
        val result = onRequest(currentKey,null)
        isMakingRequest = false
        result.onFailure {
            onError(it)
            onLoadUpdated(false)
            return
        }
        val items = result.getOrThrow()
        currentKey = getNextKey(items)
        onSuccess(items,currentKey)
        onLoadUpdated(false)
    }
    /**
     * Only rewinds the key. The busy flag is left as it is.
     */
    override  fun reset(){
        currentKey = initialKey
    }

}
