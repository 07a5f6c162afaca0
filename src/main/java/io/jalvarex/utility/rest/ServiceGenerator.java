package io.jalvarex.utility.rest;

import android.os.Handler;
import android.os.Looper;

import io.jalvarex.utility.Config;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services on Config.BASE_URL with a Gson converter. Callbacks run on the main
 * thread.
 */
public class ServiceGenerator {

    /**
     * System property holding a server address such as "http://127.0.0.1:8080". When it is set,
     * every request, the base URL and absolute URLs alike, goes to that scheme, host and port.
     */
    public static final String SERVER_PROPERTY = "io.jalvarex.server";

    private static Retrofit retrofit;

    public static synchronized <S> S createService(Class<S> serviceClass) {
        if (retrofit == null) {
            OkHttpClient.Builder client = new OkHttpClient.Builder();
            String server = System.getProperty(SERVER_PROPERTY);
            if (server != null) {
                final HttpUrl target = HttpUrl.get(server);
                client.addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        HttpUrl url = request.url().newBuilder()
                                .scheme(target.scheme()).host(target.host()).port(target.port()).build();
                        return chain.proceed(request.newBuilder().url(url).build());
                    }
                });
            }
            final Handler mainThread = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(Config.BASE_URL)
                    .client(client.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            mainThread.post(command);
                        }
                    })
                    .build();
        }
        return retrofit.create(serviceClass);
    }
}
