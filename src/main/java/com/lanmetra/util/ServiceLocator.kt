/*
 * Hands out shared services and builds the application instance, downloaders and favorites manager
 * by reflection from the types it stores. Because the class is open and INSTANCE is a mutable
 * field, assigning a subclass instance to INSTANCE changes which classes the factory methods
 * construct.
 */
package com.lanmetra.util

import com.lanmetra.thechurchapp.api.AsyncDataUploader
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesManager
import com.lanmetra.util.http.AsyncHttpDownloader
import com.lanmetra.util.http.DownloadCallback
import java.lang.reflect.Type

open class ServiceLocator
{
    companion object
    {
        @JvmField
        var INSTANCE = ServiceLocator()

        // Requires the type from holder to have a public constructor taking one String; reflection
        // throws if none exists.
        fun createApplicationInstance(appKey: String)=
                (ServiceLocator.INSTANCE.holder.getInstanceType() as Class<ApplicationInstance>).getConstructor(String::class.java)
                        .newInstance(appKey) as ApplicationInstance

        // Builds whatever class downloaderType names, through a constructor that takes a
        // DownloadCallback.
        @JvmStatic
        fun createDownloader(callback: DownloadCallback)=
                (ServiceLocator.INSTANCE.downloaderType as Class<AsyncHttpDownloader>).getConstructor(DownloadCallback::class.java)
                        .newInstance(callback) as AsyncHttpDownloader
    }

    val holder = AppStackManager()
    val downloaderType: Type = AsyncHttpDownloader::class.java
    private val uploader: AsyncDataUploader = AsyncDataUploader.getInstance()
    val favoritesType: Type = FavoritesManager::class.java
    // Built on first access through the no-argument constructor of the type stored in INSTANCE,
    // not in this object.
    val favoritesManager: FavoritesManager by lazy()
    {
        (INSTANCE.favoritesType as Class<FavoritesManager>).getConstructor().newInstance()
    }

    private val enabled = true
    val isEnabled: Boolean
        get() = enabled
}
