/*
 * Shows the signed-in user's ambulance booking history. Two chained AsyncTasks do the work.
 * APITaskLogin sends a password-grant login with the Firebase email as username and the uid as
 * password, and stores the returned access token in RetrofitClient.accessToken. Only then does
 * APITask fetch the bookings for that email with the token and show them through a
 * TripHistoryAdapter.
 */
package garrelia.org.aice.activity;

import garrelia.org.aice.R;
import garrelia.org.aice.adapters.TripHistoryAdapter;
import garrelia.org.aice.client.RetrofitClient;
import garrelia.org.aice.client.ServiceContract;
import garrelia.org.aice.dto.AmbulanceBookingDTO;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class TripHistoryActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private List<AmbulanceBookingDTO> historyItems;
    private final FirebaseAuth auth = FirebaseAuth.getInstance();
    private TripHistoryAdapter adapter;
    /**
     * Set at the end of onCreate and read by the adapter. The tasks' UI callbacks cannot run
     * before onCreate returns, so it is set by then.
     */
    Context context =null;

    private ServiceContract restService = RetrofitClient.createService(ServiceContract.class, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_history);
        historyItems = new ArrayList<>();
        // Started before the RecyclerView is looked up. onPostExecute is posted to the main
        // thread, so it always sees the views assigned below.
        new APITaskLogin().execute(auth.getCurrentUser().getEmail(), auth.getCurrentUser().getUid());
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        context=this;
    }

    /**
     * Logs in with the current user's credentials and stores the access token before loading the bookings.
     */
    private class APITaskLogin extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // The third argument is the OAuth-style grant type paired with the email/uid
            // credentials.
            Call<JsonObject> httpCall = restService.basicLogin(params[0], params[1], "password");

            String accessToken = null;

            try {
                Response<JsonObject> response = httpCall.execute();
                JsonObject responseObject = response.body();
                // A missing body or missing access_token field throws. The exception is caught
                // below, leaving the token null.
                accessToken = responseObject.get("access_token").getAsString();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            return accessToken;
        }

        @Override
        protected void onPostExecute(String s) {
            // A null token stops the chain, so bookings are never requested without a token.
            if (s == null) {
                Toast.makeText(TripHistoryActivity.this, "There seems to be some issue with the Network!", Toast.LENGTH_LONG).show();
                return;
            }
            APITask apiTask = new APITask();
            // Stored statically before the second task starts, because APITask reads the token
            // from RetrofitClient rather than from its parameters.
            RetrofitClient.accessToken = s;
            apiTask.execute(auth.getCurrentUser().getEmail());
        }
    }

    private class APITask extends AsyncTask<String, Void, List<AmbulanceBookingDTO>> {

        @Override
        protected List<AmbulanceBookingDTO> doInBackground(String... strings) {
            Call<List<AmbulanceBookingDTO>> bookingDTOCall = restService.getAmbulanceBookingByUser(strings[0], RetrofitClient.accessToken);
            Response<List<AmbulanceBookingDTO>> bookingDTOResponse = null;
            try {
                bookingDTOResponse = bookingDTOCall.execute();
            } catch (Exception e) {
                Crashlytics.logException(e);
                // A network exception yields an empty list, so the screen shows an empty history
                // instead of an error.
                return new ArrayList<>();
            }
            return bookingDTOResponse.body();
        }

        @Override
        protected void onPostExecute(List<AmbulanceBookingDTO> result)
        {
            // Each run replaces both the list and the adapter instead of updating the existing
            // adapter.
            historyItems = result;
            adapter = new TripHistoryAdapter(historyItems,context);
            recyclerView.setAdapter(adapter);
        }
    }
}
