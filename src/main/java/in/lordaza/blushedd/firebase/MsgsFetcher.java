/*
 * Fetches one page of a story's messages from STORY/{storyId}/MESSAGES, in ascending MESSAGE_ID
 * order. The page holds only ids above lastMsgId and at most msgCount of them. Callers page
 * forward by passing the last MESSAGE_ID they received: lastMsgId 20 with msgCount 10 yields the
 * next up to ten messages whose ids exceed 20. Unlike the other fetchers, an empty page is
 * reported through onSuccess with an empty list.
 */
package in.lordaza.blushedd.firebase;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import in.lordaza.blushedd.MyApplication;
import in.lordaza.blushedd.models.Message;

import java.util.ArrayList;
import java.util.List;

public class MsgsFetcher {

    private MyApplication myApplication;
    private OnCompletedListener listener;

    public MsgsFetcher(MyApplication myApplication){
        this.myApplication = myApplication;
    }

    public MsgsFetcher fetchMessages(String storyId, int lastMsgId, int msgCount){

        // A new list per call, so one instance can fetch successive pages without mixing results.
        final List<Message> messages = new ArrayList<>();

        // The order and the greater-than filter are on the same field, so the limit cuts the page
        // right after lastMsgId.
        myApplication.database.collection("STORY").document(storyId).collection("MESSAGES")
                .orderBy("MESSAGE_ID", Query.Direction.ASCENDING).whereGreaterThan("MESSAGE_ID", lastMsgId).limit(msgCount)
                .get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot queryDocumentSnapshots) {

                for(DocumentSnapshot document : queryDocumentSnapshots){
                    if(document.exists()) {
                        Message message = document.toObject(Message.class);
                        messages.add(message);
                    }
                }

                listener.onSuccess(messages);

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                // Passes the exception's toString text, not the exception itself.
                listener.onFailure(e.toString());
            }
        });

        return MsgsFetcher.this;
    }

    public void addOnCompletedListener(OnCompletedListener listener){
        this.listener = listener;
    }

    public interface OnCompletedListener {
        void onSuccess(List<Message> msgs);
        void onFailure(String msg);
    }
}
