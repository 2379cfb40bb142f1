/*
 * Each broadcast takes the next stored story in turn and posts a notification that reopens it in
 * ChatActivity. Story ids come from the storyIDs set in ReadStoryID, and names come from
 * ReadStoryName keyed by id. The CURRENT_STORY index is saved back after each run, so successive
 * broadcasts cycle through the set.
 */
package in.lordaza.blushedd;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

public class ContinueNotificationReceiver extends BroadcastReceiver {

    SharedPreferences prefStoryID;
    SharedPreferences prefStoryName;
    @Override
    public void onReceive(Context context, Intent intent) {

        prefStoryID = context.getSharedPreferences("ReadStoryID", Context.MODE_PRIVATE);
        prefStoryName = context.getSharedPreferences("ReadStoryName",Context.MODE_PRIVATE);

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        Set<String> ids = prefStoryID.getStringSet("storyIDs",new HashSet<String>());
        // With no stored stories the broadcast is ignored and CURRENT_STORY stays unchanged.
        if(ids.size() == 0)
            return;
        // The set is copied into an array so the saved index can pick a position; the order is
        // whatever order the set iterates in.
        String[] storyIds = new String[ids.size()];
        int i =0;
        for (String id: ids){
            storyIds[i] = id;
            i++;
        }

        // Rotate through the stored stories, one per notification
        int k = prefStoryID.getInt("CURRENT_STORY",0);
        String id = storyIds[k];
        k++;
        // Wraps the index: with three ids and k at 2, the id at index 2 is used, k becomes 3 and
        // is reset to 0 for the next broadcast.
        if(k == ids.size())
            k =0;
        prefStoryID.edit().putInt("CURRENT_STORY",k).apply();

        String name =prefStoryName.getString(id,"NO STORY");
        String text = "Continue Reading:  " +name;
        Intent chatIntent = new Intent(context, ChatActivity.class);
        chatIntent.putExtra("fromNotification",true);
        chatIntent.putExtra("fromShareURI",true);
        chatIntent.putExtra("id", id);
        chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 100 is fixed, so every post shares one PendingIntent and
        // FLAG_UPDATE_CURRENT gives it the newest id, even for older notifications still shown.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "continueStory")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle("Continue Reading!")
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

         // A random id from 2000 to 6999 means a new post usually adds a notification instead of
         // replacing the last one.
         notificationManager.notify(new Random().nextInt(5000) + 2000, builder.build());


    }
}
