/*
 * Logs license successes at info level with the action, session id and extra map; a null session
 * id prints as null.
 */
package com.taptap.sdk.license.internal

import com.taptap.sdk.kit.internal.TapLogger

/**
 * Records the license outcomes through TapLogger.
 */
object LicenseTracker {
    fun trackSuccess(action: String, sessionId: String?, extra: Map<String, String>) {
        TapLogger.logi("LicenseTracker", "success: action=$action, sessionId=$sessionId, extra=$extra")
    }
}
