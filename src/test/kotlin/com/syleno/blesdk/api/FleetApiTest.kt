package com.syleno.blesdk.api

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.syleno.blesdk.api.model.request.BaseRequest
import com.syleno.blesdk.api.model.request.GetAuthKeyRequest
import com.syleno.blesdk.api.model.request.UpdateAuthKeyRequest
import com.syleno.blesdk.api.model.response.BaseResponse
import com.syleno.blesdk.stubs.FleetServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.io.IOException

class FleetApiTest {
    private val server = FleetServer(VENDOR, API_KEY).start()

    @Before
    fun setUp() {
        NetworkInstance.setBaseUrl(server.baseUrl)
    }

    @After
    fun tearDown() {
        server.stop()
        NetworkInstance.setBaseUrl(null)
    }

    private fun getAuthKey(apiKey: String = API_KEY): BaseResponse<String> = NetworkInstance.getApiService()
        .getAuthKey(BaseRequest("getAuthKey", params = listOf(GetAuthKeyRequest("CTG001", "SG"))), apiKey, VENDOR)
        .execute().body()!!

    @Test
    fun keyIsIssuedOnceAndUpdateReplacesIt() {
        val issued = getAuthKey()
        assertEquals(0, issued.errorCode)
        assertTrue(issued.result!!.matches(Regex("[0-9a-f]{64}")))
        assertEquals(issued.result, getAuthKey().result)

        val updated = NetworkInstance.getApiService()
            .updateAuthKey(BaseRequest("updateAuthKey", params = listOf(UpdateAuthKeyRequest("CTG001", "SG"))), API_KEY, VENDOR)
            .execute().body()!!
        assertNotEquals(issued.result, updated.result)
        assertEquals(updated.result, getAuthKey().result)
    }

    @Test
    fun wrongVendorKeyGivesTheErrorAndNoKey() {
        val refused = getAuthKey(apiKey = "wrong")
        assertNull(refused.result)
        assertEquals("Unknown vendor", refused.error)
        assertNotEquals(0, refused.errorCode)
    }

    @Test
    fun callApiReturnsTheResponseTextOnEveryCall() {
        val body = Gson().toJson(BaseRequest("getAuthKey", params = listOf(GetAuthKeyRequest("CTG001", "SG"))))

        val text = HttpConectionInstance.callApi(body)
        assertTrue(text.endsWith("}\n"))
        val response = JsonParser.parseString(text).asJsonObject
        assertEquals(10, response["id"].asInt)
        assertEquals(getAuthKey().result, response["result"].asString)
        assertEquals(text, HttpConectionInstance.callApi(body))
        assertThrows(IOException::class.java) { HttpConectionInstance.callApi("not json") }
    }

    companion object {
        private const val VENDOR = "vendor-1"
        private const val API_KEY = "vendor-secret"
    }
}
