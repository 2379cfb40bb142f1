// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: subscribeToTopic records the topic in
// getSubscribedTopics() (stand-in only, for tests; clear() it to start from none).
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(final String topic) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                topics.add(topic);
                source.setResult(null);
            }
        });
        return source.getTask();
    }

    public Set<String> getSubscribedTopics() {
        return topics;
    }
}
