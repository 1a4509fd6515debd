/*
 * Shows a dialog where the user sets how long music keeps playing before it stops, in hours and
 * minutes. Arguments read in onCreate choose the glass background colour and, when all six date
 * and time parts are given, the running timer's target moment. onCreateDialog then prefills the
 * inputs with the time left, or with one hour otherwise. It also adds input limits and wires a
 * Save button that checks the input before calling the activity's setSleepTimer. When a timer is
 * running, a "Turn off" button clears it with -1 values, and onStart applies custom fonts once the
 * dialog's views exist.
 */
package com.velmerix.music.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;

import com.velmerix.music.PlayerActivity;
import com.velmerix.music.R;
import com.velmerix.music.artwork.GlassBackgroundDrawable;
import com.velmerix.music.artwork.ThemeColorResolver;
import com.velmerix.music.util.UiUtils;

import java.util.Calendar;

public class SleepTimerDialog extends DialogFragment {
    private boolean glassEnabled;
    private int backgroundColor;
    /**
     * The six date and time fields start at -1, meaning no running timer; prefilling needs every
     * one of them set.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    private EditText hoursInput, minutesInput;

    public SleepTimerDialog() {
        glassEnabled = true;
        backgroundColor = 0xff222222;
        year = month = day = hour = minute = second = -1;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated( savedInstanceState );
        // hoursInput is assigned in onCreateDialog, which runs before this callback. The keyboard
        // is requested only when the field actually took focus.
        if ( hoursInput.requestFocus() ) {
            getDialog().getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // With no arguments, glassEnabled keeps its constructor default of true. With arguments
        // but no "glass_enabled" key, Bundle.getBoolean returns false.
        if ( args != null ) {
            glassEnabled = args.getBoolean( "glass_enabled" );
        }

        // The colour is only used for the glass background, so it is read only when glass is on.
        if ( glassEnabled && args != null ) {
            backgroundColor = args.getInt( "color", 0xff222222 );
        }

        if ( args != null ) {
            year = args.getInt( "year", -1 );
            month = args.getInt( "month", -1 );
            day = args.getInt( "day", -1 );
            hour = args.getInt( "hour", -1 );
            minute = args.getInt( "minute", -1 );
            second = args.getInt( "second", -1 );
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout view = ( LinearLayout )( getActivity().getLayoutInflater()
                .inflate( R.layout.dialog_sleep_timer, null ) );
        hoursInput = view.findViewById( R.id.sleep_hours );
        minutesInput = view.findViewById( R.id.sleep_minutes );

        boolean timerSet;

        // Prefill the remaining time of a running timer
        if ( year != -1 && month != -1 && day != -1 && hour != -1 && minute != -1 && second != -1 ) {
            Calendar target = Calendar.getInstance();
            target.set( Calendar.YEAR, year );
            target.set( Calendar.MONTH, month );
            target.set( Calendar.DAY_OF_MONTH, day );
            target.set( Calendar.HOUR_OF_DAY, hour );
            target.set( Calendar.MINUTE, minute );
            target.set( Calendar.SECOND, second );

            Calendar current = Calendar.getInstance();

            // The gap is in whole minutes, truncated by long division. For example, 95 minutes and
            // 40 seconds ahead gives diff 95, so the minutes field shows "35" and the hours field
            // shows "1".
            final long diff = ( target.getTimeInMillis() - current.getTimeInMillis() ) / 60000;
            String mins = ( diff % 60 ) + "";

            // diff / 60 is already integer division, so floor and round leave the quotient
            // unchanged and only turn it into a string.
            String hrs = String.valueOf( Math.round( Math.floor( diff / 60 ) ) );

            hoursInput.setText( hrs );
            // The caret is placed after the prefilled text so typing appends to it.
            hoursInput.setSelection( hrs.length() );

            minutesInput.setText( mins );
            minutesInput.setSelection( mins.length() );

            timerSet = true;
        } else {
            // With no timer running, only hours is prefilled with 1 and minutes stays empty, which
            // Save treats as zero.
            String defHrs = "1";
            hoursInput.setText( defHrs );
            hoursInput.setSelection( defHrs.length() );

            timerSet = false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder( getContext() ).setView( view )
                .setTitle( "Stop music after" ).setPositiveButton( "Save", null )
                .setNegativeButton( "Close", null );

        // The neutral button exists only when a timer was prefilled. Clicking it lets AlertDialog
        // dismiss as usual after passing -1, -1 to the activity.
        if ( timerSet ) {
            builder.setNeutralButton("Turn off", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ( ( PlayerActivity ) getActivity() )
                            .setSleepTimer( -1, -1 );
                    Toast.makeText( getActivity(), "Timer turned off.",
                            Toast.LENGTH_SHORT ).show();
                }
            });
        }

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside( true );
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow( DialogInterface d ) {
                UiUtils.showSoftKeyboard( getActivity(), hoursInput );
                // The positive button is available only after the dialog is shown. Replacing its
                // OnClickListener stops AlertDialog's automatic dismissal, so the dialog closes
                // only through the explicit dismiss below.
                final Button save = ((AlertDialog) getDialog()).getButton(
                        DialogInterface.BUTTON_POSITIVE );
                save.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View view ) {
                        String hrInput = hoursInput.getText().toString();
                        int hrs = 0;
                        if ( !( hrInput.isEmpty() ) ) {
                            hrs = Integer.parseInt( hrInput );
                        }
                        String minInput = minutesInput.getText().toString();
                        // Both fields empty is rejected with a prompt. One empty field counts as
                        // zero.
                        if ( hrInput.isEmpty() && minInput.isEmpty() ) {
                            Toast.makeText( getActivity(),
                                    "Please enter time.",
                                    Toast.LENGTH_SHORT ).show();
                            return;
                        }
                        int mins = 0;
                        if ( !( minInput.isEmpty() ) ) {
                            mins = Integer.parseInt(minInput);
                            if ( mins > 59 ) {
                                return;
                            }
                        }
                        // Inputs that parse to zero, such as "0" and "00", also count as no time
                        // entered.
                        if ( hrs == 0 && mins == 0 ) {
                            Toast.makeText( getActivity(),
                                    "Please enter time.",
                                    Toast.LENGTH_SHORT ).show();
                            return;
                        }
                        // Zero parts are dropped and plurals are added only above one. For
                        // example, 1 and 30 give "Music will stop after 1 hour and 30 minutes.", 2
                        // and 0 give "...after 2 hours.", and 0 and 1 give "...after 1 minute."
                        String message = "Music will stop after " +
                                ( hrs == 0 ? "" : ( hrs + " hour" ) +
                                        ( hrs > 1 ? "s" : "" ) + ( mins == 0 ?
                                        "" : " and " ) ) + ( mins == 0 ? "" : ( mins + " minute" ) +
                                ( mins > 1 ? "s" : "" ) ) + ".";
                        ((PlayerActivity) getActivity()).setSleepTimer(
                                hrs, mins );
                        Toast.makeText( getActivity(), message,
                                Toast.LENGTH_SHORT ).show();
                        getDialog().dismiss();
                    }
                });
            }
        });

        hoursInput.addTextChangedListener( new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                                                                final int after) {}
            public void onTextChanged(final CharSequence s, final int start,
                                                                final int before, final int count) {
                if(s.length() == 0) {
                    return;
                }
                // Hours above 100 are replaced with the timer_max_hours string, and the caret is
                // moved to offset 2.
                if ( Integer.valueOf( s.toString() ) > 100 ) {
                    hoursInput.setText(R.string.timer_max_hours );
                    hoursInput.setSelection( 2 );
                }
            }
        } );

        minutesInput.addTextChangedListener( new TextWatcher() {
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                                                                final int after) {}
            public void onTextChanged(final CharSequence s, final int start,
                                                              final int before, final int count) {
                if(s.length() == 0) {
                    return;
                }
                // Minutes above 59 reset to "0". The setText call fires this watcher again, but
                // "0" passes the check, so it does not loop.
                if ( Integer.valueOf( s.toString() ) > 59 ) {
                    minutesInput.setText( "0" );
                    minutesInput.setSelection( 1 );
                }
            }
        } );

        if ( glassEnabled ) {
            Resources res = getResources();
            int radius = res.getDimensionPixelSize( R.dimen.sixteen_dp );
            // When glass is on, the window background is replaced by a drawable tinted with the
            // colour from the arguments. The sixteen_dp dimension in pixels is passed in two of
            // its radius arguments.
            dialog.getWindow().setBackgroundDrawable(
                    new GlassBackgroundDrawable(
                            new ThemeColorResolver( res )
                                    .setColor( backgroundColor ),
                            radius, 0, radius, 0 ) );
        }

        return ( dialog );
    }

    @Override
    public void onStart() {
        super.onStart();

        // This runs after the dialog's views exist, so they can be looked up by id. Any lookup or
        // font-loading exception is swallowed so styling never stops the dialog from showing.
        try {
            AlertDialog dialog = (AlertDialog) getDialog();
            TextView title = dialog.getWindow().findViewById(
                    R.id.alertTitle );
            TextView message = dialog.getWindow().findViewById(
                    android.R.id.message );
            Button ok = dialog.getWindow().findViewById(
                    android.R.id.button1 );
            Button cancel = dialog.getWindow().findViewById(
                    android.R.id.button2 );
            Typeface typeface = ResourcesCompat.getFont(getActivity(),
                                                 R.font.montserrat );
            // Null checks cover views the dialog may not have, such as the message view when no
            // message was set.
            if ( title != null ) {
                title.setTypeface( ResourcesCompat.getFont(getActivity(),
                                                      R.font.montserrat_medium ) );
            }
            if ( message != null ) {
                message.setTypeface( typeface );
            }
        } catch ( Exception ignored ) {}
    }
}
