/*
 * Runs the AwesomeSplash launch screen and forwards to MainActivity, but configures the splash
 * only when the application reports a connection. Offline, it shows a retry dialog that cannot be
 * dismissed; each Retry tap checks again and, once connected, calls animationsFinished itself.
 * animationsFinished carries a notification's message id into MainActivity and clears the task
 * behind it.
 */
package in.lordaza.blushedd;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.daimajia.androidanimations.library.Techniques;
import com.viksaa.sssplash.lib.activity.AwesomeSplash;
import com.viksaa.sssplash.lib.model.ConfigSplash;

import java.security.AccessController;

public class splashActivity extends AwesomeSplash {
    MyApplication myApplication;
    private Dialog dialog;
    @Override
    public void initSplash(ConfigSplash config) {

        dialog=new Dialog(this);
        // The application object is cast to MyApplication, which supplies the connectivity check
        // used here and on retry.
        myApplication=(MyApplication)getApplicationContext();

        if(!myApplication.isConnected()) {

            if (AccessController.getContext() != null) {
                showDialog();
            }
        }else {

            //customize the awesome splash here
            config.setBackgroundColor(R.color.splashBG); //any color you want form colors.xml
            // Durations passed to the config are in milliseconds.
            config.setAnimCircularRevealDuration(100); //int ms

        /* Background circular reveal x and y position.
         */
            config.setRevealFlagX(4);
            config.setRevealFlagY(2);

            config.setLogoSplash(R.mipmap.ic_new_icon_round); //or any other drawable
            config.setAnimLogoSplashDuration(800); //int ms
            config.setAnimLogoSplashTechnique(Techniques.Bounce); //choose one form Techniques

        /* Customize Title
         */
            config.setTitleSplash(getApplicationContext().getString(R.string.app_name));
            config.setTitleTextColor(R.color.white);
            config.setTitleTextSize(30f); //float value
            config.setAnimTitleDuration(800);
            config.setAnimTitleTechnique(Techniques.FlipInX);
        }
    }

    public void showDialog(){
        dialog.setContentView(R.layout.retry_dialog);

        Button retry=(Button)dialog.findViewById(R.id.retry);

        // Back presses and outside taps cannot close the dialog, so a successful retry is the only
        // way forward.
        dialog.setCancelable(false);

        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                check();
            }
        });

        dialog.show();

    }

    public void check(){
        // A retry while still offline does nothing and leaves the dialog up for another try.
        if(myApplication.isConnected() && AccessController.getContext()!=null) {
            animationsFinished();
        }
    }

    @Override
    public void animationsFinished() {
        // Offline, the splash's default animations end here too; only a successful retry goes on.
        if(dialog.isShowing() && !myApplication.isConnected()) return;

        Intent srcIntent=getIntent();
        //transfer to the main activity
        Intent i = new Intent(splashActivity.this, MainActivity.class);

        // Only a launch marked fromNotification passes the message id on; the id is null if the
        // extra is missing.
        if(srcIntent.getBooleanExtra("fromNotification",false)){
            String message_id=srcIntent.getStringExtra("id");
            i.putExtra("fromNotification",true);
            i.putExtra("id",message_id);
        }

        // Starting MainActivity in a cleared task removes the splash from the back stack, so Back
        // does not return to it.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        // Dismissing is harmless when the dialog never appeared.
        dialog.dismiss();
    }
}
