/*
 * Lets the user schedule or cancel a one-shot alarm broadcast a chosen number of minutes ahead,
 * and keeps a stored "server" flag. The flag is read from the "setting" preferences when the
 * screen opens and written back in onStop, so the checkbox and stored value stay in step.
 */
package dorletor.music;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class SettingActivity extends Activity {
    EditText timeInput;
    Button timerButton;

    CheckBox controlCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_layout);
        timeInput = (EditText)findViewById(R.id.etTime);
        timerButton = (Button)findViewById(R.id.btTime);

        controlCheckBox = (CheckBox) findViewById(R.id.cbAllowControl);

        // A missing key defaults to true, so the box starts checked on first run.
        SharedPreferences settings = getSharedPreferences("setting", MODE_PRIVATE);
        controlCheckBox.setChecked(settings.getBoolean("server", true));
    }

    public void SetTimer(View v) {
        //Return nothing if minute is empty
        if (timeInput.getText().toString().equals("")) return;
        Intent intentAlarm = new Intent("dorletor.music");
        intentAlarm.putExtra("2", 5555);
        PendingIntent clock = PendingIntent.getBroadcast(this, 100, intentAlarm, 0);
        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // Minutes become milliseconds: an input of 5 sets the alarm 5 × 60,000 = 300,000 ms from
        // now, and the long literal keeps the product from overflowing int.
        alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + Integer.valueOf(timeInput.getText().toString()) * 60_000L, clock);
        timerButton.setText(timeInput.getText().toString() + getString(R.string.minute));
    }

    public void Cancel(View v) {
        // The same action and request code 100 as in SetTimer are needed so AlarmManager matches
        // the pending alarm, since extras play no part in that match.
        Intent intentAlarm = new Intent("dorletor.music");
        intentAlarm.putExtra("2", 5555);
        PendingIntent clock = PendingIntent.getBroadcast(this, 100, intentAlarm, 0);
        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(clock);
        timerButton.setText(R.string.setTimer);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SharedPreferences settings = getSharedPreferences("setting", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("server", controlCheckBox.isChecked());
        editor.apply();
        finish();
    }
}
