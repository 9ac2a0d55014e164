/*
 * Keeps a stack of ApplicationInstance objects, with the container at index 0, sub-apps above it,
 * and currentInstanceIndex marking the active one. getOrCreateInstance adds instances, and
 * setCurrentInstance activates one by dropping everything above it. Popping moves the index down.
 * saveStack and restoreStack take a snapshot and later rebuild it on top of the present container,
 * then tell the current activity.
 */
package com.lanmetra.util

import android.util.Log
import com.lanmetra.thechurchapp.MainActivity
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.ApiConfig
import com.lanmetra.thechurchapp.handlers.favorites.FavoriteType
import com.lanmetra.thechurchapp.handlers.favorites.FavoritesManager
import java.lang.reflect.Type

/**
 * Is used get obtain and manage {@link ApplicationInstance} used by the app.
 */
open class AppStackManager {
    companion object

    /**
     * Holds references from the last saveStack call until restoreStack or clearSavedStack empties
     * it.
     */
    private var savedInstances: ArrayList<ApplicationInstance>? = null
    private var instances = ArrayList<ApplicationInstance>()
    private var currentInstanceIndex = -1

    fun getOrCreateInstance(appKey: String): ApplicationInstance {
        if (this.instances == null) {
            this.instances = ArrayList()
        }

        // The search runs from the top down and ignores case. A match is returned without changing
        // the current index.
        for (i in instances.indices.reversed()) {
            val instance = instances[i]
            if (instance.getAppKey().equals(appKey, ignoreCase = true)) {
                return instance
            }
        }

        // The new instance goes on top but is not active until setCurrentInstance selects it,
        // unless the index is unset or out of range.
        val instance = ServiceLocator.createApplicationInstance(appKey)
        instances.add(instance)

        return instance
    }

    open fun getInstanceType(): Type {
        return ApplicationInstance::class.java
    }

    fun setCurrentInstance(value: ApplicationInstance) {
        var found = false

        // Every entry above value is removed, matched by identity. With [A, B, C] and value A, C
        // and B are removed and the index becomes 0. If value is not in the stack, the whole list
        // is emptied and the index stays as it was.
        for (i in instances.indices.reversed()) {
            if (instances[i] === value) {
                found = true
                currentInstanceIndex = i
                break
            } else {
                instances.removeAt(i)
            }
        }

        // Logging and applySessionId run only when value was found.
        if (found) {
            val msg = String.format("setCurrentInstance:: App Key: %s Is Sub App: %b", value.getAppKey(), value.isSubApp)
            Log.d("AppStackManager", msg)
            value.applySessionId()
        }
    }

    fun getInstanceCount(): Int {
        return instances.size
    }

    fun popUntilInstance(instance: ApplicationInstance) {
        if (getCurrentInstance() === instance) {
            return
        }

        while (getCurrentInstance() !== instance) {
            popCurrentInstance()
        }
    }

    fun containsAppKey(appKey: String?): Boolean {
        if (appKey != null && instances != null) {
            for (instance in instances) {
                if (instance.getAppKey().equals(appKey, ignoreCase = true)) {
                    return true
                }
            }
        }

        return false
    }

    fun getCurrentInstance(): ApplicationInstance {
        if (instances == null) {
            instances = ArrayList()
        }
        if (instances.size == 0) {
            // An empty stack gets a new instance for ApiConfig.APP_KEY, so this never returns
            // null.
            instances.add(ServiceLocator.createApplicationInstance(ApiConfig.APP_KEY))
        }
        // An index outside the list falls back to the top: with 3 entries and an index of 5 or -1,
        // index 2 is used.
        if (currentInstanceIndex < 0 || currentInstanceIndex > instances.size - 1) {
            currentInstanceIndex = instances.size - 1
        }

        return instances[currentInstanceIndex]
    }

    /**
     * For app utility or container apps, returns the second instance on the stack if there is one;
     * otherwise returns the root instance.
     */
    fun getSubAppRoot(): ApplicationInstance? {
        val isAppUtility = ApiConfig.isAppUtilityEnabled()
        var instance: ApplicationInstance? = if (isAppUtility || getContainerInstance().isContainerApp) {
            if (instances != null && instances.size > 1) {
                instances[1]
            } else {
                ApplicationInstance.getRootInstance()
            }
        } else {
            ApplicationInstance.getRootInstance()
        }

        return instance
    }

    fun getParentInstance(): ApplicationInstance? {
        if (instances == null) {
            return null
        }
        if (instances.size <= 1) {
            return null
        }

        // This is the entry just below the top of the list, not the one below
        // currentInstanceIndex: [A, B, C] gives B.
        return instances[instances.size - 2]
    }

    fun getContainerInstance(): ApplicationInstance {
        return if (instances != null && instances.size > 1) {
            instances[0]
        } else {
            getCurrentInstance()
        }
    }

    fun getSubAppInstance(): ApplicationInstance? {
        val isAppUtility = ApiConfig.isAppUtilityEnabled()
        // Unlike getSubAppRoot, only the app utility flag selects index 1 here.
        return if (isAppUtility && instances != null && instances.size > 1) {
            instances[1]
        } else {
            ApplicationInstance.getRootInstance()
        }
    }

    fun popCurrentInstance(): ApplicationInstance? {
        var instance: ApplicationInstance? = null

        // With an index of -1, nothing is removed and null is returned. The removed entry is the
        // current one, which need not be the top.
        if (currentInstanceIndex >= 0 && instances != null) {
            instance = instances[currentInstanceIndex]
            Log.d("AppStackManager", "Removing instance " + instance.getAppKey())

            instances.removeAt(currentInstanceIndex)
            --currentInstanceIndex
        }

        return instance
    }

    fun saveStack() {
        if (instances != null && instances.size > 0) {
            if (savedInstances == null) {
                savedInstances = ArrayList()
            }

            savedInstances?.clear()

            for (instance in instances) {
                savedInstances?.add(instance)
            }
        }
    }

    fun clearSavedStack() {
        if (savedInstances != null) {
            savedInstances!!.clear()
        }
    }

    fun restoreStack() {
        if (savedInstances != null && savedInstances!!.size > 0) {
            // Trims the live stack down to its container so the snapshot can be placed on top of
            // it.
            popUntilInstance(getContainerInstance())

            if (savedInstances!!.size > 1) {
                // Index 0 of the snapshot is skipped because the live container already fills that
                // place: saved [A, B, C] over live [A, D] gives [A, B, C].
                for (i in 1 until savedInstances!!.size) {
                    instances.add(savedInstances!![i])
                }
            }

            currentInstanceIndex = instances.size - 1
            clearSavedStack()

            val isAppUtility = ApiConfig.isAppUtilityEnabled()

            // In app utility mode, landing back on the root instance closes the current activity;
            // otherwise a MainActivity is told which instance is now current.
            if (isAppUtility && getCurrentInstance() === ApplicationInstance.getRootInstance()) {
                TheChurchApp.getCurrentActivity().finish()
            } else if (TheChurchApp.getCurrentActivity() is MainActivity) {
                (TheChurchApp.getCurrentActivity() as MainActivity).onAppInstanceChanged(getCurrentInstance())
            }
        }
    }

    fun getAuthenticatedInstance(): ApplicationInstance {
        var instance = getCurrentInstance()

        // If the current instance has no auth handlers, the container instance is used instead.
        if (!StringUtil.hasItems(instance.authManager?.getAuthHandlers())) {
            instance = getContainerInstance()
        }

        return instance
    }

    fun refreshAll() {
        if (instances == null) {
            return
        }

        for (instance in instances) {
            val user = instance.appUser
            // Clears each instance user's sapToken before refreshing every auth handler of that
            // instance.
            user.sapToken = null

            if (instance.authManager?.getAuthHandlers() != null) {
                for (handler in instance.authManager.getAuthHandlers()) {
                    handler.refresh()
                }
            }
        }

        val rootApp = ApplicationInstance.getRootInstance()

        if (rootApp.isFavoritesEnabled) {
            val favoritesHandler = FavoritesManager.getInstance().getHandler(FavoriteType.APPS)
            favoritesHandler!!.refresh()
        }
    }

}
