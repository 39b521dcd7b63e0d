/*
 * Shows date and/or time pickers and returns the chosen moment as epoch milliseconds under
 * "FINAL". TYPE selects the mode: 4 for date and time, 5 for date only, 6 for time only. onCreate
 * and HandleBtnOk both branch on the stored _type, so they always agree on the mode. The pickers
 * start at INITIAL when one is given, otherwise at the current time.
 */
package fenmetor.apps.mapcel.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

import fenmetor.apps.mapcel.R;
import fenmetor.apps.mapcel.logic.ScrollableDatePicker;
import fenmetor.apps.mapcel.logic.ScrollableTimePicker;

public class CaptureDateTimeActivity extends AppCompatActivity {

    private int _type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capturedatetime);

        // GET PARAMETERS
        Intent intent = this.getIntent();
        _type = intent.getIntExtra("TYPE", 0);
        String field = intent.getStringExtra("FIELD");
        String help = intent.getStringExtra("HELP");
        // -1 stands for no initial value; in that case the calendar below keeps the current time.
        long initial = intent.getLongExtra("INITIAL", -1);

        // INITIALIZE CONTROLS
        TextView cDatetimeField = (TextView) findViewById(R.id.capturedatetime_field);
        TextView cDatetimeHelp = (TextView) findViewById(R.id.capturedatetime_help);

        // Only a non-null blank label is hidden; a null label is set as text and its view stays
        // visible.
        if (field != null && field.trim().length() == 0)
            cDatetimeField.setVisibility(View.GONE);
        else
            cDatetimeField.setText(field);

        if (help != null && help.trim().length() == 0)
            cDatetimeHelp.setVisibility(View.GONE);
        else
            cDatetimeHelp.setText(help);

        ScrollableTimePicker scrollableTimePicker = (ScrollableTimePicker) findViewById(R.id.capturedatetime_time);
        ScrollableDatePicker scrollableDatePicker = (ScrollableDatePicker) findViewById(R.id.capturedatetime_date);

        scrollableTimePicker.setIs24HourView(true);

        Calendar calendar = Calendar.getInstance();
        if(initial != -1)
        {
            calendar.setTimeInMillis(initial);
        }
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (0 is January) and is passed to updateDate unchanged.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Any TYPE other than 4, 5 or 6 leaves both pickers visible at their defaults and the
        // title unchanged.
        if(_type == 4) { // DATE AND TIME
            scrollableDatePicker.updateDate(year, month, day);
            scrollableTimePicker.setCurrentHour(hour);
            scrollableTimePicker.setCurrentMinute(minute);
            this.setTitle(" Fecha y hora");
        }
        else if(_type == 5) { // DATE
            scrollableDatePicker.updateDate(year, month, day);
            scrollableTimePicker.setVisibility(View.GONE);
            this.setTitle(" Fecha");
        }
        else if(_type == 6) { // TIME
            scrollableTimePicker.setCurrentHour(hour);
            scrollableTimePicker.setCurrentMinute(minute);
            scrollableDatePicker.setVisibility(View.GONE);
            this.setTitle(" Hora");
        }

        ((Button)findViewById(R.id.capturedatetime_btnOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleBtnOk();
            }
        });
        ((Button)findViewById(R.id.capturedatetime_btnCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HandleBtnCancel();
            }
        });

        getSupportActionBar().setLogo(R.drawable.ic_date_range_24dp);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    private void HandleBtnOk() {

        ScrollableDatePicker scrollableDatePicker = (ScrollableDatePicker) this.findViewById(R.id.capturedatetime_date);
        ScrollableTimePicker scrollableTimePicker = (ScrollableTimePicker) this.findViewById(R.id.capturedatetime_time);

        Calendar cal = Calendar.getInstance();
        // clear() zeroes every field, including milliseconds, which set() below never touches.
        // Without it, the milliseconds of the current instant would leak into the result.
        cal.clear();

        // Other types skip every branch, so the result is the cleared calendar: midnight on 1
        // January 1970 in the local time zone.
        if(_type == 4) { // DATE AND TIME
            cal.set(
                scrollableDatePicker.getYear(),
                scrollableDatePicker.getMonth(),
                scrollableDatePicker.getDayOfMonth(),
                scrollableTimePicker.getCurrentHour(),
                scrollableTimePicker.getCurrentMinute(),
                0
            );
        }
        else if(_type == 5) { // DATE
            cal.set(
                scrollableDatePicker.getYear(),
                scrollableDatePicker.getMonth(),
                scrollableDatePicker.getDayOfMonth(),
                0,
                0,
                0
            );
        }
        else if(_type == 6) { // TIME
            // A time-only value is anchored to 1 January 1970 local time. For example, 14:30 gives
            // 52,200,000 ms in a UTC zone and is shifted by the zone offset elsewhere.
            cal.set(
                1970,
                0,
                1,
                scrollableTimePicker.getCurrentHour(),
                scrollableTimePicker.getCurrentMinute(),
                0
            );
        }

        Intent intent = this.getIntent();
        // The result is sent back on the launching intent, so the caller also gets its own extras
        // returned.
        intent.putExtra("FINAL", cal.getTimeInMillis());

        setResult(RESULT_OK, intent);
        finish();
    }

    private void HandleBtnCancel() {
        setResult(RESULT_CANCELED, this.getIntent());
        finish();
    }
}
