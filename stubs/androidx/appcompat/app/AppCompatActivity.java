package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for AndroidX AppCompat's activity (not served here): the platform's Activity, whose
 * theme comes from the manifest.
 */
public class AppCompatActivity extends Activity {
}
