/*
 * Shows the troubleshooting layout with no logic beyond a close button; tapping it finishes the
 * activity and returns to the screen beneath it in the back stack.
 */
package sollevia.ipwebcamera;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class TroubleShootActivity extends AppCompatActivity {

    ImageView closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trouble_shoot);

        closeButton = findViewById(R.id.closeit);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
