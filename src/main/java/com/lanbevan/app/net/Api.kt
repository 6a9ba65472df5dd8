/*
 * Acts as a singleton HTTP client for a server: v2 login, register and logout, raw-byte file
 * upload, and reads of job states, summaries and to-dos. Every request starts from req, which adds
 * the app id and version headers; calls made after authentication add a Bearer token taken from
 * the Session that login or register returns. Each call blocks on the shared OkHttpClient, reads
 * the whole body as text, and on a non-2xx status throws an ApiException built by errorOf. jobs
 * also hands the response's "pipeline" object to PipelineStatus as a side effect.
 */
package com.lanbevan.app.net

import android.util.Base64
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink
import org.json.JSONObject

/**
 * v2 协议客户端。
 *
 *  - 所有请求带 X-App-Id 与 X-App-Version；鉴权走 Authorization: Bearer <token>
 *  - 上传正文体原始字节，路径放 base64 头，一个 PUT 完成
 *  - 工作台读 GET /api/jobs、/api/summary 与 /api/todos
 */
object Api {
    private const val APP_ID = "com.lanbevan.app"
    private const val VERSION = "1.1.0"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * The 30-minute write timeout lets a large file keep streaming through ProgressFileBody;
     * failed connections are retried by OkHttp.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.MINUTES)
        .readTimeout(5, TimeUnit.MINUTES)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Returns an unbuilt builder, so callers can still add Authorization or path headers and
     * choose the method before build.
     */
    private fun req(url: String) = Request.Builder()
        .url(url)
        .addHeader("X-App-Id", APP_ID)
        .addHeader("X-App-Version", VERSION)

    /**
     * Takes the JSON "error" field; a non-JSON body or a missing field gives an empty string, so a
     * 502 with an HTML page becomes the generic HTTP 502 message.
     */
    private fun errorOf(code: Int, text: String): ApiException {
        val msg = try { JSONObject(text).optString("error") } catch (_: Exception) { "" }
        return ApiException(code, msg.ifEmpty { "服务器返回 HTTP $code" })
    }

    /**
     * Fields absent from the response become empty strings, because optString defaults to "".
     */
    data class Session(val token: String, val person: String, val username: String, val display: String)

    fun login(server: String, username: String, password: String, device: String): Session =
        auth("$server/api/v2/login",
            JSONObject().put("username", username).put("password", password).put("device", device))

    fun register(server: String, username: String, password: String, display: String, device: String): Session =
        auth("$server/api/v2/register",
            JSONObject().put("username", username).put("password", password)
                .put("display", display).put("device", device))

    /**
     * Shared by login and register. A 2xx body that is not JSON makes JSONObject throw
     * JSONException. A 2xx body with neither "token" nor "uploadToken" throws ApiException
     * carrying that success code.
     */
    private fun auth(url: String, body: JSONObject): Session {
        client.newCall(req(url).post(body.toString().toRequestBody(JSON)).build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw errorOf(r.code, text)
            val o = JSONObject(text)
            // 没有 token 字段时退回 uploadToken
            val token = o.optString("token").ifEmpty { o.optString("uploadToken") }
            if (token.isEmpty()) throw ApiException(r.code, "登录失败：服务器没给令牌")
            return Session(token, o.optString("person"), o.optString("username"), o.optString("display"))
        }
    }

    /**
     * Best-effort: runCatching swallows network errors, and the response is closed without its
     * status being checked.
     */
    fun logout(server: String, token: String) {
        runCatching {
            client.newCall(req("$server/api/v2/logout")
                .addHeader("Authorization", "Bearer $token")
                .post("".toRequestBody(JSON)).build()).execute().close()
        }
    }

    /** 单文件原始字节直传。rel 为相对路径，mtimeMs 为毫秒。 */
    fun upload(server: String, token: String, file: File, rel: String, mtimeMs: Long,
               onProgress: (done: Long, total: Long) -> Unit) {
        // The path travels Base64-encoded because OkHttp rejects non-ASCII header values; NO_WRAP
        // keeps the value on one line.
        val b64 = Base64.encodeToString(rel.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        val request = req("$server/api/upload")
            .addHeader("Authorization", "Bearer $token")
            .addHeader("X-Rel-Path-B64", b64)
            .addHeader("X-Mtime", mtimeMs.toString())
            .addHeader("X-Is-Call", "0")
            .put(ProgressFileBody(file, onProgress))
            .build()
        // On success nothing is returned; the body is only read to build the error.
        client.newCall(request).execute().use { r ->
            if (!r.isSuccessful) throw errorOf(r.code, r.body?.string().orEmpty())
        }
    }

    /** rel -> 状态。GET /api/jobs。 */
    fun jobs(server: String, token: String): Map<String, JobState> {
        val request = req("$server/api/jobs").addHeader("Authorization", "Bearer $token").get().build()
        client.newCall(request).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw errorOf(r.code, text)
            // /api/jobs 同时带回流水线状态，顺手记下
            PipelineStatus.update(runCatching { JSONObject(text).optJSONObject("pipeline") }.getOrNull())
            // A response without a "jobs" array yields an empty map.
            val arr = JSONObject(text).optJSONArray("jobs") ?: return emptyMap()
            val map = HashMap<String, JobState>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Entries are keyed by rel, so a duplicate rel keeps the later entry; missing
                // numbers default to 0 and missing flags to false.
                map.put(o.optString("rel"), JobState(
                    o.optString("state"), o.optString("note"), o.optString("title"),
                    o.optString("time"), o.optLong("mtime"), o.optInt("chars"),
                    o.optBoolean("hasSummary"), o.optString("oneline"), o.optInt("todos")))
            }
            return map
        }
    }

    /** 读摘要：只拿标题与 Markdown。 */
    fun summary(server: String, token: String, rel: String): Pair<String, String> {
        // Uses the URL-safe alphabet because the value goes in the query string ('+' and '/'
        // become '-' and '_'); '=' padding is still kept.
        val b64 = Base64.encodeToString(rel.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP)
        val request = req("$server/api/summary?rel=$b64")
            .addHeader("Authorization", "Bearer $token").get().build()
        client.newCall(request).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw errorOf(r.code, text)
            val o = JSONObject(text)
            // Returns (title, markdown), with an empty string for either if absent.
            return o.optString("title") to o.optString("markdown")
        }
    }

    /** 待办汇总。GET /api/todos。 */
    fun todos(server: String, token: String): TodoPage {
        val request = req("$server/api/todos").addHeader("Authorization", "Bearer $token").get().build()
        client.newCall(request).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) throw errorOf(r.code, text)
            val o = JSONObject(text)
            val arr = o.optJSONArray("todos")
            val list = ArrayList<Todo>(arr?.length() ?: 0)
            for (i in 0 until (arr?.length() ?: 0)) {
                val t = arr!!.getJSONObject(i)
                val what = t.optString("what")
                // Entries with an empty "what" are dropped.
                if (what.isNotEmpty())
                    list.add(Todo(what, t.optString("who"), t.optString("when"),
                        t.optString("rel"), t.optString("title"), t.optString("time")))
            }
            // If "total" is missing it defaults to the kept count: three entries, one with empty
            // "what", give total 2.
            return TodoPage(list, o.optInt("total", list.size), o.optBoolean("truncated"))
        }
    }

    /** 流式上传 + 进度回调，原始字节体。 */
    private class ProgressFileBody(
        private val file: File,
        private val onProgress: (done: Long, total: Long) -> Unit,
    ) : RequestBody() {
        override fun contentType() = "application/octet-stream".toMediaType()
        /**
         * A known length lets OkHttp send Content-Length instead of a chunked body.
         */
        override fun contentLength() = file.length()
        override fun writeTo(sink: BufferedSink) {
            val total = file.length()
            var done = 0L
            // Reads 64 KiB chunks and reports the cumulative count after each one; a 150 KiB file
            // reports 64, 128, then 150 KiB, on the thread writing the body.
            val buf = ByteArray(64 * 1024)
            file.inputStream().use { ins ->
                while (true) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    sink.write(buf, 0, n)
                    done += n
                    onProgress(done, total)
                }
            }
        }
    }
}
