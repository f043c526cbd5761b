/*
 * Retrofit interface of the backend API, built by RetrofitClient.createService. basicLogin at
 * oauth/token returns the token, and the calls that take one pass it as the access_token query
 * parameter; user/existing and user/save go without it.
 */
package garrelia.org.aice.client;

import garrelia.org.aice.dto.AmbulanceBookingDTO;
import garrelia.org.aice.dto.UserDetailsDTO;
import garrelia.org.aice.dto.UserOtpDTO;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The backend REST API. Calls that need a login take the access token of basicLogin.
 */
public interface ServiceContract {

    /**
     * Sent as a form body; the JsonObject answer is read by the caller for the access token.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    Call<JsonObject> basicLogin(@Field("username") String username, @Field("password") String password,
                                @Field("grant_type") String grantType);

    @GET("user/existing")
    Call<UserDetailsDTO> getExistingUserDetails(@Query("email") String email);

    /**
     * existingUser is sent in the query, beside the user in the body.
     */
    @POST("user/save")
    Call<UserDetailsDTO> saveUserDetails(@Body UserDetailsDTO userDetailsDTO, @Query("existingUser") Boolean existingUser);

    @GET("user")
    Call<UserDetailsDTO> getUserDetailsByEmail(@Query("email") String email, @Query("access_token") String accessToken);

    @GET("otp/generate")
    Call<Map<Integer, String>> generateOtp(@Query("mobile") String mobile, @Query("access_token") String accessToken);

    @POST("otp/validate")
    Call<UserOtpDTO> validateOtp(@Body UserOtpDTO userOtpDTO, @Query("access_token") String accessToken);

    /**
     * The distance goes as text in the query and the fare comes back as a number.
     */
    @GET("fare")
    Call<Double> getFare(@Query("distance") String distance, @Query("access_token") String accessToken);

    @POST("booking")
    Call<AmbulanceBookingDTO> saveAmbulanceBooking(@Body AmbulanceBookingDTO ambulanceBookingDTO,
                                                   @Query("access_token") String accessToken);

    @GET("booking/user")
    Call<List<AmbulanceBookingDTO>> getAmbulanceBookingByUser(@Query("email") String email,
                                                              @Query("access_token") String accessToken);
}
