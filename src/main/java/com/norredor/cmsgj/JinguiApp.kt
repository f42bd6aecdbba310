/*
 * The application: loads the stored batches, stars and CMS cache, then refreshes the cache from the
 * CMS API in the background.
 */
package com.norredor.cmsgj

import android.app.Application
import com.norredor.cmsgj.data.PropagationStore
import com.norredor.cmsgj.data.ResourceCache

class JinguiApp : Application() {
    override fun onCreate() {
        super.onCreate()
        PropagationStore.init(this)
        ResourceCache.init(this)
        ResourceCache.refresh()
    }
}
