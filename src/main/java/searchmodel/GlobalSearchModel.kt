/*
 * Posts a GlobalSearchReq as JSON to search/global on the shared token-stamped client and reports
 * back on the main looper. Code 200 yields a GlobalSearchResult; any other HTTP code yields the
 * body's msg and a null result; 0 marks a local failure.
 */
package searchmodel

import android.os.Handler
import android.os.Looper

import com.alibaba.fastjson.JSON
import com.chat.base.config.AppConfig
import com.chat.base.entity.GlobalSearchReq
import com.chat.base.entity.GlobalSearchResult

import java.io.IOException

import net.HttpManager

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** Searches messages on the server; the callback runs on the main thread. */
object GlobalSearchModel {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun search(req: GlobalSearchReq, callback: (Int, String, GlobalSearchResult?) -> Unit) {
        val request = Request.Builder().url(AppConfig.toFullUrl("search/global"))
            .post(JSON.toJSONString(req).toRequestBody("application/json".toMediaType())).build()
        HttpManager.getInstance().client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainHandler.post { callback(0, "网络连接失败，请重试", null) }
            }

            override fun onResponse(call: Call, response: Response) {
                val code = response.code
                // The body is read on the network thread inside use, which closes the response; a
                // read that fails midway takes the same path as a connection failure.
                val body = try { response.use { it.body?.string() ?: "" } } catch (e: IOException) { return onFailure(call, e) }
                mainHandler.post {
                    // The try also wraps the callback, so an exception the callback throws brings
                    // a second call with code 0.
                    try {
                        if (code == 200) callback(code, "", JSON.parseObject(body, GlobalSearchResult::class.java))
                        else callback(code, JSON.parseObject(body).getString("msg") ?: "", null)
                    } catch (e: Exception) {
                        callback(0, "数据处理失败", null)
                    }
                }
            }
        })
    }
}
