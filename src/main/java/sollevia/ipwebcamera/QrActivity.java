/*
 * Shows one of two images depending on the intent extras. A streamaddress extra is encoded into a
 * 1000 by 1000 QR code bitmap and displayed. An upnpsolve extra instead shows a help picture under
 * an error title. With neither extra, the activity closes at once.
 */
package sollevia.ipwebcamera;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

public class QrActivity extends AppCompatActivity {

    ImageView qrImageView, closeButton;
    TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        qrImageView = findViewById(R.id.qrimage);
        closeButton = findViewById(R.id.closeit);
        titleView = findViewById(R.id.title);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The streamaddress extra wins when both extras are present.
        if (getIntent().getExtras() != null && getIntent().hasExtra("streamaddress")) {
            String linkaddress = getIntent().getExtras().getString("streamaddress");

            MultiFormatWriter writer = new MultiFormatWriter();
            try {
                // Any encoding failure, such as for a null or empty address, closes the activity
                // instead of leaving the image blank.
                BitMatrix bitMatrix = writer.encode(linkaddress, BarcodeFormat.QR_CODE, 1000, 1000);
                BarcodeEncoder imageConverter = new BarcodeEncoder();
                Bitmap mbitmap = imageConverter.createBitmap(bitMatrix);
                qrImageView.setImageBitmap(mbitmap);
            } catch (Exception e) {
                finish();
            }
        } else if (getIntent().getExtras() != null && getIntent().hasExtra("upnpsolve")) {
            titleView.setText(getString(R.string.upnperror));
            // FIT_CENTER scales the help picture to fit the view while keeping its proportions.
            qrImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            qrImageView.setImageResource(R.drawable.upnpsolve);
        } else {
            finish();
        }
    }
}
