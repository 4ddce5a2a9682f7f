/*
 * Shows a dialog-styled mixer with one seek bar per audio stream (alarm, music, ring, system,
 * voice call, notification), a ringer-mode spinner and two vibrate checkboxes, all reading and
 * writing the system AudioManager. onCreate sizes each bar from its stream's maximum and wires the
 * listeners. Moving a bar sets that stream's volume, and picking a spinner entry sets the ringer
 * mode before update() refreshes the checkboxes and bars from the manager. The shared updating
 * flag silences the checkbox listeners while update() sets them. lastbar holds the bar the user
 * last moved, and the hardware volume keys step that bar.
 */
package it.qbit.audiomixer;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class AudioMixerActivity extends Activity implements AdapterView.OnItemSelectedListener {
    SeekBar         alarm = null;
    SeekBar         music = null;
    SeekBar         ring = null;
    SeekBar         system = null;
    SeekBar         voice = null;
    SeekBar         notify = null;
    /**
     * Bar the volume keys step; it starts as alarm so the keys work before any bar is touched, and
     * stays null only if onCreate returned early.
     */
    SeekBar         lastbar = null;
    
    AudioManager    mgr = null;
    Spinner         ringer = null;
    
    CheckBox        vibratenotify;
    CheckBox        vibrateringer;
    /**
     * True only while update() sets the checkboxes, so their listeners skip writing the settings
     * back.
     */
    boolean         updating = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        // Window features have to be requested before setContentView, which is why these calls
        // come first.
        w.requestFeature(Window.FEATURE_LEFT_ICON);
        setTheme(android.R.style.Theme_Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        
        setContentView(R.layout.main);
        w.setFeatureDrawableResource( Window.FEATURE_LEFT_ICON,
                                       R.drawable.icon);
       
        
        mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Every later step depends on the manager, so the activity closes before any view is
        // wired.
        if (mgr == null) {
            Toast.makeText(this, "Can't open AudioManager", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        
        alarm = (SeekBar)findViewById(R.id.alarm);          
        music = (SeekBar)findViewById(R.id.music);
        ring = (SeekBar)findViewById(R.id.ring);
        system = (SeekBar)findViewById(R.id.system);
        voice = (SeekBar)findViewById(R.id.voice);
        notify = (SeekBar)findViewById(R.id.notification);
        lastbar = alarm;
        
        ringer = (Spinner)findViewById(R.id.ringer_mode);
        
        initBar(alarm, AudioManager.STREAM_ALARM,
                (TextView)findViewById(R.id.textAlarm));
        initBar(music, AudioManager.STREAM_MUSIC,
                (TextView)findViewById(R.id.textMusic));
        initBar(ring,  AudioManager.STREAM_RING,
                (TextView)findViewById(R.id.textRing));
        initBar(system, AudioManager.STREAM_SYSTEM,
                (TextView)findViewById(R.id.textSystem));
        initBar(voice, AudioManager.STREAM_VOICE_CALL,
                (TextView)findViewById(R.id.textVoice));
        initBar(notify, AudioManager.STREAM_NOTIFICATION,
                (TextView)findViewById(R.id.textNotification));
        
        vibrateringer = (CheckBox)findViewById(R.id.vibrateringer);
        vibratenotify = (CheckBox)findViewById(R.id.vibratenotification);
        
        vibrateringer.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {                   
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // A user toggle stores only ON or OFF, so any other stored value for the
                        // ringer type is replaced once the box is clicked.
                        if (updating) return;
                        mgr.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, 
                                                    isChecked ? AudioManager.VIBRATE_SETTING_ON : 
                                                            AudioManager.VIBRATE_SETTING_OFF);                       
                    }
                    
                });
        
        vibratenotify.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {                   
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (updating) return;
                        mgr.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
                                             isChecked ? AudioManager.VIBRATE_SETTING_ON : 
                                                          AudioManager.VIBRATE_SETTING_OFF);                       
                    }
                    
                });
        
        // The spinner position is used directly as the ringer mode, so its entries must follow the
        // AudioManager constants: silent 0, vibrate 1, normal 2. The listener is attached only
        // after this selection is set.
        ringer.setSelection(mgr.getRingerMode());
        ringer.setOnItemSelectedListener(this);
    }

    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // update() reads the mode back from the manager rather than using pos, so the checkboxes
        // show the mode the system actually applied.
        mgr.setRingerMode(pos);
        update();
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * setChecked fires the checkbox listeners whenever the state changes; while updating is set they
     * write nothing, so showing the vibrate settings leaves them as stored.
     */
    private void update(){
        updating = true;
        // Normal mode: both boxes are editable and ticked only when the setting is exactly ON.
        if (mgr.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            vibrateringer.setEnabled(true);
            vibratenotify.setEnabled(true);
            
            vibrateringer.setChecked(mgr.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) ==
                                                         AudioManager.VIBRATE_SETTING_ON); 
            vibratenotify.setChecked(
                    mgr.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION) ==
                                                    AudioManager.VIBRATE_SETTING_ON);
        }
        
        // Silent mode: both boxes are locked and ticked for any setting but OFF, so a
        // vibrate-only-when-silent value shows as ticked.
        if (mgr.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            vibrateringer.setEnabled(false);
            vibratenotify.setEnabled(false);
            
            vibrateringer.setChecked(mgr.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) !=
                                                     AudioManager.VIBRATE_SETTING_OFF); 
            vibratenotify.setChecked(
                    mgr.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION) !=
                                                    AudioManager.VIBRATE_SETTING_OFF);
        }
        
        // Vibrate mode: the ringer box is locked and ticked unless OFF; the notification box stays
        // editable and is ticked only when ON.
        if (mgr.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            vibrateringer.setEnabled(false);
            vibratenotify.setEnabled(true);
            
            vibrateringer.setChecked(mgr.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) !=
                                                         AudioManager.VIBRATE_SETTING_OFF); 
            vibratenotify.setChecked(
                    mgr.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION) ==
                                                    AudioManager.VIBRATE_SETTING_ON);
        }
        updating = false;
        
        // A setProgress that changes a value fires onProgressChanged, which sets that stream's
        // volume; only a change by the user makes the bar the one the volume keys act on.
        alarm.setProgress(mgr.getStreamVolume(AudioManager.STREAM_ALARM));
        music.setProgress(mgr.getStreamVolume(AudioManager.STREAM_MUSIC));
        ring.setProgress(mgr.getStreamVolume(AudioManager.STREAM_RING));
        system.setProgress(mgr.getStreamVolume(AudioManager.STREAM_SYSTEM));
        voice.setProgress(mgr.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        notify.setProgress(mgr.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }
    
    private void initBar(final SeekBar bar, final int stream, TextView text) {
        // The range and starting value are set before the listener is attached, so showing the
        // current volume writes nothing back to the system.
        bar.setMax(mgr.getStreamMaxVolume(stream));
        bar.setProgress(mgr.getStreamVolume(stream));
        
        text.setVisibility(View.GONE);
        bar.setOnSeekBarChangeListener(
           new SeekBar.OnSeekBarChangeListener() {
              public void onProgressChanged (SeekBar seekBar, int progress, 
                      boolean fromUser) {
                  // The volume is set for programmatic changes too; fromUser only decides lastbar.
                  mgr.setStreamVolume(stream, progress, 
                           AudioManager.FLAG_PLAY_SOUND);
                  
                  // snap the bar back if the system did not accept the requested volume
                  int vol = mgr.getStreamVolume(stream);
                  // Example: max 7, the user drags to 6 but the system keeps 5. The bar is set
                  // back to 5, which re-enters this listener with fromUser false, sets 5 again,
                  // finds it matching and stops.
                  if (vol != bar.getProgress())
                      bar.setProgress(vol);
                  
                  // This runs after any snap-back, so a user move makes this bar the volume-key
                  // target even when the volume itself did not change.
                  if (fromUser) lastbar = seekBar;
              }

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {}
          });
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Starts true so both volume keys are consumed on press and release alike and never reach
        // the default key handling.
        boolean result = true;
        int action = event.getAction();
        int keycode = event.getKeyCode();
        
        switch (keycode) { 
           
           case KeyEvent.KEYCODE_VOLUME_UP:
               // The null check covers onCreate having returned before lastbar was set.
               if ((action == KeyEvent.ACTION_DOWN) && (lastbar != null)) {
                   
                   // Both keys step on key press, so holding one repeats; incrementProgressBy
                   // clamps to the range 0 to max, and the bar's listener applies the new volume.
                   lastbar.incrementProgressBy(1);
               }
            break;

           case KeyEvent.KEYCODE_VOLUME_DOWN:
              if ((action == KeyEvent.ACTION_DOWN) && (lastbar != null)) {
                  lastbar.incrementProgressBy(-1);
              }
            break;
           
            default:
               // Every other key goes through normal dispatch, and that call's result is returned.
               result = super.dispatchKeyEvent(event); 
           
        }
        
        return result; 
    } 

}
