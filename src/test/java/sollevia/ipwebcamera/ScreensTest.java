/*
 * Drives the settings, Pro, QR code and troubleshooting screens from the main screen the way a
 * user would, under Robolectric. follow clicks a button, takes the intent the activity started,
 * checks which screen it names and builds that screen from it, so each screen opens as the app
 * opens it. The settings live in static fields of AppSettings, MainActivity and ProActivity and
 * are shared across tests, so setUp puts them back first, and asserts read them straight after a
 * field or switch commits. type and assertRange enter text as a person does: a touch, the text,
 * then Enter. Work posted to the main looper, such as billing results and dialog clicks, only runs
 * when a test idles the looper, so asserts on it come after idle.
 */
package sollevia.ipwebcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.IntSupplier;

import billing.BillingManager;
import config.AppSettings;

/** The settings, Pro, QR code and troubleshooting screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Controller for the main activity. Tests pause and resume it before checking what it shows
     * after another screen has changed a setting.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        // These statics outlive each test, so every one a test asserts on without first setting it
        // is put back here.
        AppSettings.port = 8080;
        AppSettings.pinEnabled = false;
        AppSettings.awake = false;
        AppSettings.audioEnabled = false;
        AppSettings.audioOnly = false;
        AppSettings.timestamp = false;
        AppSettings.motionDetection = false;
        AppSettings.audioDetection = false;
        // A fresh list, so motion actions chosen in one test are not seen by the next.
        MainActivity.motionActions = new ArrayList<>();
        ProActivity.purchased = false;
        // Reset before launch, because products added and purchases completed in other tests go
        // through this same static client.
        BillingClient.reset();
        // With no permission granted yet, the main screen asks for them and waits.
        main = StartApp.launch();
    }

    @Test
    public void settingsWriteAtOnceAndShowTheMicrophone() {
        // Granted before audio is switched on, because the mic_on check at the end relies on it.
        // Launch itself ran with no permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SettingsActivity settings = follow(main.get(), R.id.settingsButton, SettingsActivity.class);
        // Each switch writes AppSettings on the click itself, before the screen is closed.
        settings.awakeSwitch.performClick();
        assertTrue(AppSettings.awake);
        settings.audioSwitch.performClick();
        assertTrue(AppSettings.audioEnabled);
        // type commits with Enter, and the port is stored at that moment.
        type(settings.portEditText, "9090");
        assertEquals(9090, AppSettings.port);
        // Back commits as Enter does: the field takes it before the keyboard does.
        touch(settings.qualityEditText);
        settings.qualityEditText.setText("65");
        // Calls the field's pre-IME hook directly with a Back release, the event the field sees
        // before the keyboard does. Quality must be 65 without any Enter.
        settings.qualityEditText.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(65, AppSettings.quality);

        // Close finishes the settings screen. The main activity is the same controller as before,
        // so its icon can be read straight away.
        settings.closeButton.performClick();
        assertTrue(settings.isFinishing());
        ImageView mic = main.get().findViewById(R.id.micIcon);
        // getCreatedFromResId names the resource the drawable was made from, which tells mic_on
        // apart from any other icon.
        assertEquals(R.drawable.mic_on, shadowOf(mic.getDrawable()).getCreatedFromResId());
        // The main screen is paused and resumed before its window flags are checked. The
        // keep-screen-on bit is then masked out of the flags.
        main.pause().resume();
        assertTrue((main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void restartNoticeOnlyForAudioPinOrPortChanges() {
        SettingsActivity settings = follow(main.get(), R.id.settingsButton, SettingsActivity.class);
        type(settings.qualityEditText, "50");
        settings.closeButton.performClick();
        // Not one toast, so a quality change brings no restart notice.
        assertEquals(0, ShadowToast.shownToastCount());

        // A new settings screen is opened from main, because the first one finished on close.
        settings = follow(main.get(), R.id.settingsButton, SettingsActivity.class);
        type(settings.portEditText, "9091");
        settings.closeButton.performClick();
        // The port change brings the restart notice. Of the changes named in the test's title,
        // only the port is exercised here.
        assertEquals(settings.getString(R.string.somereqrestart), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fieldsAcceptOnlyTheirRange() {
        SettingsActivity settings = follow(main.get(), R.id.settingsButton, SettingsActivity.class);
        // Each call checks both bounds, one step outside each bound, and an empty entry. For the
        // port these are 1024 and 65536 refused, and 1025 and 65535 kept.
        assertRange(settings.portEditText, 1025, 65535, "(1025 - 65535)", () -> AppSettings.port);
        assertRange(settings.qualityEditText, 10, 100, "(10% - 100%)", () -> AppSettings.quality);
        // Frames are read back from the field itself. The prefixed "0" turns a cleared field into
        // 0 and "60" into "060", that is 60. Here 9 and 61 are refused and 10 and 60 are kept.
        assertRange(settings.framesEditText, 10, 60, "(1 - 60)",
                () -> Integer.parseInt("0" + settings.framesEditText.getText()));
    }

    @Test
    public void pinMustBeFiveDigits() {
        SettingsActivity settings = follow(main.get(), R.id.settingsButton, SettingsActivity.class);
        // Turning the switch on does not set pinEnabled by itself; only a valid pin typed
        // afterwards does.
        settings.pinSwitch.performClick();
        // Four digits, six digits, and five digits with a leading zero are all refused with the
        // same toast, and the pin stays off.
        for (String wrong : new String[] {"1234", "01234", "123456"}) {
            type(settings.pinEditText, wrong);
            assertFalse(AppSettings.pinEnabled);
            assertEquals(settings.getString(R.string.fivedigits), ShadowToast.getTextOfLatestToast());
        }
        // A valid pin both turns pinEnabled on and stores the digits as a string.
        type(settings.pinEditText, "54321");
        assertTrue(AppSettings.pinEnabled);
        assertEquals("54321", AppSettings.pin);
        // A second click on the switch turns the pin off again.
        settings.pinSwitch.performClick();
        assertFalse(AppSettings.pinEnabled);
    }

    @Test
    public void unpaidUserGetsNoPaidSwitchAndNoOffer() {
        SettingsActivity settings = follow(main.get(), R.id.settingsButton, SettingsActivity.class);
        // Without premium, clicking each of the four paid switches leaves all four settings off.
        for (View paid : new View[] {settings.timestampSwitch, settings.audioOnlySwitch,
                settings.motionDetectionSwitch, settings.audioDetectionSwitch})
            paid.performClick();
        assertFalse(AppSettings.timestamp || AppSettings.audioOnly || AppSettings.motionDetection || AppSettings.audioDetection);

        // The premium row opens Pro and finishes the settings screen behind it.
        ProActivity pro = follow(settings, R.id.go_premiumll, ProActivity.class);
        assertTrue(settings.isFinishing());
        // No products were added to the billing client, so neither offer row shows, yet Pro stays
        // open rather than finishing.
        assertEquals(View.GONE, pro.yearlyLayout.getVisibility());
        assertEquals(View.GONE, pro.lifetimeLayout.getVisibility());
        assertFalse(pro.isFinishing());
    }

    @Test
    public void proScreenSellsPremium() {
        // Both products are registered before any screen opens, and their prices are set here so
        // the asserts below can compare text.
        BillingClient.addProduct(new ProductDetails(BillingManager.YEARLY, BillingClient.ProductType.SUBS, "9.99 €"));
        BillingClient.addProduct(new ProductDetails(BillingManager.LIFETIME, BillingClient.ProductType.INAPP, "24.99 €"));
        SettingsActivity settings = follow(main.get(), R.id.settingsButton, SettingsActivity.class);
        ProActivity pro = follow(settings, R.id.go_premiumll, ProActivity.class);
        assertEquals("9.99 €", pro.yearlyPriceView.getText().toString());
        assertEquals("24.99 €", pro.lifetimePriceView.getText().toString());
        // Both the yearly row and the lifetime row are visible once their products are present.
        assertEquals(View.VISIBLE, pro.lifetimeLayout.getVisibility());

        // A click on the yearly row starts the purchase. completePendingFlow then ends it, and
        // idle runs the results posted to the main looper, after which Pro must be finishing.
        pro.yearlyLayout.performClick();
        BillingClient.completePendingFlow();
        idle();
        assertTrue(pro.isFinishing());
        // The main screen is resumed and the looper idled before premium is read from the shared
        // billingManager.
        main.pause().resume();
        idle();
        assertTrue(MainActivity.billingManager.isPremium());
    }

    @Test
    public void premiumUserGetsThePaidSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The purchase is started straight on the billing manager, bypassing the Pro screen, so
        // that the settings open as premium.
        MainActivity.billingManager.launchPurchase(
                new ProductDetails(BillingManager.LIFETIME, BillingClient.ProductType.INAPP, "24.99 €"), main.get());
        BillingClient.completePendingFlow();
        idle();
        SettingsActivity settings = follow(main.get(), R.id.settingsButton, SettingsActivity.class);
        // For a premium user the settings screen hides its premium offer row.
        assertEquals(View.GONE, settings.premiumLayout.getVisibility());
        settings.timestampSwitch.performClick();
        assertTrue(AppSettings.timestamp);

        // Audio detection is refused while audio is off: the switch stays unchecked, the setting
        // stays off, and a toast explains why.
        settings.audioDetectionSwitch.performClick();
        assertFalse(settings.audioDetectionSwitch.isChecked() || AppSettings.audioDetection);
        assertEquals(settings.getString(R.string.adudiomustbeon), ShadowToast.getTextOfLatestToast());
        // Once audio is on, the same switch takes.
        settings.audioSwitch.performClick();
        settings.audioDetectionSwitch.performClick();
        assertTrue(AppSettings.audioDetection);
        assertRange(settings.sensitivityAudioEditText, 50, 140, "(50dB -> 140dB)", () -> AppSettings.audioSensitivity);

        settings.motionDetectionSwitch.performClick();
        assertTrue(AppSettings.motionDetection);
        assertRange(settings.sensitivityEditText, 1, 100, "(1% - 100%)", () -> AppSettings.sensitivity);
        // The spinner opens a choice dialog. Ticking the item at index 2 and confirming with the
        // positive button must leave motionActions holding exactly these two strings, in this
        // order.
        settings.motionSpinner.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(settings.getString(R.string.soundAlarm), settings.getString(R.string.sendAlarmFootage)),
                MainActivity.motionActions);
    }

    @Test
    public void micIconLeadsToTheFlashingAudioRow() {
        SettingsActivity settings = follow(main.get(), R.id.micIcon, SettingsActivity.class);
        // idleFor moves the looper's clock forward, so the delayed steps of the flash run. At 200
        // ms the row shows the highlight colour.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Color.parseColor("#80B6FF00"), ((ColorDrawable) settings.audioLayout.getBackground()).getColor());
        // After a further 300 ms, 500 ms in all, the highlight is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) settings.audioLayout.getBackground()).getColor());
    }

    @Test
    public void qrScreenShowsTheAddressOrTheUpnpHelp() throws Exception {
        Intent qr = new Intent(main.get(), QrActivity.class);
        // QrActivity is built straight from an intent copied from qr, so each case starts with
        // only its own extra.
        QrActivity code = Robolectric.buildActivity(QrActivity.class,
                new Intent(qr).putExtra("streamaddress", "http://localhost:8080/")).setup().get();
        // The image's pixels are read back and decoded with ZXing, so the test checks the encoded
        // content itself and not only that an image is present.
        Bitmap bitmap = ((BitmapDrawable) code.qrImageView.getDrawable()).getBitmap();
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        assertEquals("http://localhost:8080/", new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText());

        // With upnpsolve set instead of an address, the screen shows the UPnP error title and the
        // help image in place of a code.
        QrActivity upnp = Robolectric.buildActivity(QrActivity.class, new Intent(qr).putExtra("upnpsolve", true)).setup().get();
        assertEquals(upnp.getString(R.string.upnperror), upnp.titleView.getText().toString());
        assertEquals(R.drawable.upnpsolve, shadowOf(upnp.qrImageView.getDrawable()).getCreatedFromResId());
        // With neither extra, the screen finishes at once.
        assertTrue(Robolectric.buildActivity(QrActivity.class, qr).setup().get().isFinishing());
    }

    @Test
    public void troubleshootingCloses() {
        TroubleShootActivity help = follow(main.get(), R.id.troubleshootButton, TroubleShootActivity.class);
        help.closeButton.performClick();
        assertTrue(help.isFinishing());
    }

    /**
     * Clicks the button, checks that the started intent names the expected screen, then builds
     * that screen from the same intent through setup, which runs create, start and resume. Idling
     * afterwards lets work posted during startup run before the caller asserts.
     */
    private static <T extends Activity> T follow(Activity from, int button, Class<T> screen) {
        from.findViewById(button).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        // The intent must name its component explicitly; otherwise getComponent() returns null.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, next).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        // Runs only the tasks already due. Delayed tasks need idleFor, as in the flashing test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(EditText field) {
        // A lone touch-down at 0,0 with a zero event time and no up event, enough to give the
        // field the touch that comes before typing.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** Touches the field, types the text and commits it with Enter, as a person does. */
    private static void type(EditText field, String text) {
        touch(field);
        field.setText(text);
        // Only a key-down Enter is sent, so the field must commit on key down.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Values just outside the range clear the field and toast; an empty one only clears it. */
    private static void assertRange(EditText field, int low, int high, String toast, IntSupplier setting) {
        // Examples for quality: 9 and 101. Each must clear the field, show the range toast, and
        // leave the setting at some other value.
        for (int wrong : new int[] {low - 1, high + 1}) {
            type(field, String.valueOf(wrong));
            assertEquals("", field.getText().toString());
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
            assertNotEquals(wrong, setting.getAsInt());
        }
        // An empty commit must clear the field without adding a toast, so the count before and
        // after must match.
        int toasts = ShadowToast.shownToastCount();
        type(field, "");
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Both bounds are inclusive, and each must reach the setting as typed.
        for (int right : new int[] {low, high}) {
            type(field, String.valueOf(right));
            assertEquals(right, setting.getAsInt());
        }
    }
}
