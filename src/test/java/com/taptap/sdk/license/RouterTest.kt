/*
 * Tests of TapLicenseUERouter, which takes a JSON request naming a method and answers with a JSON
 * result. EngineNativeStandIn records each native callback as a string, and the record is cleared
 * before every test. route idles and lets the client answer after each request, so any callbacks
 * the request caused have arrived by the time it returns.
 */
package com.taptap.sdk.license

import android.app.Activity
import com.galveza.cloud.R
import com.galveza.cloud.examples.EngineNativeStandIn
import com.galveza.cloud.examples.TapTapClient
import com.taptap.sdk.license.internal.ue.TapLicenseUERouter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EngineNativeStandIn::class])
class RouterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val client = TapTapClient(activity)

    /**
     * activity defaults to the test's own activity. Passing null exercises the router's
     * requirement for an activity.
     */
    private fun route(request: String, activity: Activity? = this.activity): JSONObject {
        val answer = JSONObject(TapLicenseUERouter.route(activity, request, null))
        idle()
        client.answer()
        idle()
        return answer
    }

    @Before
    fun clearNativeCalls() {
        EngineNativeStandIn.calls.clear()
    }

    @Test
    fun `registered callbacks hand DLC query and order results to the engine's native side`() {
        assertTrue(route("""{"method":"registerCallback"}""").getBoolean("success"))
        assertTrue(route("""{"method":"queryDLC","params":{"skuIds":["dlc_a","dlc_b"]}}""").getBoolean("success"))
        // params may also arrive as a JSON string that holds the object.
        assertTrue(route("""{"method":"purchaseDLC","params":"{\"skuId\":\"dlc_a\"}"}""").getBoolean("success"))
        // The first native call wraps the query result in nativeOnDLCQueryResult(...). Both SKUs
        // are false because neither is bought.
        val query = JSONObject(EngineNativeStandIn.calls[0].removeSurrounding("nativeOnDLCQueryResult(", ")"))
        assertEquals(0, query.getInt("code"))
        val results = query.getJSONObject("results")
        assertEquals(listOf(false, false), listOf(results.getBoolean("dlc_a"), results.getBoolean("dlc_b")))
        // The purchase gives a single order event with status 0 for dlc_a.
        assertEquals(listOf("nativeOnDLCOrderEvent(dlc_a, 0)"), EngineNativeStandIn.calls.drop(1))
    }

    @Test
    fun `checkLicense starts the license flow`() {
        route("""{"method":"registerCallback"}""")
        assertTrue(route("""{"method":"checkLicense","params":{"force":true}}""").getBoolean("success"))
        // checkLicense asks the client and shows the not-purchased dialog, but sends nothing to
        // the native side.
        assertEquals(listOf(activity.packageName), client.licenseQueries)
        assertEquals(text(R.string.license_not_purchased), shownMessage())
        assertTrue(EngineNativeStandIn.calls.isEmpty())
    }

    @Test
    fun `bad requests are answered with an error`() {
        assertEquals("Unknown method: openStore", route("""{"method":"openStore"}""").getString("message"))
        assertEquals("Activity required for queryDLC", route("""{"method":"queryDLC","params":{}}""", null).getString("message"))
        // Unreadable params and a missing skuId come back as a message starting with Error: rather
        // than as an exception.
        assertTrue(route("""{"method":"queryDLC","params":"{skuIds"}""").getString("message").startsWith("Error: "))
        assertEquals("Error: No value for skuId", route("""{"method":"purchaseDLC","params":{}}""").getString("message"))
        assertTrue(EngineNativeStandIn.calls.isEmpty())
    }
}
