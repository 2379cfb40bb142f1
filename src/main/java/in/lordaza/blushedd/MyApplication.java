/*
 * Holds app-wide state that activities reach by casting the application context: the Firestore
 * handle with offline persistence, the preference manager, a local database helper, the current
 * User and some session flags. At start-up the fields are built first, then the user is read from
 * the private file user.json, which saveUserData writes as Gson JSON, and a premium check is
 * started.
 */
package in.lordaza.blushedd;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.gson.Gson;

import in.lordaza.blushedd.firebase.PremiumUserChecker;
import in.lordaza.blushedd.models.User;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class MyApplication extends MultiDexApplication {

    public FirebaseFirestore database;
    public User user = new User();
    public sharedPrefManager shared;
    public String tempLastOpenedStory;
    public Map<String, Integer> tempStoryViewCountMap;
    public LocalDBHelper localDB;
    public String areAdsEnabled = "NOT_CHECKED";
    public int chatActivityLeaveCount = -1;
    /**
     * Read and set by RateDialog so the rating dialog opens at most once per process.
     */
    public boolean isRatingDialogShown = false;
    public boolean isPremiumUser = false;
    private ConnectivityManager connectivityManager;
    /**
     * Copy of the dark-mode preference taken once in assignVariables; this class does not refresh
     * it when the preference later changes.
     */
    public static boolean DARK_MODE;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // Runs before the user is read and the premium check starts, so database, shared and the
        // other fields already exist when they are used.
        assignVariables();
        // The user file is read now and again after 500 ms on the main thread; the second read
        // replaces user with whatever the file holds at that moment.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchUserData();
            }
        }, 500);
        fetchUserData();
        new PremiumUserChecker(this).checkIfPremium();
    }

    private void assignVariables() {
        database = FirebaseFirestore.getInstance();
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .build();
        database.setFirestoreSettings(settings);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        shared = new sharedPrefManager(this);
        DARK_MODE = shared.getDarkMode();

        tempStoryViewCountMap = new HashMap<>();
        localDB = new LocalDBHelper(this);
    }

    /**
     * Overwrites user.json with the whole User as JSON; write errors are only printed, so the
     * caller is not told that the save failed.
     */
    public void saveUserData(){
        String json = new Gson().toJson(user);
        try (FileOutputStream fileOutputStream = openFileOutput("user.json", Context.MODE_PRIVATE)) {
            fileOutputStream.write(json.getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void fetchUserData(){
        try (FileInputStream inputStream = openFileInput("user.json");
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder stringBuilder = new StringBuilder();
            String s = "";
            while ( (s = bufferedReader.readLine()) != null){
                stringBuilder.append(s);
            }
            String json = stringBuilder.toString();
            // Lines are joined without separators, which keeps the JSON intact because line breaks
            // are only whitespace in it.
            user = new Gson().fromJson(json, User.class);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            user.setPREFERRED_LANGUAGE("SAFE_PARCELABLE_NULL_STRING");
        } catch (IOException e) {
            e.printStackTrace();
            user.setPREFERRED_LANGUAGE("SAFE_PARCELABLE_NULL_STRING");
        }

    }

    /**
     * The device counts as online only when the Wi-Fi or mobile network is connected; any other
     * transport, such as Ethernet, reports offline here.
     */
    public boolean isConnected(){
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // A device without a mobile radio (or Wi-Fi) has no network info for that type.
        return (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected());
    }


}
