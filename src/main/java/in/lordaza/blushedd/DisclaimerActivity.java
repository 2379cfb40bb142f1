/*
 * Shows the disclaimer layout and reveals its text five seconds later through a delayed Handler
 * post.
 */
package in.lordaza.blushedd;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class DisclaimerActivity extends AppCompatActivity {

    private TextView disclaimerText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);
        disclaimerText = findViewById(R.id.disclaimerText);
        // A no-argument Handler binds to the looper of the thread that creates it, here the UI
        // thread, so the view change runs there.
        Handler handler =new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Any exception while showing the text is logged at debug level and not rethrown.
                try {
                    disclaimerText.setVisibility(View.VISIBLE);
                }catch (Exception e){
                    Log.d("ABC",e.getMessage());
                }
            }
        },5000);
    }
}
