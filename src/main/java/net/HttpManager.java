/*
 * Keeps one shared OkHttpClient that stamps the session token on every request, and builds
 * Retrofit services over it. The token is read from UserSession as each request goes out, so
 * signing in after start-up still takes effect. Raw callers such as the search and friend-apply
 * models use getClient and carry the same header.
 */
package net;

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;
import com.chat.base.config.AppConfig;
import com.chat.base.config.UserSession;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;

public class HttpManager {
    private static final HttpManager instance = new HttpManager();
    /** Every request carries the session token, as the app's other requests do. */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .header("token", UserSession.getInstance().getToken()).build()))
            .build();

    public static HttpManager getInstance() {
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    /** A Retrofit service under the API base, with fastjson bodies and RxJava 3 calls. */
    public <T> T create(Class<T> service) {
        return new Retrofit.Builder().baseUrl(AppConfig.apiBaseUrl).client(client)
                .addConverterFactory(new Retrofit2ConverterFactory())
                .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                .build().create(service);
    }
}
