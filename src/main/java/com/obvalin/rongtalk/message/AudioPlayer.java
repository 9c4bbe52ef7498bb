/*
 * Plays voice message audio files for chat rows and animates the row's speaker icon while playing.
 * playAudio stops any current playback, records the message and icon, then startPlayback
 * configures audio mode, speakerphone and stream type from the current route before preparing and
 * starting a MediaPlayer. When proximity support is enabled, the proximity sensor decides the
 * route: close to the face switches to the earpiece and restarts the same message, moving away
 * switches back to the speaker. Completion, errors and stop all go through stop, which releases
 * the player, wake lock, sensor listener and audio mode.
 */
package com.obvalin.rongtalk.message;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvalin.ngcc.utils.NLog;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.Direction;
import com.quavora.ucp.data.MessageType;

import java.io.File;
import java.lang.reflect.Method;

public class AudioPlayer implements SensorEventListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private final static String TAG = "AudioPlayer";
    /**
     * When false, the sensor manager, power manager and wake lock are all null, and every use of
     * them is guarded by this flag.
     */
    private final boolean proximitySensorEnabled;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private SensorManager sensorManager;
    private final PowerManager powerManager;
    private Context context;
    private ImageView animationView;
    private ChatInfo chatInfo;
    private final PowerManager.WakeLock wakeLock;
    /**
     * Persists across playbacks; only onSensorChanged changes it.
     */
    private PlayRouter playRouter = PlayRouter.ROUTER_SPEAKER;

    enum PlayRouter {
        ROUTER_SPEAKER, ROUTER_EARPIECE
    }

    public AudioPlayer(Context context) {
        this(context, false);
    }

    public AudioPlayer(Context context, boolean proximitySensorEnabled) {
        this.context = context;
        this.proximitySensorEnabled = proximitySensorEnabled;
        audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);

        if(this.proximitySensorEnabled){
            sensorManager = (SensorManager)this.context.getSystemService(Context.SENSOR_SERVICE);
            powerManager = (PowerManager)this.context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "AudioPlayer");
        }else{
            sensorManager = null;
            powerManager = null;
            wakeLock = null;
        }
    }

    public void playAudio(ImageView view, ChatInfo info) {
        playAudio(view, info, true);
    }

    /**
     * userSensor false is used when rerouting from the sensor callback, so the sensor stays
     * registered and the wake lock is left to that callback.
     */
    public void playAudio(ImageView view, ChatInfo info, boolean userSensor) {
        // stop clears chatInfo and animationView, so they are reassigned from the arguments right
        // after; arguments taken from those fields are evaluated before the clear, which lets a
        // reroute restart the same message.
        stop(userSensor); // stop play previous audio
        if (chatInfo != info) {
            chatInfo = info;
        }
        if (animationView != view) {
            animationView = view;
        }

        // A message without a file path leaves nothing bound.
        if (chatInfo != null && !TextUtils.isEmpty(chatInfo.getContent())) {
            startPlayback(userSensor);
        } else {
            chatInfo = null;
            animationView = null;
        }
    }

    public boolean isPlayingByEarpiece() {
        return playRouter == PlayRouter.ROUTER_EARPIECE;
    }

    public boolean isAudioPlaying(ChatInfo info, ImageView view) {
        // Two messages count as the same when their content paths are equal strings; a match also
        // rebinds the animation to the given view, such as a recycled list row, and restarts it.
        boolean isCurrentPlaying = (chatInfo != null && info != null && !TextUtils.isEmpty(chatInfo.getContent())
                && !TextUtils.isEmpty(info.getContent()) && chatInfo.getContent().equals(info.getContent()) && isPlaying());
        if (isCurrentPlaying && view != null) {
            this.animationView = view;
            updatePlayAnimation(true);
        }
        if (this.chatInfo != null) {
        }
        return isCurrentPlaying;
    }

    public void stop() {
        stop(true);
    }

    /**
     * Cleans up everything playback set up; safe to call when nothing is playing because every
     * step checks its own state.
     */
    public void stop(boolean userSensor) {
        if (this.proximitySensorEnabled && userSensor) {
            sensorManager.unregisterListener(this);
            if(wakeLock != null && wakeLock.isHeld()){
                wakeLock.release();
            }
        }
        // The icon is reset before chatInfo is cleared, because updatePlayAnimation needs the
        // message direction to pick the static icon.
        if (animationView != null) {
            updatePlayAnimation(false);
            animationView = null;
        }
        if (chatInfo != null) {
            chatInfo = null;
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Restores the normal mode that earpiece playback switched away from.
        if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    // play audio from a file
    private void startPlayback(boolean userSensor) {
        String path = chatInfo.getContent();
        if (!TextUtils.isEmpty(path)) {
            if (this.proximitySensorEnabled && userSensor) {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                        SensorManager.SENSOR_DELAY_UI);
            }
            // Speaker playback uses normal mode, speakerphone on and the music stream; earpiece
            // playback uses communication mode, speakerphone off and the voice call stream.
            boolean isSpeaker = (playRouter == PlayRouter.ROUTER_SPEAKER);
            audioManager.setMode(isSpeaker ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(isSpeaker);
            try {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setDataSource(context, Uri.fromFile(new File(path)));
                mediaPlayer.setAudioStreamType(isSpeaker ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
                // prepare is synchronous, so start follows immediately; any failure from the data
                // source or prepare lands in the catch, which shows a toast and fully stops.
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                NLog.e("AudioPlayer", "prepare() failed");
                Toast.makeText(context, context.getString(R.string.rt_audio_error), Toast.LENGTH_SHORT).show();
                stop();
                return;
            }

            updatePlayAnimation(true);
        }
    }

    private boolean isPlaying() {
        return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
    }

    // update play animation
    private void updatePlayAnimation(boolean isPlay) {
        NLog.i(TAG, "play animation is play = " + isPlay);
        if (animationView != null) {
            // Outgoing messages use the right-hand icons, incoming ones the left-hand icons;
            // ONEPERCENT outgoing messages get their own pair.
            boolean isRightIcon = (chatInfo != null && chatInfo.getDirection() != null && chatInfo.getDirection().getValue() == Direction.Out
                    .getValue());
            boolean isOne = isRightIcon && chatInfo.getMessageType() == MessageType.ONEPERCENT;
            // Stops any running frame animation before swapping the image.
            if (animationView.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable)animationView.getDrawable()).stop();
            }

            if (isPlay) {
                int resId;
                if (isRightIcon) {
                    if (isOne) {
                        resId = R.drawable.chat_sms_item_right_audio_playing;
                    } else {
                        resId = R.drawable.chat_item_right_audio_playing;
                    }
                } else {
                    resId = R.drawable.chat_item_left_audio_playing;
                }
                // The playing resources are expected to be AnimationDrawables, since the drawable
                // is cast and started.
                animationView.setImageResource(resId);
                ((AnimationDrawable)animationView.getDrawable()).start();
            } else {
                int resId;
                if (isRightIcon) {
                    if (isOne) {
                        resId = R.drawable.icon_yellow_voice_gray_d;
                    } else {
                        resId = R.drawable.chat_sound_right_sound4;
                    }
                } else {
                    resId = R.drawable.chat_sound_left_sound4;
                }
                animationView.setImageResource(resId);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        NLog.i(TAG, "onCompletion");
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        NLog.i(TAG, "onError() what:" + what + ", extra:" + extra);
        stop();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event == null){
            return;
        }
        float[] its = event.values;
        float distance = event.sensor.getMaximumRange();
        // Ignores events without values or with a non-positive maximum range, which would make the
        // threshold meaningless.
        if (its != null && its.length > 0 && distance > 0 && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // Near means below a fifth of the sensor's maximum range: with a 5 cm range the
            // threshold is 1 cm, so a reading of 0 switches to the earpiece and a reading of 5
            // switches back.
            if (its[0] < distance / 5f) {

                if (playRouter == PlayRouter.ROUTER_SPEAKER) {
                    playRouter = PlayRouter.ROUTER_EARPIECE;
                    // Restarts the current message from the start with the new route, keeping the
                    // sensor registered.
                    playAudio(animationView, chatInfo, false);
                    if(!wakeLock.isHeld()){
                        wakeLock.acquire();
                    }
                }

            } else {

                if (playRouter == PlayRouter.ROUTER_EARPIECE) {
                    playRouter = PlayRouter.ROUTER_SPEAKER;
                    playAudio(animationView, chatInfo, false);
                    if(wakeLock.isHeld()){
                        try{
                            // Calls the release(int) overload with flag 1 through reflection,
                            // falling back to the plain release if that call fails.
                            Method  mReleaseWakeLock = PowerManager.WakeLock.class.getMethod("release",int.class);
                            mReleaseWakeLock.setAccessible(true);
                            mReleaseWakeLock.invoke(wakeLock, 1);
                        }catch(Exception e){
                            e.printStackTrace();
                            wakeLock.release();
                        }
                    }  
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

}
