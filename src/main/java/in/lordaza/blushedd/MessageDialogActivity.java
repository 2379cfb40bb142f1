/*
 * Shows one image, named by the "imageUrl" intent extra, full screen in a zoomable PhotoView under
 * a toolbar whose back arrow matches the light or dark theme. Glide fetches the image while a
 * progress bar is visible, and the bar is hidden only when the drawable arrives.
 */
package in.lordaza.blushedd;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.chrisbanes.photoview.PhotoView;

public class MessageDialogActivity extends AppCompatActivity {

    boolean isDarkMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The dark theme has to be set before super.onCreate and setContentView, since views take
        // their styling from the theme in force when they are inflated.
        if(((MyApplication)getApplicationContext()).shared.getDarkMode()){
            isDarkMode = true;
            setTheme(R.style.DarkTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_dialog);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        if(isDarkMode){
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }else {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        }
        setTitle("View Image");

        final ProgressBar progressBar = (ProgressBar)findViewById(R.id.loader);
        final PhotoView photoView = (PhotoView) findViewById(R.id.alert_image);

        String imageUrl = getIntent().getStringExtra("imageUrl");
        // Glide.with(this) ties the request to this activity's lifecycle; only onResourceReady
        // hides the loader and fills the PhotoView.
        Glide.with(this).load(imageUrl).into(new CustomTarget<Drawable>() {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                progressBar.setVisibility(View.GONE);
                photoView.setImageDrawable(resource);

            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        finish();
        return true;
    }

}
