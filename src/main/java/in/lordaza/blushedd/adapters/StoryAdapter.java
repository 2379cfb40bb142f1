/*
 * Binds stories to rows showing title, description, an age-and-language line, a compact view
 * count, a lazily loaded thumbnail and a reading-progress bar from local history. storyIds and
 * stories are parallel lists indexed by adapter position, and removeItem and restoreItem change
 * both at the same index to keep them aligned. Thumbnails and stats text are cached by the hash of
 * the story id, so a rebind needs no new load. A tap opens ChatActivity with the story id and the
 * story as JSON, and records the position for getOpenedStoryPosition and the id in
 * myApplication.tempLastOpenedStory.
 */
package in.lordaza.blushedd.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.gson.Gson;

import in.lordaza.blushedd.ChatActivity;
import in.lordaza.blushedd.MyApplication;
import in.lordaza.blushedd.R;
import in.lordaza.blushedd.models.Story;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoryAdapter extends RecyclerView.Adapter<StoryAdapter.StoryVH> {

    public class StoryVH extends RecyclerView.ViewHolder {
        public LinearLayout view;
        CardView thumbnailRoot;
        ProgressBar progress;
        TextView titleTextview, descTextView, statsTextView, viewsText;
        ShimmerFrameLayout loader;
        ImageView thumbnail;
        public LinearLayout linear;

        StoryVH(View view) {
            super(view);
            this.view = view.findViewById(R.id.parent);
            this.thumbnailRoot = view.findViewById(R.id.thumbnail_root);
            this.progress = view.findViewById(R.id.progress);
            this.titleTextview = view.findViewById(R.id.title);
            this.descTextView = view.findViewById(R.id.desc);
            this.statsTextView = view.findViewById(R.id.stats);
            this.viewsText = view.findViewById(R.id.viewsText);
            this.loader = view.findViewById(R.id.loader);
            this.thumbnail = view.findViewById(R.id.thumbnail);
            this.linear = view.findViewById(R.id.linear);
        }
    }

    private Context context;
    /**
     * Parallel to stories: index i of both lists describes the same row.
     */
    private List<String> storyIds;
    private List<Story> stories;
    /**
     * Thumbnails and stats text are keyed by the story id's hashCode, so a cached entry follows its
     * story when rows move.
     */
    private Map<Integer, Drawable> indexBitmapMap;
    /**
     * Filled once per story by getStats, so the text keeps the age and language it had when first
     * built for as long as the adapter lives.
     */
    private Map<Integer, String> indexStatsTextMap;

    private static final long oneMinute = 60000;
    private static final long oneHour = 3600000;
    private static final long oneDay = 86400000;
    /**
     * oneMonth is 28 days (2,419,200,000 / 86,400,000) and oneYear is twelve such months, 336
     * days.
     */
    private static final long oneMonth = 2419200000L;
    private static final long oneYear = 29030400000L;

    private MyApplication myApplication;
    /**
     * Stays -1 until a row is tapped.
     */
    private int openedStoryPosition = -1;

    public StoryAdapter(Context context, List<String> storyIds, List<Story> stories){
        this.context = context;
        this.storyIds = storyIds;
        this.stories = stories;
        this.indexBitmapMap = new HashMap<>();
        this.indexStatsTextMap = new HashMap<>();

        myApplication = (MyApplication) context.getApplicationContext();
    }

    @Override
    public StoryVH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StoryVH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.story_item, parent, false));
    }

    /**
     * Scratch value written by getStats before it is cached and returned.
     */
    String stats;

    @Override
    public void onBindViewHolder(StoryVH holder, final int position) {
        final Story story = this.stories.get(position);

        holder.linear.setVisibility(View.VISIBLE);
        holder.titleTextview.setText(story.getSTORY_NAME());
        holder.descTextView.setText(story.getDESCRIPTION());

        // The same hash keys both caches and tags the thumbnail view, so callbacks and cache
        // lookups agree on which story is meant.
        final int hash = storyIds.get(position).hashCode();

        holder.statsTextView.setText(getStats(hash, story));
        holder.viewsText.setText(getViewsText(story.getVIEWS()));

        // Lets the Glide callback tell whether this holder still shows the story it started
        // loading for.
        holder.thumbnail.setTag(hash);

        // Cached thumbnail: shown at once, with the shimmer hidden and no Glide request.
        if(indexBitmapMap.containsKey(hash)){

            holder.thumbnail.setImageDrawable(indexBitmapMap.get(hash));
            holder.loader.setVisibility(View.GONE);
            holder.thumbnailRoot.setVisibility(View.VISIBLE);

        } else {
            // The shimmer runs until Glide delivers the image. The drawable is then cached, so a
            // rebind of this story shows it without loading again. A recycled holder hides the
            // image it showed before.
            holder.loader.setVisibility(View.VISIBLE);
            holder.thumbnailRoot.setVisibility(View.GONE);
            holder.loader.startShimmerAnimation();

            Glide.with(holder.thumbnail).load(story.getIMAGE_URL()).into(
                    new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, @Nullable  Transition<? super Drawable> transition) {
                            // A holder rebound to another story before the load ends only caches it.
                            if(holder.thumbnail.getTag().equals(hash)) {
                                holder.thumbnail.setImageDrawable(resource);
                                holder.loader.stopShimmerAnimation();
                                holder.loader.setVisibility(View.GONE);
                                holder.thumbnailRoot.setVisibility(View.VISIBLE);
                            }
                            indexBitmapMap.put(hash, resource);
                        }
                    }
            );

        }

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at tap time: rows shift without a rebind when a story is removed or restored.
                int position = holder.getAdapterPosition();
                if(position == RecyclerView.NO_POSITION) return;
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("id", storyIds.get(position));
                intent.putExtra("story", new Gson().toJson(story, Story.class));
                openedStoryPosition = position;
                myApplication.tempLastOpenedStory = storyIds.get(position);
                context.startActivity(intent);
            }
        });

        // play is the stored progress for this story, compared against MESSAGE_COUNT as the bar's
        // maximum; 0 hides the bar.
        int play = myApplication.localDB.getStoryHistory(storyIds.get(position));
        if(play != 0){
            holder.progress.setMax(story.getMESSAGE_COUNT());
            holder.progress.setProgress(play);
            holder.progress.setVisibility(View.VISIBLE);
        } else {
            holder.progress.setVisibility(View.GONE);
        }

    }

    /**
     * First call for a hash builds the text and caches it. When the saved language is "none", the
     * story's language is appended, e.g. "2 hour(s) ago | " followed by getLANGUAGE().
     */
    private String getStats(int hash, Story story) {
        if (indexStatsTextMap.containsKey(hash)) {

            return indexStatsTextMap.get(hash);

        } else {
            if (myApplication.shared.getLanguage().equals("none")) {
                stats = getDurationText(story.getUPLOAD_DATE())+" | "+story.getLANGUAGE();
            } else {
                stats = getDurationText(story.getUPLOAD_DATE());
            }
            indexStatsTextMap.put(hash, stats);

            return stats;
        }
    }

    /**
     * Picks the largest matching band: 12,345,678 gives "12M" by integer division; 2,340,000 gives
     * "2.3M"; 150,500 gives "150K"; 4,560 gives "4.6K"; below 1000 the plain number. String.format
     * uses the default locale, so the decimal separator follows the device.
     */
    public static String getViewsText(int views){

        String stringToReturn;

        if(views >= 10000000){
            int m = views / 1000000;
            stringToReturn = String.format("%dM", m);
        } else if(views >= 1000000){
            float m = views / (float) 1000000;
            stringToReturn = String.format("%.1fM", m);
        } else if(views >= 100000){
            int k = views / 1000;
            stringToReturn = String.format("%dK", k);
        } else if(views >= 1000){
            float k = views / (float) 1000;
            stringToReturn = String.format("%.1fK", k);
        } else if(views == 1){
            stringToReturn = "1";
        } else {
            stringToReturn = String.format("%d", views);
        }

        return stringToReturn;

    }

    /**
     * Uses the largest unit the age strictly exceeds, with floor division: 90 minutes (5,400,000
     * ms) gives "1 hour(s) ago". Exactly 60,000 ms, or a date in the future (negative difference),
     * gives "Just now".
     */
    public static String getDurationText(Date date){
        long time = date.getTime();
        long now = Calendar.getInstance().getTimeInMillis();
        long difference = now-time;
        String statement;

        if(difference > oneYear){
            long temp = difference/oneYear;
            statement = temp+" year(s) ago";
        } else if(difference > oneMonth){
            long temp = difference/oneMonth;
            statement = temp+" month(s) ago";
        } else if(difference > oneDay){
            long temp = difference/oneDay;
            statement = temp+" day(s) ago";
        } else if(difference > oneHour){
            long temp = difference/oneHour;
            statement = temp+" hour(s) ago";
        } else if(difference > oneMinute){
            long temp = difference/oneMinute;
            statement = temp+" minute(s) ago";
        } else {
            statement = "Just now";
        }

        return statement;
    }

    /**
     * Redraws every row, so the new count shows through getViewsText. The cached stats text is not
     * affected.
     */
    public void updateStoryViewCount(int position, int viewCount){
        stories.get(position).setVIEWS(viewCount);
        notifyDataSetChanged();
    }

    public int getOpenedStoryPosition(){
        return openedStoryPosition;
    }

    /**
     * Cache entries keyed by the story's hash remain, so restoreItem on the same story shows its
     * thumbnail without loading again.
     */
    public void removeItem(int position){
        stories.remove(position);
        storyIds.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * position must be within 0 to the current size, or the list insert throws.
     */
    public void restoreItem(Story story, String storyId, int position){
        stories.add(position, story);
        storyIds.add(position, storyId);
        notifyItemInserted(position);
    }

    @Override
    public int getItemCount() {
        return this.stories.size();
    }

}
