/*
 * Turns incoming Firebase Cloud Messaging data messages into notifications. Each message first
 * goes through VersionChecker, and the payload's type is read and routed only in
 * onVersionSupported. NEW_STORY builds a custom-layout notification around a downloaded image.
 * STORY builds a big-picture notification from a Firestore story document. CUSTOM_NOTIF builds a
 * text notification whose tap target depends on the payload. Image loading and the Firestore read
 * are asynchronous, so those notifications are posted from their callbacks.
 */
package in.lordaza.blushedd;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;

import in.lordaza.blushedd.firebase.VersionChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Random;

import jp.wasabeef.picasso.transformations.CropSquareTransformation;
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

public class FCMService extends FirebaseMessagingService {
    /**
     * These are the values of the payload's type key that onMessageReceived switches on; any other
     * value posts no notification.
     */
    public static final String TYPE_NEW_STORY = "NEW_STORY";
    public static final String TYPE_STORY = "STORY";
    public static final String TYPE_CUSTOM = "CUSTOM_NOTIF";

    @Override
    public void onMessageReceived(@NonNull final RemoteMessage message) {
        VersionChecker versionChecker = new VersionChecker();
        MyApplication  application = (MyApplication) getApplicationContext();
        versionChecker.check(application).addOnStatusLoadedListener(new VersionChecker.onStatusLoadedListener() {
            @Override
            public void onVersionSupported() {

                String type = message.getData().get("type");

                Log.i("DEBUG",type);
                switch (type) {
                    case TYPE_NEW_STORY:
                        sendNotification(message.getData());
                        break;
                    case TYPE_STORY:

                        // Either value may be null; a null storyID makes the callee return at
                        // once.
                        downloadStoryAndShowNotification(message.getData().get("storyID"),message.getData().get("imageUrl"));
                        break;
                    case TYPE_CUSTOM:

                        showCustomNotification(message.getData());
                        break;
                }
            }

            // Messages received while the version is unsupported are dropped here without a
            // notification.
            @Override
            public void onVersionNotSupported() {

            }
        });

    }

    /**
     * Posts only when imageUrl is present and non-empty; otherwise nothing happens. All building
     * happens in onResourceReady, so a failed Glide load, which CustomTarget ignores by default,
     * also posts nothing. The story id is read from the key storyId here, while the other paths
     * use storyID.
     */
    private void sendNotification(final Map<String,String> data) {
        try {
            if(data.get("imageUrl") !=null && !data.get("imageUrl").equals("")) {
                Glide.with(this).asBitmap().load(data.get("imageUrl")).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull final Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        final String name = data.get("name");
                        String text = String.format("%s. Tap to read now.", name);
                        final Intent intent = new Intent(FCMService.this, ChatActivity.class);
                        intent.putExtra("fromNotification", true);
                        intent.putExtra("id", data.get("storyId"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // Request code 0 is also used by showCustomNotification. When both intents
                        // target ChatActivity they resolve to one PendingIntent, and it carries
                        // the extras of whichever was built last.
                        final PendingIntent pendingIntent = PendingIntent.getActivity(FCMService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        RemoteViews smallViews = new RemoteViews(getPackageName(), R.layout.notification_small);
                        RemoteViews largeViews = new RemoteViews(getPackageName(), R.layout.notification_large);
                        smallViews.setImageViewBitmap(R.id.small_notif_icon,BitmapFactory.decodeResource(getResources(),R.drawable.ic_rich_notif));
                        smallViews.setTextViewText(R.id.small_notif_name, "New Story arrived!");
                        smallViews.setTextViewText(R.id.small_notif_more, text);
                        // A random id from 2000 to 6999 usually keeps posts from replacing each
                        // other. It is held in a variable because the Picasso step reposts under
                        // this same id.
                        final int id = new Random().nextInt(5000) + 2000;
                        largeViews.setImageViewBitmap(R.id.large_notif_image, resource);
                        largeViews.setTextViewText(R.id.large_notif_name, data.get("name"));
                        largeViews.setTextViewText(R.id.large_notif_text, data.get("description"));

                        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "newStory")
                                .setColor(getResources().getColor(R.color.colorPrimaryDark))
                                .setContentIntent(pendingIntent)
                                .setSmallIcon(R.drawable.ic_notif)
                                .setAutoCancel(true)
                                .setCustomContentView(smallViews)
                                .setCustomBigContentView(largeViews)
                                .setPriority(NotificationCompat.PRIORITY_MAX);
                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // The first post shows the collapsed layout without its small image. The
                        // following call then uses a temporary JPEG of the same bitmap, crops it
                        // square, and rounds its corners with radius 200 and margin 10 before
                        // setting it.
                        manager.notify(id, builder.build());
                        // Reload the image rounded into the small view and repost the same notification
                        Picasso.with(getApplicationContext())
                                .load(getImageUri(resource))
                                .transform(new CropSquareTransformation())
                                .transform(new RoundedCornersTransformation(200,10))
                                .into(smallViews, R.id.small_notif_image, id, builder.build());


                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Returns a File, not a Uri: the bitmap written as a JPEG at quality 100 into a new temp file
     * with prefix NOTIFICATION and suffix IMAGE. On failure the trace is printed, and the result
     * is null if the file could not be created, or the file as far as it was written.
     */
    public File getImageUri(Bitmap bitmap) {
        File file = null;
        try {

            file = File.createTempFile("NOTIFICATION", "IMAGE");
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }


    /**
     * Returns at once on a null storyID. Otherwise the image loads first, and STORY/{storyID} is
     * read only after it arrives. A failed load, a failed read or a missing document posts
     * nothing, since only success callbacks are handled.
     */
    private void downloadStoryAndShowNotification(final String storyID, String imageUrl) {
        if(storyID == null) return;
        final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
            Glide.with(FCMService.this).asBitmap().load(imageUrl).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull final Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    firestore.collection("STORY").document(storyID).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                        @Override
                        public void onSuccess(DocumentSnapshot documentSnapshot) {
                            if(documentSnapshot.exists()){
                                // A missing STORY_NAME gives null, which String.format renders as
                                // "null. Tap to read now."
                                String name = documentSnapshot.getString("STORY_NAME");
                                String text = String.format("%s. Tap to read now.",name);
                                // Unlike the other paths, a tap here opens splashActivity and
                                // passes the id along.
                                Intent intent = new Intent(FCMService.this,splashActivity.class);
                                intent.putExtra("fromNotification",true);
                                intent.putExtra("id",storyID);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                // One request code per story, so an older story notification keeps its own id.
                                PendingIntent pendingIntent = PendingIntent.getActivity(FCMService.this,storyID.hashCode(),intent,PendingIntent.FLAG_UPDATE_CURRENT);
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(FCMService.this,"Story")
                                        .setSmallIcon(R.drawable.ic_notif)
                                        .setContentTitle("Read this exciting story!!")
                                        .setContentText(text)
                                        .setContentIntent(pendingIntent)
                                        .setLargeIcon(resource)
                                        .setAutoCancel(true)
                                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(resource).bigLargeIcon(null));

                                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                notificationManager.notify(new Random().nextInt(5000)+2000,builder.build());

                            }
                        }
                    });

                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });

    }

    /**
     * Picks the tap target from the payload. A present storyID opens ChatActivity with that id;
     * failing that, a present category opens StoryActivity with it; otherwise MainActivity opens.
     * Landing and fromNotification go along in every case. For example, {storyID: "a", category:
     * "b"} opens ChatActivity, because storyID is tested first.
     */
    private void showCustomNotification(@NonNull final Map<String, String> data) {

        String title = data.get("title");
        String details = data.get("detail");
        String landing =data.get("landing");
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("landing",landing);
        intent.putExtra("fromNotification", true);
        String storyID = data.get("storyID");
        String category = data.get("category");
        Log.i("DEBUG","LANDING: "+landing);
        Log.i("DEBUG","CATEGORY: "+category);
        Log.i("DEBUG","STORYID: "+storyID);
        if (storyID != null){
            Log.i("DEBUG","INSIDE CHAT");
            intent = new Intent(this, ChatActivity.class);
            intent.putExtra("id",storyID);
            intent.putExtra("landing",landing);
            intent.putExtra("fromNotification",true);

        }
       else  if(category != null){
            intent = new Intent(this, StoryActivity.class);
            intent.putExtra("landing",landing);
            intent.putExtra("fromNotification", true);
            Log.i("DEBUG","Going to Category");
            intent.putExtra("category",category);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        String channel = "Story";
        // The channel is newStory only for a priority of exactly "High"; "high", another value or
        // none keeps Story. Calling equals on the literal keeps a missing priority from throwing.
        if("High".equals(data.get("priority"))){
            channel="newStory";
        }
        // Request code 0 is shared with sendNotification, so the two can resolve to one
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(title)
                .setContentText(details)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(details))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // A random id from 2000 to 6999, as in the other paths, so custom notifications usually
        // stack instead of replacing each other.
        notificationManager.notify(new Random().nextInt(5000) + 2000, builder.build());


    }

}
