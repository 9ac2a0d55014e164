/*
 * Sends user properties and events to Firebase Analytics, and both calls do nothing while
 * ServiceLocator.INSTANCE.isEnabled is false. logUserProperties records device, app and
 * root-instance details each time it is called. logEvent tags every event with the current
 * instance's session id and app key, then adds the caller's values.
 */
package com.lanmetra.util

import android.os.Build
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.ApiConfig
import java.util.Locale

object AnalyticsTracker {

    fun logUserProperties() {
        if (!ServiceLocator.INSTANCE.isEnabled) {
            return
        }

        val analytics: FirebaseAnalytics = TheChurchApp.getAnalytics()
        val rootApp = ApplicationInstance.getRootInstance()

        // When there is no root instance, a null value is passed for root_appkey.
        analytics.setUserProperty("root_appkey", rootApp?.appKey)
        analytics.setUserProperty("app_version", "3.10.0")
        analytics.setUserProperty("device_language", Locale.getDefault().toString())
        analytics.setUserProperty("device_model", Build.MODEL)
        analytics.setUserProperty("device_os", "Android")
        analytics.setUserProperty("device_os_version", Build.VERSION.RELEASE)
        analytics.setUserProperty("device_resolution", DeviceUtil.getScreenResolution())
        analytics.setUserProperty("device_timezone_offset", DeviceUtil.getTimezoneOffset())
        analytics.setUserProperty("device_type", DeviceUtil.getDeviceType())
        analytics.setUserProperty("user_install_id", AppUtil.getUserInstallId())

        val isAppUtility = ApiConfig.isAppUtilityEnabled()
        // This property is written only when app utility is on; otherwise this call leaves it
        // alone.
        if (isAppUtility) {
            analytics.setUserProperty("app_debug_apputility", if (isAppUtility) "1" else "0")
        }
    }


    fun logEvent(event: String, map: Map<String, Any>?) {
        if (!ServiceLocator.INSTANCE.isEnabled) {
            return
        }

        val b = Bundle()
        // With no current instance, both fields are sent as empty strings.
        b.putString("session_id", ApplicationInstance.getCurrentInstance()?.sessionId ?: "")
        b.putString("active_appkey", ApplicationInstance.getCurrentInstance()?.appKey ?: "")

        if (map != null) {
            // String values are truncated to at most 100 characters
            for (k in map.keys) {
                // Values of any other type, such as Long or Double, and null values are left out
                // of the bundle.
                val v = map[k]

                if (v is String) {
                    // A 250-character value keeps its first 100 characters, while a 40-character
                    // value is sent whole.
                    val length = Math.min(100, v.length)

                    b.putString(k, v.substring(0, length))
                } else if (v is Boolean) {
                    b.putBoolean(k, v)
                } else if (v is Int) {
                    b.putInt(k, v)
                } else if (v is Float) {
                    b.putFloat(k, v)
                }
            }
        }

        TheChurchApp.getAnalytics().logEvent(event, b)
    }
}
