/*
 * Asks the user for a rating in an AlertDialog unless the "isRatingDone" flag in the "others"
 * preferences is set or the dialog was already shown in this process. Choosing a smiley reveals a
 * positive panel leading to the store page or a negative panel leading to a feedback form whose
 * text is stored in the Firestore FEEDBACKS collection. Rating, sending feedback or choosing never
 * all set the flag, so the dialog stays away for good, while next time only closes it. showDialog
 * must run first, since it stores the context and dialog that every other method uses.
 */
package in.lordaza.blushedd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

public class RateDialog {

    private Context context;
    private MyApplication myApplication;
    private AlertDialog dialog;
    private Button nextTimeBtn, neverBtn, rateUsBtn, feedbackBtn;
    private ImageButton goodSmileyBtn, badSmileyBtn;
    private LinearLayout positiveReplyView, negativeReplyView;

    /**
     * Holds no state until showDialog supplies the context.
     */
    public RateDialog(){

    }

    public void showDialog(Context context){
        this.context = context;
        SharedPreferences sharedPreferences = context.getSharedPreferences("others",Context.MODE_PRIVATE);
        if(sharedPreferences.getBoolean("isRatingDone",false)){
            return;
        }
        myApplication = (MyApplication)context.getApplicationContext();
        if(myApplication.isRatingDialogShown){
            return;
        }
        // The session flag is set before the dialog is built, so a second call in the same process
        // returns early even if this dialog is dismissed at once.
        myApplication.isRatingDialogShown = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Html.fromHtml("<font color='#000000'>Have a minute?</font>"));
        builder.setView(R.layout.rate_dialog);
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_round_background));
        dialog.show();

        // Views are looked up only after show(), because the dialog's layout is not inflated into
        // it before then and findViewById would find nothing.
        positiveReplyView = (LinearLayout) dialog.findViewById(R.id.positive);
        negativeReplyView = (LinearLayout) dialog.findViewById(R.id.negative);

        nextTimeBtn = (Button) dialog.findViewById(R.id.next_time);
        nextTimeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextTimeSelected();
            }
        });

        neverBtn = (Button) dialog.findViewById(R.id.never);
        neverBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Never stores the flag, so no later call shows the dialog again; next time stores
                // nothing, and a new process asks again.
                dialog.dismiss();
                SharedPreferences sf = RateDialog.this.context.getSharedPreferences("others",Context.MODE_PRIVATE);
                sf.edit().putBoolean("isRatingDone",true).apply();
            }
        });

        rateUsBtn = (Button) dialog.findViewById(R.id.rate_us);
        rateUsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateUs();
            }
        });

        feedbackBtn = (Button) dialog.findViewById(R.id.feedback);
        feedbackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });

        goodSmileyBtn = (ImageButton) dialog.findViewById(R.id.good);
        badSmileyBtn = (ImageButton) dialog.findViewById(R.id.bad);
        configureSmileyBtns();

    }

    /**
     * Each smiley hides the next time and never buttons, tints itself green or red and the other
     * one gray with a multiply filter, and shows its own reply panel while hiding the other, so
     * tapping the other smiley later switches panels.
     */
    private void configureSmileyBtns(){
        goodSmileyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextTimeBtn.setVisibility(View.GONE);
                neverBtn.setVisibility(View.GONE);
                negativeReplyView.setVisibility(View.GONE);

                badSmileyBtn.setColorFilter(ContextCompat.getColor(context, R.color.gray), android.graphics.PorterDuff.Mode.MULTIPLY);
                goodSmileyBtn.setColorFilter(ContextCompat.getColor(context,R.color.green),android.graphics.PorterDuff.Mode.MULTIPLY);
                positiveReplyView.setVisibility(View.VISIBLE);
            }
        });

        badSmileyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextTimeBtn.setVisibility(View.GONE);
                neverBtn.setVisibility(View.GONE);
                positiveReplyView.setVisibility(View.GONE);

                goodSmileyBtn.setColorFilter(ContextCompat.getColor(context, R.color.gray), android.graphics.PorterDuff.Mode.MULTIPLY);
                badSmileyBtn.setColorFilter(ContextCompat.getColor(context,R.color.red),android.graphics.PorterDuff.Mode.MULTIPLY);
                negativeReplyView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void sendFeedback() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(Html.fromHtml("<font color='#000000'>Send Feedback</font>"));
        builder.setView(R.layout.feedback_dialog);
        final AlertDialog sdialog = builder.create();
        sdialog.getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_round_background));
        sdialog.show();
        // The same TextView carries both the offline and the empty-text message.
        final TextView offlineTv = (TextView) sdialog.findViewById(R.id.msg);
        final EditText feedbackEt = (EditText) sdialog.findViewById(R.id.feedback);
        Button button = (Button) sdialog.findViewById(R.id.send);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order, offline first and then an empty trimmed text; either one
                // keeps the form open and shows a message.
                if(!myApplication.isConnected()){
                    offlineTv.setText("You are offline!");
                    offlineTv.setVisibility(View.VISIBLE);
                    return;
                }
                String content = feedbackEt.getText().toString().trim();
                if(content.length() == 0){
                    offlineTv.setText("Please write something!");
                    offlineTv.setVisibility(View.VISIBLE);
                    return;
                }
                Map<String,Object> map = new HashMap<>();
                map.put("STATUS","OPEN");
                map.put("DEVICE","ANDROID");
                map.put("VERSION","2.4");
                map.put("CONTENT",content);
                // The write is not awaited, so the success toast appears as soon as the request is
                // made, not when the server confirms it.
                uploadFeedback(map);
                sdialog.dismiss();
                Toast.makeText(context, "Feedback submitted!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void uploadFeedback(final Map<String,Object> map){
        // document() with no path creates a new document with a generated ID, so each feedback is
        // stored separately.
        myApplication.database.collection("FEEDBACKS").document().set(map);
        context.getSharedPreferences("others",Context.MODE_PRIVATE).edit().putBoolean("isRatingDone",true).apply();
        dialog.dismiss();
    }

    /**
     * The flag is saved and the dialog closed before the store page opens, so the prompt does not
     * come back when the user returns.
     */
    private void rateUs(){
        context.getSharedPreferences("others",Context.MODE_PRIVATE).edit().putBoolean("isRatingDone",true).apply();
        dialog.dismiss();
        Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen out of the back stack once the user leaves it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK );
        context.startActivity(goToMarket);
    }

    private void onNextTimeSelected(){
        dialog.dismiss();
    }

}
