package com.lanmetra.thechurchapp.handlers.favorites

import com.lanmetra.util.ServiceLocator
import java.lang.reflect.Type
import java.util.HashMap

open class FavoritesManager {

    /**
     * The map keys are private to this class. Callers reach handlers only through `getHandler`.
     */
    companion object {
        private var APPS_KEY = "apps"
        private var MEDIA_ITEMS_KEY = "mediaItems"
        private var MEDIA_SERIES_KEY = "mediaSeries"

        @JvmStatic
        fun getInstance(): FavoritesManager = ServiceLocator.INSTANCE.favoritesManager
    }

    private val handlers: HashMap<String, FavoritesHandler> = HashMap()

    init {
        // The handler class comes from `getHandlerType`, which subclasses can override. That class
        // needs a public constructor taking a `FavoriteType`, or `getConstructor` throws. The
        // override runs during construction, so it must not read subclass fields.
        @Suppress("UNCHECKED_CAST")
        val cons = (getHandlerType() as Class<FavoritesHandler>).getConstructor(FavoriteType::class.java)
        handlers[APPS_KEY] = cons.newInstance(FavoriteType.APPS)
        handlers[MEDIA_ITEMS_KEY] = cons.newInstance(FavoriteType.MEDIA_ITEMS)
        handlers[MEDIA_SERIES_KEY] = cons.newInstance(FavoriteType.MEDIA_SERIES)
    }

    fun getHandler(favoritesType: FavoriteType) : FavoritesHandler? {
        // All three types are filled in `init`, so these branches never return null.
        return when(favoritesType) {
            FavoriteType.APPS -> handlers[APPS_KEY]
            FavoriteType.MEDIA_ITEMS -> handlers[MEDIA_ITEMS_KEY]
            FavoriteType.MEDIA_SERIES -> handlers[MEDIA_SERIES_KEY]
            else -> null
        }
    }

    protected open fun getHandlerType() : Type {
        return FavoritesHandler::class.java
    }
}
