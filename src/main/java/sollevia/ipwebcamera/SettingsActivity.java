/*
 * Settings screen that loads the static fields of AppSettings into switches, text fields and two
 * multi-selection spinners, then writes the user's edits back to those same fields. Switch
 * listeners route through the set* helpers, which update both the switch and the field; the audio
 * and save-photo helpers also request runtime permissions and clear the field when the permission
 * is not held. Each numeric field commits only when Enter or Back arrives after a touch has
 * started editing it, and only if the parsed value falls in that field's range. On close and on
 * every pause, applyChanges compares restart-sensitive values with a snapshot. Premium status from
 * MainActivity.billingManager gates several switches and decides whether the upgrade banner shows.
 */
package sollevia.ipwebcamera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.guna.libmultispinner.MultiSelectionSpinner;

import java.util.Arrays;
import java.util.List;

import config.AppSettings;

public class SettingsActivity extends AppCompatActivity {

    RelativeLayout premiumLayout;
    ImageView closeButton;
    Switch awakeSwitch, audioSwitch, saveSwitch, timestampSwitch, rotateSwitch, flipCameraSwitch, pinSwitch,
            audioOnlySwitch, motionDetectionSwitch, audioDetectionSwitch;
    ExtendedEditText portEditText, qualityEditText, framesEditText, pinEditText, sensitivityEditText, sensitivityAudioEditText;
    /**
     * Per-field editing flags. The touch listener of a text field sets its flag and that field's
     * key listener clears it, so Enter or Back is only handled after the user has touched the
     * field; otherwise the key passes on unhandled.
     */
    boolean portEditing, qualityEditing, framesEditing, pinEditing, audioSensitivityEdit, sensitivityEditing;
    TextView audioText, portText, pinTitleText, clarificationsText, pinText, audioOnlyText;

    LinearLayout audioLayout, audioOnlyLayout, motionDetectionLayout, audioDetectionLayout;
    MultiSelectionSpinner audioAlertSpinner, motionSpinner;

    Intent intent;

    /**
     * Snapshot of the values that need a restart. It is taken in onCreate and refreshed by
     * applyChanges, and applyChanges compares against it to decide whether to show the restart
     * notice.
     */
    int initialPort;
    String initialPin;
    boolean initialPinEnabled, initialAudioEnabled;

    /**
     * Spinner labels built from string resources. The spinner listeners store the selected strings
     * themselves, not their positions, so MainActivity's action lists hold these labels.
     */
    String[] audioAlertOptions, motionOptions;

    /**
     * Looks up every view and fills it from AppSettings. It must run after setContentView, and it
     * runs before onCreate attaches the listeners, so the set* calls at its end change switches
     * without firing any listener. Those calls can still prompt for permissions as soon as the
     * screen opens.
     */
    void initViews() {
        premiumLayout = findViewById(R.id.go_premiumll);
        // Hidden by default and shown only for non-premium users, so the banner state follows
        // billingManager each time the screen is created.
        premiumLayout.setVisibility(View.GONE);

        if (!MainActivity.billingManager.isPremium())
        {
            premiumLayout.setVisibility(View.VISIBLE);
            premiumLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SettingsActivity.this, ProActivity.class);
                    startActivity(intent);
                    // Finishing here pauses this activity, so onPause still runs applyChanges
                    // before the upgrade screen takes over.
                    finish();
                }
            });
        }

        audioAlertOptions = new String[] {
                getString(R.string.sendAlarmNoFootage),
                getString(R.string.soundAlarm),
                getString(R.string.flashAlarm)
        };

        motionOptions = new String[] {
                getString(R.string.soundAlarm),
                getString(R.string.flashAlarm),
                getString(R.string.sendAlarmFootage)
        };

        audioLayout = findViewById(R.id.audioLL);
        audioOnlyLayout = findViewById(R.id.audioonlyLL);
        motionDetectionLayout = findViewById(R.id.motionDetectionLL2);
        audioDetectionLayout = findViewById(R.id.audioDetectionLL2);

        audioAlertSpinner = findViewById(R.id.aduioAlertSpinner);
        motionSpinner = findViewById(R.id.motionSpinner);

        audioAlertSpinner.setItems(audioAlertOptions);
        motionSpinner.setItems(motionOptions);


        audioText = findViewById(R.id.audioText);
        portText = findViewById(R.id.portText);
        pinTitleText = findViewById(R.id.pinTitleTxt);
        clarificationsText = findViewById(R.id.clarifications);
        pinText = findViewById(R.id.pinText);
        audioOnlyText = findViewById(R.id.audioonlyLLText);

        // Html.fromHtml parses the whole existing label, so any '<' or '&' in these string
        // resources is read as markup. The appended span adds a colored asterisk that marks these
        // settings.
        audioText.setText(Html.fromHtml(audioText.getText().toString() + "<span style=\"color:#f1c40f\">*</span>"));
        portText.setText(Html.fromHtml(portText.getText().toString() + "<span style=\"color:#f1c40f\">*</span>"));
        pinTitleText.setText(Html.fromHtml(pinTitleText.getText().toString() + "<span style=\"color:#f1c40f\">*</span>"));
        pinText.setText(Html.fromHtml(pinText.getText().toString() + "<span style=\"color:#f1c40f\">*</span>"));
        audioOnlyText.setText(Html.fromHtml(audioOnlyText.getText().toString() + "<span style=\"color:#f1c40f\">*</span>"));

        // The asterisk goes at the front here, so this text works as the key for the starred
        // settings above.
        clarificationsText.setText(Html.fromHtml("<span style=\"color:#f1c40f\">*</span>" + clarificationsText.getText().toString()));

        closeButton = findViewById(R.id.closeit);
        awakeSwitch = findViewById(R.id.awakeSwitch);
        audioSwitch = findViewById(R.id.audioSwitch);
        saveSwitch = findViewById(R.id.saveSwitch);
        timestampSwitch = findViewById(R.id.timestampLLSwitch);
        rotateSwitch = findViewById(R.id.rotateimgSwitch);
        flipCameraSwitch = findViewById(R.id.flipCameraSwitch);
        pinSwitch = findViewById(R.id.switchPin);
        audioOnlySwitch = findViewById(R.id.audioonlyLLSwitch);
        motionDetectionSwitch = findViewById(R.id.motiondetectionLLSwitch);
        audioDetectionSwitch = findViewById(R.id.audiodetectionLLSwitch);

        LinearLayout saveLayout = findViewById(R.id.saveLL);

        // On API 33 and later only the row is hidden; setSavePhotos below still runs with the
        // stored value.
        if (Build.VERSION.SDK_INT >= 33)
            saveLayout.setVisibility(View.GONE);

        portEditText = findViewById(R.id.portET);
        // Port, quality and both sensitivities are prefilled as text. The frames field is left
        // empty, and the PIN field shows only a hint, which setPinEnabled sets.
        portEditText.setText(String.valueOf(AppSettings.port));
        qualityEditText = findViewById(R.id.qualityET);
        qualityEditText.setText(String.valueOf(AppSettings.quality));
        framesEditText = findViewById(R.id.framesET);
        pinEditText = findViewById(R.id.pinET);
        sensitivityEditText = findViewById(R.id.sensitivityET);
        sensitivityEditText.setText(String.valueOf(AppSettings.sensitivity));
        sensitivityAudioEditText = findViewById(R.id.sensitivityAudioET);
        sensitivityAudioEditText.setText(String.valueOf(AppSettings.audioSensitivity));

        // Each helper sets its switch and writes the value back to AppSettings. The audio-only,
        // audio and save-photo helpers may clear their field at this point if the permission is
        // missing.
        setPinEnabled(AppSettings.pinEnabled);
        setAwake(AppSettings.awake);
        setAudioEnabled(AppSettings.audioEnabled);
        setSavePhotos(AppSettings.savePhotos);
        setTimestamp(AppSettings.timestamp);
        setAudioOnly(AppSettings.audioOnly);
        setMotionDetection(AppSettings.motionDetection);
        setAudioDetection(AppSettings.audioDetection);
    }

    /**
     * Runs both from the close button and from onPause(). Closing reaches it twice, because
     * finish() also pauses the activity, so everything it does must be safe to repeat: the values
     * it has seen become the new starting values, and the restart notice shows once.
     */
    void applyChanges()
    {
        // Shows the restart notice when audio, PIN state, PIN or port differ from the values
        // captured in onCreate() or by the last run. These settings are only reported as needing a
        // restart, not applied live.
        if (initialAudioEnabled != AppSettings.audioEnabled ||
            initialPinEnabled != AppSettings.pinEnabled ||
                !initialPin.equals(AppSettings.pin) ||
                    initialPort != AppSettings.port)
        Toast.makeText(this,  getString(R.string.somereqrestart), Toast.LENGTH_LONG).show();

        // The mic icon reflects audioEnabled as it stands before the audio-only override below.
        MainActivity.setMicIcon(AppSettings.audioEnabled);

        // Only the field is forced here; audioSwitch is not updated. Because the snapshot is taken
        // after this line, the next run compares against the forced value and does not report it
        // again.
        if (AppSettings.audioOnly)
            AppSettings.audioEnabled = true;

        initialAudioEnabled = AppSettings.audioEnabled;
        initialPinEnabled = AppSettings.pinEnabled;
        initialPin = AppSettings.pin;
        initialPort = AppSettings.port;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        // The snapshot is taken before initViews because the helpers there can rewrite fields. For
        // example, stored audioEnabled true with RECORD_AUDIO missing gives a snapshot of true,
        // setAudioEnabled then clears the field to false, and closing shows the restart notice.
        initialAudioEnabled = AppSettings.audioEnabled;
        initialPort = AppSettings.port;
        initialPinEnabled = AppSettings.pinEnabled;
        initialPin = AppSettings.pin;

        initViews();

        intent = getIntent();

        // A caller can pass "select" to flash one row twice: highlight at 200 ms, clear at 500 ms,
        // highlight at 800 ms and clear at 1000 ms. Any other value flashes nothing.
        if (getIntent().getExtras() != null && getIntent().hasExtra("select")) {

            if (intent.getStringExtra("select").equals("audio")) {
                // Handler() binds to the looper of the current thread, which is the main thread in
                // onCreate. None of these posts is removed, so they run even if the activity
                // finishes first.
                new Handler().postDelayed(this::highlightAudioLayout, 200);
                new Handler().postDelayed(this::clearAudioLayout, 500);
                new Handler().postDelayed(this::highlightAudioLayoutAgain, 800);
                new Handler().postDelayed(this::clearAudioLayoutAgain, 1000);
            }

            if (intent.getStringExtra("select").equals("audioOnly")) {
                new Handler().postDelayed(this::highlightAudioOnlyLayout, 200);
                new Handler().postDelayed(this::clearAudioOnlyLayout, 500);
                new Handler().postDelayed(this::highlightAudioOnlyLayoutAgain, 800);
                new Handler().postDelayed(this::clearAudioOnlyLayoutAgain, 1000);
            }
        }

        // Only the string callback is used. An empty selection is ignored, so the previous motion
        // actions stay in place. A non-empty one replaces MainActivity.motionActions and is echoed
        // in a toast.
        motionSpinner.setListener(new MultiSelectionSpinner.OnMultipleItemsSelectedListener() {
            @Override
            public void selectedIndices(List<Integer> indices) {

            }

            @Override
            public void selectedStrings(List<String> strings) {
                if (strings.size() > 0)
                {
                    MainActivity.motionActions.clear();
                    MainActivity.motionActions = strings;
                    Toast.makeText(getApplicationContext(), strings.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same pattern as the motion spinner, but it feeds MainActivity.soundActions.
        audioAlertSpinner.setListener(new MultiSelectionSpinner.OnMultipleItemsSelectedListener() {
            @Override
            public void selectedIndices(List<Integer> indices) {

            }

            @Override
            public void selectedStrings(List<String> strings) {
                if (strings.size() > 0) {
                    MainActivity.soundActions.clear();
                    MainActivity.soundActions = strings;
                    Toast.makeText(getApplicationContext(), strings.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() then pauses the activity, so applyChanges runs a second time from
                // onPause; its snapshot refresh keeps that second run quiet.
                applyChanges();
                finish();
            }
        });

        // CompoundButton notifies only on an actual state change. So when a helper calls
        // setChecked with the state the listener just received, it does not re-enter the listener.
        awakeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setAwake(isChecked);
            }
        });

        audioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setAudioEnabled(isChecked);
            }
        });

        audioOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only premium toggles reach setAudioOnly. For other users, AppSettings.audioOnly
                // keeps the value it had when the screen loaded.
                if (MainActivity.billingManager.isPremium())
                setAudioOnly(isChecked);
            }
        });

        saveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setSavePhotos(isChecked);
            }
        });

        rotateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setRotate(isChecked);
            }
        });

        timestampSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // The timestamp field is likewise updated only for premium users.
                if (MainActivity.billingManager.isPremium())
                setTimestamp(isChecked);
            }
        });

        flipCameraSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setFlipCamera(isChecked);
            }
        });

        pinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                setPinEnabled(isChecked);
            }
        });

        audioDetectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Audio detection requires audio to be on. Turning it on while audio is off
                // reverts the switch, and that setChecked(false) re-enters this listener with
                // false. That call takes the else branch and runs setAudioDetection(false), which
                // dims the row; the audio row also flashes once to point at the switch to turn on.
                if (MainActivity.billingManager.isPremium()) {
                    if (isChecked && !AppSettings.audioEnabled) {
                        audioDetectionSwitch.setChecked(false);
                        Toast.makeText(SettingsActivity.this, getString(R.string.adudiomustbeon), Toast.LENGTH_SHORT).show();

                        new Handler().postDelayed(() -> highlightAudio(), 200);
                        new Handler().postDelayed(() -> clearAudio(), 500);
                    } else
                        setAudioDetection(isChecked);
                }
            }

            // These helpers belong to this listener and use their own color string, separate from
            // the activity-level highlight helpers.
            private void highlightAudio()
            {
                audioLayout.setBackgroundColor(Color.parseColor("#50B6FF00"));
            }

            private void clearAudio()
            {
                audioLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        motionDetectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                if (MainActivity.billingManager.isPremium())
                setMotionDetection(isChecked);
            }
        });

        portEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                portEditText.setCursorVisible(true);
                portEditText.setHint("");
                portEditing = true;
                return false;
            }
        });

        portEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // No action is checked, so the first event received while the flag is set,
                // normally ACTION_DOWN, commits and clears the flag. The matching ACTION_UP then
                // finds the flag false and returns false.
                if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) &&  portEditing) {
                    portEditing = false;
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    portEditText.setCursorVisible(false);
                    portEditText.setFocusableInTouchMode(true);

                    String newEditTextValue =  portEditText.getText().toString();

                    // Stays 0 when parsing fails (empty text, non-digits, or a number outside the
                    // int range), and 0 lies outside every range checked in this class, so such
                    // text is rejected.
                    int input = 0;

                    try {
                        input = Integer.parseInt(newEditTextValue);
                    }
                    catch (NumberFormatException nfe) {
                    }

                    // Accepted ports are 1025 to 65535. For example, "8081" is stored, while "80"
                    // clears the field, sets the hint to 8080 and shows the range. A new port is
                    // not applied live; applyChanges reports it against initialPort.
                    if (input >= 1025 && input <= 65535)
                    {
                        if (input != AppSettings.port)
                        {
                            AppSettings.port = input;
                        }
                    }
                    else
                    {
                        portEditText.setText("");
                        portEditText.setHint("8080");

                        // An empty commit is cleared silently; the toast appears only when
                        // something was typed.
                        if (newEditTextValue.length() > 0)
                            Toast.makeText(getApplicationContext(), "(1025 - 65535)", Toast.LENGTH_LONG).show();
                    }

                    // Consumes this key event, so no other handler acts on it.
                    return true;
                }
                return false;
            }
        });

        sensitivityAudioEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                sensitivityAudioEditText.setCursorVisible(true);
                sensitivityAudioEditText.setHint("");
                audioSensitivityEdit = true;
                return false;
            }
        });

        sensitivityAudioEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) &&  audioSensitivityEdit) {
                    audioSensitivityEdit = false;
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    sensitivityAudioEditText.setCursorVisible(false);
                    sensitivityAudioEditText.setFocusableInTouchMode(true);

                    String newEditTextValue = sensitivityAudioEditText.getText().toString();

                    int input = 0;

                    try {
                        input = Integer.parseInt(newEditTextValue);
                    }
                    catch (NumberFormatException nfe) {
                    }

                    // Accepts 50 to 140, the range the toast labels in dB. On rejection the hint
                    // shows the value still stored, so the user sees what remains in effect.
                    if (input >= 50 && input <= 140) {
                        AppSettings.audioSensitivity = input;
                    }
                    else
                    {
                        sensitivityAudioEditText.setText("");
                        sensitivityAudioEditText.setHint(String.valueOf(AppSettings.audioSensitivity));

                        if (newEditTextValue.length() > 0)
                            Toast.makeText(getApplicationContext(), "(50dB -> 140dB)", Toast.LENGTH_LONG).show();
                    }

                    return true;
                }
                return false;
            }
        });

        sensitivityEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                sensitivityEditText.setCursorVisible(true);
                sensitivityEditText.setHint("");
                sensitivityEditing = true;
                return false;
            }
        });

        sensitivityEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) &&  sensitivityEditing) {
                    sensitivityEditing = false;
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    sensitivityEditText.setCursorVisible(false);
                    sensitivityEditText.setFocusableInTouchMode(true);

                    String newEditTextValue = sensitivityEditText.getText().toString();

                    int input = 0;

                    try {
                        input = Integer.parseInt(newEditTextValue);
                    }
                    catch (NumberFormatException nfe) {
                    }

                    // Motion sensitivity accepts 1 to 100, the range the toast shows as a
                    // percentage; a rejected entry leaves the stored value unchanged.
                    if (input >= 1 && input <= 100) {
                        AppSettings.sensitivity = input;
                    }
                    else
                    {
                        sensitivityEditText.setText("");
                        sensitivityEditText.setHint(String.valueOf(AppSettings.sensitivity));

                        if (newEditTextValue.length() > 0)
                            Toast.makeText(getApplicationContext(), "(1% - 100%)", Toast.LENGTH_LONG).show();
                    }

                    return true;
                }
                return false;
            }
        });

        qualityEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                qualityEditText.setCursorVisible(true);
                qualityEditText.setHint("");
                qualityEditing = true;
                return false;
            }
        });

        qualityEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) && qualityEditing) {
                    qualityEditing = false;
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    qualityEditText.setCursorVisible(false);
                    qualityEditText.setFocusableInTouchMode(true);

                    String newEditTextValue =  qualityEditText.getText().toString();

                    int input = 0;

                    try {
                        input = Integer.parseInt(newEditTextValue);
                    }
                    catch (NumberFormatException nfe) {
                    }


                    // Quality accepts 10 to 100. For example, "5" is rejected, and the hint then
                    // shows the current AppSettings.quality.
                    if (input >= 10 && input <= 100) {
                        AppSettings.quality = input;
                    }
                    else
                    {
                        qualityEditText.setText("");
                        qualityEditText.setHint(String.valueOf(AppSettings.quality));

                        if (newEditTextValue.length() > 0)
                        Toast.makeText(getApplicationContext(), "(10% - 100%)", Toast.LENGTH_LONG).show();
                    }

                    return true;
                }
                return false;
            }
        });

        framesEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                framesEditText.setCursorVisible(true);
                framesEditText.setHint("");
                framesEditing = true;
                return false;
            }
        });

        framesEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK)  && framesEditing) {
                    framesEditing = false;
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    framesEditText.setCursorVisible(false);
                    framesEditText.setFocusableInTouchMode(true);

                    String newEditTextValue =  framesEditText.getText().toString();

                    int input = 0;

                    try {
                        input = Integer.parseInt(newEditTextValue);
                    }
                    catch (NumberFormatException nfe) {
                    }


                    // Values below 10 or above 60, including the 0 from a failed parse, are
                    // cleared and get the hint 30.
                    if (input < 10 || input > 60)
                    {
                        framesEditText.setText("");
                        framesEditText.setHint("30");

                        if (newEditTextValue.length() > 0)
                        Toast.makeText(getApplicationContext(), "(1 - 60)", Toast.LENGTH_LONG).show();
                    }

                    return true;
                }
                return false;
            }
        });

        pinEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                pinEditText.setCursorVisible(true);
                pinEditText.setHint("");
                pinEditing = true;
                return false;
            }
        });

        pinEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK) && pinEditing) {
                    pinEditing = false;
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    pinEditText.setCursorVisible(false);
                    pinEditText.setFocusableInTouchMode(true);

                    String newEditTextValue = pinEditText.getText().toString();

                    int input = 0;

                    try {
                        input = Integer.parseInt(newEditTextValue);
                    }
                    catch (NumberFormatException nfe) {
                    }

                    // Accepts 10000 to 99999, so "01234" parses to 1234 and is rejected, and
                    // "+12345" parses and is stored as "12345". A valid PIN also sets pinEnabled,
                    // which setPinEnabled alone never does.
                    if (input >= 10000 && input <= 99999) {
                        AppSettings.pinEnabled = true;
                        AppSettings.pin = String.valueOf(input);
                    }
                    else
                    {
                        pinEditText.setText("");
                        // A rejected PIN leaves the stored one in place and shows it as the hint.
                        pinEditText.setHint(AppSettings.pin);

                        if (newEditTextValue.length() > 0)
                        Toast.makeText(getApplicationContext(), getString(R.string.fivedigits), Toast.LENGTH_LONG).show();
                    }

                    return true;
                }
                return false;
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        // This runs on every pause, not only on close, so the restart notice can appear whenever
        // the screen is left, including through the upgrade banner.
        applyChanges();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Every request in this class uses code 2, so the permissions asked for tell which one to
        // check again. A refusal turns off the features that depend on that permission.
        List<String> asked = Arrays.asList(permissions);
        // setAudioEnabled(false) unchecks audioSwitch. If the switch was on, that fires its
        // listener, which calls setAudioEnabled(false) again; the nested call changes nothing
        // further and ends there.
        if (asked.contains(Manifest.permission.RECORD_AUDIO) && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getString(R.string.audioperm), Toast.LENGTH_LONG).show();
            setAudioEnabled(false);
            setAudioOnly(false);
        }

        // setSavePhotos(false) unchecks the save switch and clears AppSettings.savePhotos.
        if (asked.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getString(R.string.photosaveperm), Toast.LENGTH_LONG).show();
            setSavePhotos(false);
        }

    }

    /**
     * Used both when the screen loads and from the switch listener, so the switch and the field
     * always agree afterwards.
     */
    void setAwake(boolean isAwake)
    {
        awakeSwitch.setChecked(isAwake);
        AppSettings.awake = isAwake;
    }

    void setFlipCamera(boolean isFlip) { flipCameraSwitch.setChecked(isFlip); }
    /**
     * Besides the switch and the field, this enables or disables the alert spinner and the audio
     * sensitivity field, and dims the row to 0.3 alpha when off. When turned on, it restores the
     * spinner's checked items from MainActivity.soundActions, which the listener fills with the
     * same option labels.
     */
    void setAudioDetection(boolean isAudioDetection)
    {
        audioDetectionSwitch.setChecked(isAudioDetection);
        AppSettings.audioDetection = isAudioDetection;

        audioAlertSpinner.setClickable(isAudioDetection);
        audioAlertSpinner.setEnabled(isAudioDetection);
        sensitivityAudioEditText.setEnabled(isAudioDetection);

        if (isAudioDetection) {
            audioDetectionLayout.setAlpha(1.0f);
            audioAlertSpinner.setSelection(MainActivity.soundActions);
        }
        else
            audioDetectionLayout.setAlpha(0.3f);
    }

    void setAudioOnly(boolean isAudioOnly)
    {
        // The field is written before the permission check. requestPermissions returns at once, so
        // the check below runs before the user answers. For example, turning this on without
        // RECORD_AUDIO leaves the switch on but clears the field; a later grant does not set the
        // field again here.
        audioOnlySwitch.setChecked(isAudioOnly);
        AppSettings.audioOnly = isAudioOnly;

        if (isAudioOnly && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
        }


        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            AppSettings.audioOnly = false;
        }
    }

    /**
     * Same enable-and-dim pattern as audio detection, but with no permission involved; when turned
     * on, it restores the spinner from MainActivity.motionActions.
     */
    void setMotionDetection(boolean isMotionDetection)
    {
        motionDetectionSwitch.setChecked(isMotionDetection);
        AppSettings.motionDetection = isMotionDetection;

        motionSpinner.setClickable(isMotionDetection);
        motionSpinner.setEnabled(isMotionDetection);
        sensitivityEditText.setEnabled(isMotionDetection);

        if (isMotionDetection) {
            motionDetectionLayout.setAlpha(1.0f);
            motionSpinner.setSelection(MainActivity.motionActions);
        }
        else
            motionDetectionLayout.setAlpha(0.3f);
    }

    void setSavePhotos(boolean isSavePhotos)
    {
        saveSwitch.setChecked(isSavePhotos);
        AppSettings.savePhotos = isSavePhotos;

        // Same request-then-recheck pattern as audio-only, with WRITE_EXTERNAL_STORAGE. The
        // recheck runs even when turning the option off, which leaves the field false either way.
        if (isSavePhotos) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            AppSettings.savePhotos = false;
        }
    }

    /**
     * Turning the switch on only unlocks the field; pinEnabled becomes true only when a valid PIN
     * is committed. Turning it off clears pinEnabled at once. For example, loading with pinEnabled
     * true keeps it true here.
     */
    void setPinEnabled(boolean isPinSet)
    {
        // String.valueOf makes a null PIN show as the text "null" rather than throwing.
        pinEditText.setHint(String.valueOf(AppSettings.pin));
        pinSwitch.setChecked(isPinSet);
        pinEditText.setEnabled(isPinSet);
        pinEditText.setCursorVisible(false);

        // A lighter hint color marks the field as editable, and gray marks it as locked.
        if (isPinSet)
            pinEditText.setHintTextColor(Color.parseColor("#cccccc"));
        else {
            pinEditText.setHintTextColor(Color.GRAY);
            AppSettings.pinEnabled = false;
        }
    }

    void setRotate(boolean isRotate)
    {
        rotateSwitch.setChecked(isRotate);
    }

    /**
     * Same request-then-recheck pattern as setAudioOnly. Without RECORD_AUDIO, the switch stays on
     * until onRequestPermissionsResult turns it off after a refusal.
     */
    void setAudioEnabled(boolean isAudioEnabled)
    {
        audioSwitch.setChecked(isAudioEnabled);
        AppSettings.audioEnabled = isAudioEnabled;

        if (isAudioEnabled && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
        }


        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            AppSettings.audioEnabled = false;
        }
    }

    void setTimestamp(boolean isTimestampEnable)
    {
        // The timestamp switch and field are set together, with no permission or restart involved.
        timestampSwitch.setChecked(isTimestampEnable);
        AppSettings.timestamp = isTimestampEnable;
    }

    // Audio setting layout highlights / clears
    private void highlightAudioLayout()
    {
        // First flash for the "audio" selection. The "Again" pair below is identical, giving the
        // second flash in the 200/500/800/1000 ms sequence.
        audioLayout.setBackgroundColor(Color.parseColor("#80B6FF00"));
    }

    private void clearAudioLayout()
    {
        audioLayout.setBackgroundColor(Color.TRANSPARENT);
    }

    private void highlightAudioLayoutAgain()
    {
        audioLayout.setBackgroundColor(Color.parseColor("#80B6FF00"));
    }

    private void clearAudioLayoutAgain()
    {
        audioLayout.setBackgroundColor(Color.TRANSPARENT);
    }

    // Audio only
    private void highlightAudioOnlyLayout()
    {
        // First flash for the "audioOnly" selection, timed the same way as the audio row.
        audioOnlyLayout.setBackgroundColor(Color.parseColor("#80B6FF00"));
    }

    private void clearAudioOnlyLayout()
    {
        audioOnlyLayout.setBackgroundColor(Color.TRANSPARENT);
    }

    private void highlightAudioOnlyLayoutAgain()
    {
        audioOnlyLayout.setBackgroundColor(Color.parseColor("#80B6FF00"));
    }

    private void clearAudioOnlyLayoutAgain()
    {
        audioOnlyLayout.setBackgroundColor(Color.TRANSPARENT);
    }
}
