/*
 * Sends a raw request string as a UTF-8 POST body to NetworkInstance's current base URL and
 * returns the response text. callApi asks getHttpURLConnection for a newly opened and configured
 * connection, writes and closes the body, checks for HTTP 200 and then reads the reply line by
 * line.
 */
package com.syleno.blesdk.api

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

/**
 * Each call opens its own HttpURLConnection on NetworkInstance's base URL, under sLock, since a
 * connection carries a single request.
 */
object HttpConectionInstance {

    /**
     * Overwritten on every call, so it only ever refers to the most recently opened connection.
     */
    private var instance: HttpURLConnection? = null
    private val sLock = Any()

    @Throws(IOException::class)
    fun getHttpURLConnection(): HttpURLConnection {
        return getInstance()
    }

    @Throws(IOException::class)
    private fun getInstance(): HttpURLConnection {
        // The lock covers only opening and configuring the connection, not the request that
        // callApi later sends over it.
        synchronized(sLock) {
            // BASE_URL is read on each call, so a change made through setBaseUrl applies to the
            // next request.
            val url = URL(NetworkInstance.BASE_URL)
            instance = url.openConnection() as HttpURLConnection

            instance!!.requestMethod = "POST"
            // Timeouts in milliseconds
            instance!!.connectTimeout = 60000
            instance!!.readTimeout = 60000
            // doOutput must be true before outputStream is used to write the POST body.
            instance!!.doOutput = true
            return instance!!
        }
    }

    @Throws(IOException::class)
    fun callApi(request: String): String {
        val sb = StringBuilder()
        val urlConnection: HttpURLConnection = getHttpURLConnection()
        try {
            val osw: OutputStream = urlConnection.outputStream
            val wr = OutputStreamWriter(osw, "UTF-8")
            wr.write(request)
            wr.flush()
            wr.close()
            osw.close()
            urlConnection.connect()
            // Any status other than 200 raises an IOException carrying the server's status
            // message, so no partial body is returned.
            if (urlConnection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException(urlConnection.responseMessage)
            } else {
                val inputStream: InputStream? = urlConnection.inputStream
                val bufferedReader: BufferedReader = BufferedReader(InputStreamReader(inputStream, Charset.forName("UTF-8")))
                // Append each line followed by a newline until the stream ends
                while (bufferedReader.readLine()?.let { sb.append(it).append("\n") } != null) {
                }
                bufferedReader.close()
            }
        } catch (err: StackOverflowError) {
            err.printStackTrace()
        }
        // Each line gets a trailing newline, so a reply "a\nb" comes back as "a\nb\n".
        return sb.toString()
    }

}
