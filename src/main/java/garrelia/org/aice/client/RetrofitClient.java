package garrelia.org.aice.client;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services of the backend API. Every request carries the client id and
 * secret as basic credentials; the access token of the password login is shared by all
 * requests through accessToken.
 */
public class RetrofitClient {

    private static final String API_BASE_URL = "http://localhost:8089/api/";

    public static String accessToken;

    public static <S> S createService(Class<S> serviceClass, String clientId, String clientSecret) {
        final String credentials = Credentials.basic(clientId, clientSecret);
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        return chain.proceed(chain.request().newBuilder()
                                .header("Authorization", credentials)
                                .build());
                    }
                })
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(API_BASE_URL)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(serviceClass);
    }
}
