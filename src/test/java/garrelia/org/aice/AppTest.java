/*
 * Base of the activity tests. Each test class starts both servers once. Before each test, Firebase
 * is reset to a signed-out user with no Users data and app version 1 with no hard update, and
 * AsyncTask work runs on the calling thread. Helpers start activities and drain the looper, read
 * the next started intent and the latest toast, and cut an activity off from the backend.
 * customer() builds a signed-in user stored at the backend, in AppCore and in Firebase, and
 * token() and bookings() then query the backend as that user.
 */
package garrelia.org.aice;

import static org.robolectric.Shadows.shadowOf;

import garrelia.org.aice.client.RetrofitClient;
import garrelia.org.aice.client.ServiceContract;
import garrelia.org.aice.core.AppCore;
import garrelia.org.aice.dto.AmbulanceBookingDTO;
import garrelia.org.aice.dto.AuthenticationDTO;
import garrelia.org.aice.dto.HospitalDTO;
import garrelia.org.aice.dto.InsuranceDTO;
import garrelia.org.aice.dto.UserDetailsDTO;
import garrelia.org.aice.enums.BloodGroup;
import garrelia.org.aice.enums.Gender;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import standin.BackendServer;
import standin.PlacesWebServer;

/**
 * The app under Robolectric with the stand-in servers running. AsyncTasks run in place and their
 * results, like Firebase's callbacks, wait on the main looper until idle().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final AppCore settings = new AppCore(app);
    /**
     * The tests' own backend client, used to seed and read backend state without going through an
     * activity.
     */
    protected final ServiceContract backend = RetrofitClient.createService(ServiceContract.class, "id", "secret");

    @BeforeClass
    public static void startServers() {
        BackendServer.start();
        PlacesWebServer.start();
    }

    @Before
    public void resetApp() {
        // With work run in place, doInBackground finishes inside the click; only the posted
        // results wait for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FirebaseAuth.getInstance().signOut();
        // Clears customer records so one test's sign-up cannot route the next. Version 1 with
        // hardUpdate false means a launch sees no newer version unless a test raises it, as
        // LauncherActivityTest does with 2.
        FirebaseDatabase.getInstance().getReference("Users").setValue(null);
        FirebaseDatabase.getInstance().getReference("AppVersion/aice/latestVersion").setValue(1);
        FirebaseDatabase.getInstance().getReference("AppVersion/aice/hardUpdate").setValue(false);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T start(Class<T> activity) {
        return start(activity, new Intent(RuntimeEnvironment.getApplication(), activity));
    }

    protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup() takes the activity through create, start, resume and visible. idle() then
        // delivers what those steps posted.
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        idle();
        return started;
    }

    /** The activity it started, checked to be of the given class. */
    protected static Intent started(Activity activity, Class<? extends Activity> expected) {
        // getNextStartedActivity consumes the intent, so successive calls check successive starts.
        // A null intent or a wrong class fails with the actual intent in the message.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, was " + intent);
        }
        return intent;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Points the activity's backend calls at a port where nothing listens, as with no network. */
    protected static void offline(Activity activity) {
        // Swaps the private field "restService" by reflection, so the activity must declare a
        // ServiceContract field of that name. Nothing accepts connections on port 1, so every call
        // fails as a network error.
        ReflectionHelpers.setField(activity, "restService", new Retrofit.Builder().baseUrl("http://localhost:1/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(ServiceContract.class));
    }

    /** Signs a new user in with Firebase and answers the email. */
    protected static String signIn() {
        // The random UUID keeps each email unique, so backend records from different tests never
        // collide.
        String email = "user-" + UUID.randomUUID() + "@example.com";
        FirebaseAuth.getInstance().signIn(email);
        return email;
    }

    protected static String newMobile() {
        // nextInt with bound 999999999 yields 0 to 999999998, so the number runs from 9000000000
        // to 9999999998: always ten digits, starting with 9.
        return String.valueOf(9000000000L + new Random().nextInt(999999999));
    }

    /** The OTP of the last SMS the backend sent. */
    protected static String lastOtp() {
        List<String> outbox = BackendServer.OUTBOX;
        String sms = outbox.get(outbox.size() - 1);
        // Relies on each SMS ending in a four-digit code. An empty outbox makes get(-1) throw.
        return sms.substring(sms.length() - 4);
    }

    /** A backend access token of the signed-in user, got as the app logs in. */
    protected String token() throws IOException {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Logs in afresh on every call. The Firebase uid serves as the password, the same
        // credential customer() stores in the user's AuthenticationDTO.
        return backend.basicLogin(auth.getCurrentUser().getEmail(), auth.getUid(), "password").execute().body()
                .get("access_token").getAsString();
    }

    /** The bookings the backend holds for the signed-in user. */
    protected List<AmbulanceBookingDTO> bookings() throws IOException {
        // Each call logs in again through token(), so the list always reflects the backend's
        // current state.
        return backend.getAmbulanceBookingByUser(FirebaseAuth.getInstance().getCurrentUser().getEmail(), token())
                .execute().body();
    }

    /**
     * A signed-in customer whose sign-up is complete: stored at the backend, in AppCore and in
     * Firebase.
     */
    protected UserDetailsDTO customer() throws IOException {
        String email = signIn();
        UserDetailsDTO user = new UserDetailsDTO();
        user.setName("Asha");
        user.setMobile(newMobile());
        user.setAge(30L);
        user.setBloodGroup(BloodGroup.O_POSITIVE);
        user.setGender(Gender.FEMALE);
        HospitalDTO hospital = new HospitalDTO();
        hospital.setName("Victoria Hospital");
        user.setPreferedHospital(hospital);
        user.setInsurance(new InsuranceDTO());
        AuthenticationDTO authentication = new AuthenticationDTO();
        authentication.setUsername(email);
        authentication.setPassword(FirebaseAuth.getInstance().getUid());
        user.setAuthentication(authentication);
        // The backend's returned copy is kept because it carries the id that later assertions
        // compare against.
        UserDetailsDTO saved = backend.saveUserDetails(user, false).execute().body();
        settings.saveUserDetails(saved);
        // With COMPLETE stored, LauncherActivity routes a sign-in straight to the dashboard.
        settings.setUserStatus("COMPLETE");
        // The dashboard requires this record under Users/Customers/<uid>; without it the user is
        // signed out, as userWithoutCustomerRecordIsSignedOut shows.
        FirebaseDatabase.getInstance().getReference("Users/Customers").child(FirebaseAuth.getInstance().getUid())
                .child("email").setValue(email);
        return saved;
    }
}
