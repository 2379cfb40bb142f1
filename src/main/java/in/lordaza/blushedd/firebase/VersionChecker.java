/*
 * Reads the minimum supported app version from the ANDROID document in the PROJECT_DATA collection
 * and tells the listener whether the built-in version "2.4" meets it. A missing document or a
 * failed read counts as supported. check runs asynchronously, so the listener must be set before
 * the read finishes. getVersion gives the stored value once a read has found the document.
 */
package in.lordaza.blushedd.firebase;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;

import in.lordaza.blushedd.MyApplication;

public class VersionChecker {//to check whether the current apk version is supported or not



    private MyApplication myApplication;
    private onStatusLoadedListener listener;
    private String supportedVersion;

    public VersionChecker check(MyApplication myApplication) {

        this.myApplication = myApplication;
        myApplication.database.collection("PROJECT_DATA")
                .document("ANDROID")
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot database) {

                        if (database.exists()) {
                            supportedVersion = database.getString("LAST_SUPPORTED_VERSION");

                            // Supported when LAST_SUPPORTED_VERSION is not above "2.4". For
                            // example, "2.3" passes and "2.5" fails.
                            if (checkVersion(supportedVersion, "2.4")) {
                                listener.onVersionSupported();
                            } else
                                listener.onVersionNotSupported();
                        } else
                            listener.onVersionSupported();//IF DOCUMENT DOES NOT EXISTS, ALL VERSION APK WILL BE ACCEPTED
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // A failed read also lets the app continue as supported.
                listener.onVersionSupported();
            }
        });
        return this;
    }

    private boolean checkVersion(String supportedVersion, String current_version) {
        // Each string is parsed as one decimal number rather than part by part, so "2.10" reads as
        // 2.1 and "2.4" as 2.4.
        return Double.parseDouble(supportedVersion) <= Double.parseDouble(current_version);
    }

    /**
     * Null until a successful read has found the document. After that it holds the raw
     * LAST_SUPPORTED_VERSION string.
     */
    public String getVersion() {
        return supportedVersion;
    }


    public void addOnStatusLoadedListener(onStatusLoadedListener listener) {
        this.listener = listener;
    }

    public interface onStatusLoadedListener {

        public void onVersionSupported();

        public void onVersionNotSupported();


    }


}
