/*
 * Keeps an installed HTTP response cache plus a map from original URLs to their redirect targets,
 * so responses can be read back offline. installCache, usually run through initInBackground, must
 * run first: until it does, the redirect map, Gson and its type are null and redirect lookups and
 * saves do nothing. A lookup tries the URL itself and then its recorded redirect target, and the
 * stored body is unzipped when its encoding says gzip. flushCache saves the redirect map to the
 * app preferences as JSON and writes the HTTP cache to disk; installCache reads that JSON back.
 */
package com.lanmetra.util

import android.content.Context
import android.net.http.HttpResponseCache
import android.os.AsyncTask
import android.os.Build
import android.os.storage.StorageManager
import android.support.v4.util.LruCache
import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import com.google.gson.reflect.TypeToken
import com.lanmetra.thechurchapp.TheChurchApp
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Type
import java.net.CacheResponse
import java.net.URI
import java.util.zip.GZIPInputStream
import kotlin.math.min

object CacheManager
{
    private val TAG = "CacheManager"

    private val cacheDirName = "http"
    private val cacheSizeMb = 128
    private val redirectCacheSize = 1000
    // Bytes in one megabyte, as a float so the size logs keep fractions.
    private val bytesPerMb = 1024f*1024f
    private val redirectKeyMapPref = "HTTP_REDIRECT_KEY_MAP"

    // Maps an original URL to the URL it redirected to; every read and write synchronizes on the
    // cache object itself.
    private var redirectCache: LruCache<String, String>? = null
    private var gson: Gson? = null
    private var cacheType: Type? = null

    class CacheTypeToken: TypeToken<LruCache<String, String>>()

    // Lets Gson create the redirect cache with its capacity when reading it back.
    private object CacheCreator: InstanceCreator<LruCache<String, String>>
    {
        override fun createInstance(type: Type?)= createCache(type)

        private fun createCache(type: Type?)=
                LruCache<String, String>(redirectCacheSize)
    }

    // Looks the URL up in the installed cache with a gzip Accept-Encoding header, using GET when
    // no method is given. On a miss it repeats the lookup with the URL's recorded redirect target.
    // Any exception, such as a malformed URI or a null URL reaching getRedirect, is logged and
    // gives null.
    fun getCachedResponse(url: String?, method: String?): CacheResponse?
    {
        var cachedResponse: CacheResponse? = null

        try
        {
            val headers = mapOf("Accept-Encoding" to listOf("gzip"))

            val cache = HttpResponseCache.getInstalled()
            val uri = URI(url)

            if (cache != null)
            {
                cachedResponse = cache.get(uri, method ?: "GET", headers)
            }

            if (cachedResponse == null)
            {
                val redirect = getRedirect(url!!)

                if (redirect != null)
                {
                    val redirectUri = URI(redirect)

                    if (cache != null)
                    {
                        cachedResponse = cache.get(redirectUri, method ?: "GET", headers)
                    }
                }
            }
        }
        catch (ex: Exception)
        {
            Log.w(TAG, "Cached response not available", ex)
        }

        return cachedResponse
    }

    private fun getRedirect(key: String): String?
    {
        var redirect: String? = null

        redirectCache?.let()
        {
            synchronized(it)
            {
                redirect = it[key]
            }
        }

        return redirect
    }

    // Replaces the empty map set up by installCache only when JSON was saved; Gson builds the
    // instance through CacheCreator.
    private fun loadRedirects()
    {
        val json = TheChurchApp.getPreferences().getString(redirectKeyMapPref, null)

        json?.let()
        {
            redirectCache = gson?.fromJson<LruCache<String, String>>(json, cacheType)
        }
    }

    private fun saveRedirects()
    {
        // Serialized under the lock that putRedirect and getRedirect take.
        val json= redirectCache?.let() { synchronized(it) { gson?.toJson(it) } }

        json?.let()
        {
            val editor = TheChurchApp.getPreferences().edit()
            editor.putString(redirectKeyMapPref, json)
            // commit writes synchronously, so the map is stored before flushCache goes on to flush
            // the HTTP cache.
            editor.commit()
        }
    }

    fun initInBackground()
    {
        InitCacheTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    class InitCacheTask: AsyncTask<Void, Void, Void>()
    {
        override fun doInBackground(vararg params: Void?): Void?
        {
            try
            {
                CacheManager.installCache()
            }
            catch (ex: Exception)
            {
                Log.e(TAG, "Failed to initialize: ${ex.message}")
            }

            return null
        }
    }

    // Installs the disk cache, then sets up the redirect map, registers CacheCreator for its type
    // and loads any saved redirects. These last steps run even if installation failed.
    fun installCache()
    {
        // Calculate the cache size in bytes.
        var cacheSizeBytes = (cacheSizeMb * bytesPerMb).toLong()

        // Ensure that the max size is smaller than the cache quota defined by the file system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            val storageManager = TheChurchApp.getAppContext().getSystemService(Context.STORAGE_SERVICE) as StorageManager

            try
            {
                // The size is kept strictly below the quota: with the 128 MB default of 134217728
                // bytes and a 100 MB quota, the size becomes 104857599 bytes.
                cacheSizeBytes = min(cacheSizeBytes, storageManager.getCacheQuotaBytes(StorageManager.UUID_DEFAULT) - 1)
            }
            catch (ex: Exception)
            {
                // Keep the default size when the quota can't be read.
            }
        }

        try
        {
            val cacheDir = File(TheChurchApp.getAppContext().cacheDir, cacheDirName)

            // Get or install the HTTP cache using the cache directory.
            val responseCache = HttpResponseCache.install(cacheDir, cacheSizeBytes)

            // Write the size of the cache and the capacity to the log.
            val cacheSizeMb = responseCache.size()/bytesPerMb
            val cacheCapacityMb = cacheSizeBytes/bytesPerMb

            Log.i(TAG, "HTTP Cache Size: ${cacheSizeMb} MB, Capacity: ${cacheCapacityMb} MB")
        }
        catch (ex: Exception)
        {
            Log.w(TAG, "HTTP response cache installation failed", ex)
        }

        // A fresh map is created before loading, so it stays empty when nothing was saved.
        redirectCache = LruCache(redirectCacheSize)
        cacheType = CacheTypeToken().type
        gson = GsonBuilder().registerTypeAdapter(cacheType, CacheCreator).create()
        loadRedirects()
    }

    // Returns the body of the cached response for the URL or its redirect target, or null on a
    // miss or any error.
    fun getCachedData(url: String?, method: String?): ByteArray?
    {
        var cachedData: ByteArray? = null

        try
        {
            val cachedResponse = getCachedResponse(url, method)

            if (cachedResponse != null)
            {
                // Only the first Content-Encoding value is checked, lowercased, so "GZIP" also
                // counts as gzip.
                val contentEncoding = cachedResponse.headers?.get("Content-Encoding")?.get(0)?.toLowerCase()

                // The body is closed even when reading or unzipping it throws.
                cachedResponse.body?.use()
                {
                    var stream: InputStream = if (contentEncoding != null && contentEncoding.contains("gzip"))
                        GZIPInputStream(it)
                    else
                        it

                    cachedData = stream.readBytes()
                    stream.close()
                }

                if (cachedData != null)
                {
                    Log.i(TAG, "Found cached data for url: $url")
                }
            }
        }
        catch (ex: Exception)
        {
            Log.w(TAG, "Cached data not available", ex)
        }

        return cachedData
    }

    // Returns the first value stored under the "etag" header key, or null when no response is
    // cached.
    @Throws(IOException::class)
    fun getEtag(url: String?, method: String?): String?
    {
        val cachedResponse = getCachedResponse(url, method)
        return cachedResponse?.headers?.get("etag")?.get(0)
    }

    fun flushCache()
    {
        saveRedirects()

        HttpResponseCache.getInstalled()?.flush()

        Log.i(TAG, "HTTP Cache written to filesystem")
    }

    // Does nothing until installCache has created the map; the most recently used 1000 entries are
    // kept.
    fun putRedirect(originalUrl: String, redirectUrl: String)
    {
        redirectCache?.let()
        {
            synchronized (it)
            {
                it.put(originalUrl, redirectUrl)
            }
        }
    }
}
