package sollevia.ipwebcamera;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.c_2;

import s6.a_2;
import s6.k_2;

/**
 * Shows a QR code for the extra "streamaddress", or a UPnP help image for the extra "upnpsolve",
 * and closes itself when neither extra is present.
 */
public class QrActivity extends c_2 {

    ImageView qrImageView, closeButton;
    TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr);
        qrImageView = (ImageView) findViewById(R.id.qrimage);
        closeButton = (ImageView) findViewById(R.id.closeit);
        titleView = (TextView) findViewById(R.id.title);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (getIntent().getExtras() != null && getIntent().hasExtra("streamaddress")) {
            String linkaddress = getIntent().getExtras().getString("streamaddress");

            k_2 writer = new k_2();
            try {
                // Encodes the address into a 1000 by 1000 matrix; any encoding failure closes the
                // screen instead of showing an empty image.
                a7.b_2 bitMatrix = writer.b(linkaddress, a_2.QR_CODE, 1000, 1000);
                y7.b_2 imageConverter = new y7.b_2();
                Bitmap mbitmap = imageConverter.a(bitMatrix);
                qrImageView.setImageBitmap(mbitmap);
            } catch (Exception e) {
                finish();
            }
        } else if (getIntent().getExtras() != null && getIntent().hasExtra("upnpsolve")) {
            titleView.setText(getString(R.string.upnperror));
            qrImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            qrImageView.setImageResource(R.drawable.upnpsolve);
        } else {
            finish();
        }
    }
}
