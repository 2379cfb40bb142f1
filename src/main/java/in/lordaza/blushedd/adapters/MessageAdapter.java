/*
 * Binds a list of Message objects into chat balloons, picking the branch by content type ("IMAGE",
 * "HTML", or anything else as text) and the side and balloon drawable by message type. Images load
 * through Glide and then ask ChatActivity to scroll. HTML messages show a fixed label and open a
 * URL taken from their content when tapped. Text messages render their content as HTML in a
 * bundled font and show a sign when word meanings are attached. Listeners in the holder call back
 * into the context as a ChatActivity to pause autoplay, advance the chat, or open dialogs for
 * images and meanings.
 */
package in.lordaza.blushedd.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.thefinestartist.finestwebview.FinestWebView;

import in.lordaza.blushedd.ChatActivity;
import in.lordaza.blushedd.MeaningsDialog;
import in.lordaza.blushedd.MessageDialogActivity;
import in.lordaza.blushedd.R;
import in.lordaza.blushedd.models.Message;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageVH> {
    private Context context;
    private List<Message> messages;
    /**
     * Only affects received text messages, switching their text and sign tint from black to white.
     */
    private boolean isDarkMode = false;
    AlertDialog.Builder builder;
    /**
     * Shared by every row: each HTML tap overwrites it and reads it back at once when opening the
     * viewer.
     */
    String src;
    private WebView webView;


    /**
     * Compared against Message.getMESSAGE_TYPE(). In the image and HTML branches any value other
     * than 0 or 2 gets the middle style, while the text branch styles exactly these three values.
     */
    private static final int TYPE_REC=0;
    private static final int TYPE_MID=1;
    private static final int TYPE_SENT=2;


    public MessageAdapter(Context context, List<Message> messageList, boolean isDarkMode){
        this.context=context;
        this.messages=messageList;
        this.isDarkMode=isDarkMode;
    }

    @NonNull
    @Override
    public MessageVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MessageVH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.message_view,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull final MessageVH holder, final int position) {

        final Message message=messages.get(position);

        // Holders are reused, so the meaning sign and the top margin a previous text row may have
        // set are reset on every bind.
        holder.meaningSign.setVisibility(View.GONE);
        // New params take the current width and height with zero margins, undoing the 8-pixel top
        // margin added when meanings are shown.
        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(
                 holder.messageView.getLayoutParams().width
                ,holder.messageView.getLayoutParams().height);
        layoutParams.setMargins(0,0,0,0);
        holder.messageView.setLayoutParams(layoutParams);

        if(message.getCONTENT_TYPE().equals("IMAGE")){
            // Keeping this holder out of reuse means the Glide callback, which holds this holder
            // and position, never fills a holder that has since been bound to another row.
            holder.setIsRecyclable(false);
            holder.messageView.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.VISIBLE);

            if(message.getMESSAGE_TYPE()==TYPE_SENT){
                holder.imageLayout.setBackgroundResource(R.drawable.balloon_image_sent);
                holder.item.setGravity(Gravity.END);
            }
            else if (message.getMESSAGE_TYPE()==TYPE_REC) {
                holder.imageLayout.setBackgroundResource(R.drawable.balloon_image_received);
                holder.item.setGravity(Gravity.START);
            }
            else {
                holder.imageLayout.setBackgroundResource(R.drawable.balloon_image_mid);
                holder.item.setGravity(Gravity.CENTER_HORIZONTAL);
            }

            // The content string is the image source; DiskCacheStrategy.ALL caches both the
            // fetched data and the decoded result on disk, so later binds of the same image skip
            // the network.
            Glide.with(context).load(message.getCONTENT()).diskCacheStrategy(DiskCacheStrategy.ALL).into(new CustomTarget<Drawable>(){
                @Override
                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                    // The loader stays visible until the drawable arrives; if the load never
                    // succeeds, the loader is what the row keeps showing.
                    holder.loader.setVisibility(View.GONE);
                    holder.imageView.setImageDrawable(resource);
                    holder.imageView.setVisibility(View.VISIBLE);
                    // The scroll is passed the position captured at bind time; in any other
                    // context the image is shown without scrolling.
                    if(context instanceof ChatActivity){
                        ((ChatActivity)context).scrollToEnd(position);
                    }
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
        }
        else if(message.getCONTENT_TYPE().equals("HTML")){

            // Kept out of reuse so the fixed label and tap listener set here stay with this row.
            holder.setIsRecyclable(false);

            // The raw content is never displayed; it only supplies the URL opened on tap.
            holder.messageView.setText("Exciting offer for you");

            if(message.getMESSAGE_TYPE()==TYPE_SENT){
                holder.messageView.setBackgroundResource(R.drawable.balloon_html_sent);
                holder.item.setGravity(Gravity.END);
                holder.messageView.setTextColor(holder.messageView.getResources().getColor(R.color.white));
                holder.messageView.setTypeface(null,Typeface.BOLD);
            }
            else if(message.getMESSAGE_TYPE()==TYPE_REC){
                holder.messageView.setBackgroundResource(R.drawable.balloon_html_received);
                holder.item.setGravity(Gravity.START);
                holder.messageView.setTextColor(holder.messageView.getResources().getColor(R.color.white));
                holder.messageView.setTypeface(null,Typeface.BOLD);
            }
            else {
                holder.messageView.setBackgroundResource(R.drawable.balloon_html_mid);
                holder.item.setGravity(Gravity.CENTER_HORIZONTAL);
                holder.messageView.setTextColor(holder.messageView.getResources().getColor(R.color.white));
                holder.messageView.setTypeface(null,Typeface.BOLD_ITALIC);
            }

            // Replaces the holder's default text-tap listener, so tapping this balloon opens the
            // page instead of advancing the chat.
            holder.messageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    webView=new WebView(context);

                    try {
                        String content=message.getCONTENT();

                        // Captures the text between src=' and the next single quote; for "<div
                        // src='page'>" the group is "page". Double-quoted attributes do not match.
                        Pattern p = Pattern.compile("src='([^']+)'");

                        Matcher m = p.matcher(content);

                        // When nothing matches, find returns false and group(1) throws
                        // IllegalStateException, which the catch turns into a toast and an early
                        // return, so no viewer opens.
                        m.find();
                        src = m.group(1);

                    }catch (Exception e){
                        Toast.makeText(context, "Some error occurred", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Opens the extracted URL in a full-screen FinestWebView styled with the app's
                    // colours, the URL bar hidden, swipe-to-refresh on, and slide animations for
                    // entry and exit.
                    new FinestWebView.Builder(context)
                            .theme(R.style.FinestWebViewTheme)
                            .titleDefault("Blushedd")
                            .showUrl(false)
                            .statusBarColorRes(R.color.colorPrimaryDark)
                            .toolbarColorRes(R.color.colorPrimary)
                            .titleColorRes(R.color.finestWhite)
                            .urlColorRes(R.color.colorAccent)
                            .iconDefaultColorRes(R.color.finestWhite)
                            .progressBarColorRes(R.color.finestWhite)
                            .stringResCopiedToClipboard(R.string.copied_to_clipboard)
                            .stringResCopiedToClipboard(R.string.copied_to_clipboard)
                            .stringResCopiedToClipboard(R.string.copied_to_clipboard)
                            .showSwipeRefreshLayout(true)
                            .swipeRefreshColorRes(R.color.colorAccentDark)
                            .menuSelector(R.drawable.selector_light_theme)
                            .menuTextGravity(Gravity.CENTER)
                            .menuTextPaddingRightRes(R.dimen.defaultMenuTextPaddingLeft)
                            .dividerHeight(0)
                            .gradientDivider(false)
                            .setCustomAnimations(R.anim.slide_up, R.anim.hold, R.anim.hold, R.anim.slide_down)
                            .show(src);
                }
            });
        }
        else{
            // The font is loaded from assets on every bind of a text row.
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/comfortaa.ttf");

            String content=message.getCONTENT();

            if(!(message.getWORD_MEANINGS()==null || message.getWORD_MEANINGS().isEmpty()
                    || message.getWORD_MEANINGS().equals("")))
            {
                Log.i("DEBUGGER",message.getWORD_MEANINGS());
                // Meanings are stored as entries split by "`", each "word~meaning":
                // "sun~star`moon~satellite" gives ["sun~star", "moon~satellite"].
                String meanings[]=message.getWORD_MEANINGS().split("`");
                for (int i = 0; i < meanings.length; i++) {
                    // Splitting an empty entry still yields one empty element, so wordInfo[0]
                    // always exists.
                    String wordInfo[]=meanings[i].split("~");
                    // Matching works on the raw content split at spaces: "the sun rose" matches
                    // the entry word "sun", and a single-word message matches when the whole
                    // content equals it. On a match the sign and margin are applied and the word
                    // scan stops.
                    String[] contentWords=content.split(" ");
                    for(String c:contentWords){
                        if (c.equals(wordInfo[0]) || content.equals(wordInfo[0])) {
                            holder.meaningSign.setVisibility(View.VISIBLE);
                            RelativeLayout.LayoutParams meaningMarginparams=new RelativeLayout.LayoutParams(
                                    holder.messageView.getLayoutParams().width
                                    ,holder.messageView.getLayoutParams().height);
                            meaningMarginparams.setMargins(0,8,0,0);
                            holder.messageView.setLayoutParams(meaningMarginparams);
                            break;
                        }
                    }
                    // This runs whether or not the word matched, so any entry with text before "~"
                    // shows the sign and the 8-pixel top margin.
                    if(!wordInfo[0].equals("")){
                        holder.meaningSign.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams meaningMarginparams=new RelativeLayout.LayoutParams(
                                holder.messageView.getLayoutParams().width
                                ,holder.messageView.getLayoutParams().height);
                        meaningMarginparams.setMargins(0,8,0,0);
                        holder.messageView.setLayoutParams(meaningMarginparams);
                    }

                }
            }


            // The content is parsed as HTML, so tags become styling; the word matching above saw
            // the raw markup, tags included.
            holder.messageView.setText(Html.fromHtml(content));

            // Sent text sits at the end side with black text and a black sign, whatever the
            // dark-mode setting.
            if(message.getMESSAGE_TYPE()==TYPE_SENT){
                holder.messageView.setBackgroundResource(R.drawable.balloon_sent);
                holder.item.setGravity(Gravity.END);
                holder.messageView.setGravity(Gravity.START);
                holder.messageView.setTextColor(holder.messageView.getResources().getColor(R.color.black));
                holder.messageView.setTypeface(typeface);
                holder.meaningSign.setColorFilter(Color.parseColor("#000000"));
            }
            else if(message.getMESSAGE_TYPE()==TYPE_REC){
                holder.messageView.setBackgroundResource(R.drawable.balloon_received);
                holder.item.setGravity(Gravity.START);
                holder.messageView.setGravity(Gravity.START);
                if (isDarkMode) {
                    holder.messageView.setTextColor(holder.messageView.getResources().getColor(R.color.white));
                    holder.meaningSign.setColorFilter(Color.parseColor("#FFFFFF"));
                } else {
                    holder.messageView.setTextColor(holder.messageView.getResources().getColor(R.color.black));
                    holder.meaningSign.setColorFilter(Color.parseColor("#000000"));
                }
                holder.messageView.setTypeface(typeface);

            }
            else if(message.getMESSAGE_TYPE()==TYPE_MID){
                holder.messageView.setBackgroundResource(R.drawable.balloon_mid);
                holder.item.setGravity(Gravity.CENTER);
                holder.messageView.setGravity(Gravity.CENTER);
                holder.messageView.setTextColor(holder.messageView.getResources().getColor(R.color.white));
                holder.messageView.setTypeface(typeface);
            }


            // Long-pressing anywhere on the row is forwarded to the text's own long-click
            // listener, which pauses autoplay and opens the meanings; rows with empty text get no
            // such forwarding here.
            if(holder.messageView.getText().toString().length()!=0) {
                holder.item.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        holder.messageView.performLongClick();
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Listeners are attached once when the holder is created, and those that need the message look
     * up the current position at event time rather than at bind time.
     */
    class MessageVH extends RecyclerView.ViewHolder{
        TextView messageView;
        LinearLayout item;
        RelativeLayout imageLayout;
        ImageView imageView;
        LinearLayout loader;
        ImageView meaningSign;

        MessageVH(@NonNull View itemView) {
            super(itemView);
            item = (LinearLayout)itemView;
            // A tap on the row toggles autoplay while it is running and otherwise advances to the
            // next message; any exception, such as a context that is not a ChatActivity, is
            // silently dropped.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ChatActivity d = (ChatActivity) context;
                        if (d.isAutoplaying) {
                            d.toggleAutoplay();
                        } else {
                            d.nextMessage();
                        }
                    } catch (Exception ignored) {

                    }
                }
            });
            messageView = (TextView) itemView.findViewById(R.id.message);
            imageLayout=itemView.findViewById(R.id.image_layout);
            loader=itemView.findViewById(R.id.loader);
            meaningSign=itemView.findViewById(R.id.meaning_sign);
            imageView=(ImageView) itemView.findViewById(R.id.image);

            // The text and image balloons repeat the row's tap handling so taps on them also
            // advance the chat, but these print failures instead of ignoring them.
            messageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ChatActivity d = (ChatActivity) context;
                        if (d.isAutoplaying) {
                            d.toggleAutoplay();
                        } else {
                            d.nextMessage();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            imageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ChatActivity d = (ChatActivity) context;
                        if (d.isAutoplaying) {
                            d.toggleAutoplay();
                        } else {
                            d.nextMessage();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Long-pressing an image toggles autoplay only if it is running, vibrates for 50 ms,
            // and opens MessageDialogActivity with the image source and the type "image".
            // Returning true consumes the press.
            imageLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ChatActivity d = (ChatActivity) context;
                    if (d.isAutoplaying) {
                        d.toggleAutoplay();
                    }

                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    // VibrationEffect exists only from API 26; older versions use the
                    // duration-only vibrate call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(50);
                    }

                    int position = getAdapterPosition();
                    Message message = messages.get(position);

                    Intent i=new Intent(context,MessageDialogActivity.class);
                    i.putExtra("imageUrl",message.getCONTENT());
                    i.putExtra("type","image");
                    context.startActivity(i);

                    return true;
                }
            });


            // Long-pressing text pauses autoplay and vibrates the same way, then opens a
            // MeaningsDialog with the raw meanings string under the tag "WORD_MEANINGS". Without
            // meanings the press only vibrates.
            messageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ChatActivity d = (ChatActivity) context;
                    if (d.isAutoplaying) {
                        d.toggleAutoplay();
                    }

                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(50);
                    }

                    int position = getAdapterPosition();
                    Message message = messages.get(position);

                    if(!(message.getWORD_MEANINGS()==null || message.getWORD_MEANINGS().isEmpty()
                            || message.getWORD_MEANINGS().equals("")))
                    {
                        MeaningsDialog meaningsDialog= MeaningsDialog.newInstance(message.getWORD_MEANINGS());
                        meaningsDialog.show(((ChatActivity)context).getSupportFragmentManager(),"WORD_MEANINGS");
                    }

                    return true;
                }
            });

        }
    }
}
