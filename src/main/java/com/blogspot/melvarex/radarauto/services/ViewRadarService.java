/*
 * Shows one radar alert per service start. handleCommand stores the radar's id, coordinates, type,
 * description, limit and floating flag from the intent, then listens for broadcasts. Each
 * location-changed broadcast runs updateUI, which reads speed and position from RadarService,
 * tracks whether the user is approaching, and after the third analysed update decides whether to
 * stop, ask for traffic timing, show the alert or play a warning sound. Showing adds an overlay
 * view or starts AlertViewActivity, then posts a notification and speaks once text-to-speech
 * initialises. The static IS_ACTIVE flag makes repeated start commands leave an active alert
 * untouched.
 */
package com.blogspot.melvarex.radarauto.services;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.blogspot.melvarex.radarauto.R;
import com.blogspot.melvarex.radarauto.fragments.SettingsFragment;
import com.blogspot.melvarex.radarauto.models.Radar;
import com.blogspot.melvarex.radarauto.models.TrafficInfo;
import com.blogspot.melvarex.radarauto.parsers.garminParser;
import com.blogspot.melvarex.radarauto.tasks.GetTrafficInformation;
import com.blogspot.melvarex.radarauto.utils.Constants;
import com.blogspot.melvarex.radarauto.utils.Debug;
import com.blogspot.melvarex.radarauto.utils.Utils;
import com.blogspot.melvarex.radarauto.views.AlertView;
import com.blogspot.melvarex.radarauto.views.AlertViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Implements the AlertView callbacks so an overlay view can read the radar type and floating state
 * and ask this service to stop.
 */
public class ViewRadarService extends Service implements AlertView.mainService {

    /**
     * Static, so it is shared by every instance in the process: set true once a non-null intent is
     * handled and reset in onDestroy; onStartCommand skips handleCommand while it is true.
     */
    private static boolean IS_ACTIVE = false;
    /**
     * Assigned to this in handleCommand and used as the context for log writes.
     */
    private Context mContext;

    private String mType;
    private String mDescription;
    private double mLimit;
    private double mLatitude;
    private double mLongitude;

    private TextToSpeech mTextToSpeech;
    private MediaPlayer mMediaPlayer;

    /**
     * Compared with the id of finish broadcasts and also used as the notification id, so onDestroy
     * cancels exactly the notification createNotification posted.
     */
    private int mActiveId;

    private Location mRadarLocation;

    /**
     * Counts analysed updates in which the distance grew while the alert was showing; exceeding
     * Constants.REMOVE_ALERT_INC_DISTANCE_TIMES stops the service.
     */
    private int mCountFar = 0;
    /**
     * Counts analysed updates in which Utils.checkIfRadarIsCloser returned true; divided by
     * mIterationCount it gives closerRatio.
     */
    private int mCountCloser = 0;
    /**
     * Distance in metres from the previous analysed update; 0 means not yet set. getTimeLimit also
     * reads it as the latest known distance.
     */
    private double mOldDistance;

    /**
     * Metres, compared with getDistance; 600 applies to speed radars and 300 to the others.
     */
    private final int DISTANCE_TO_SHOW_WINDOW = 600;
    private final int DISTANCE_TO_SHOW_WINDOW_LIGHT_TRAFFIC = 300;
    /**
     * km/h; updates below this speed skip all analysis and only refresh a shown alert.
     */
    private final int MIN_SPEED_LOGIC = 5;
    /**
     * Percentages compared with closerRatio: below FAR the service stops, above CLOSER the alert
     * may show.
     */
    private int FAR_RATIO_PERCENT = Constants.FAR_RATIO_PERCENT;
    private int CLOSER_RATIO_PERCENT = Constants.CLOSER_RATIO_PERCENT;

    /**
     * Set true only in showWindow and never reset here, so once shown the alert stays in the
     * showing state until the service ends.
     */
    private boolean mAlertShowing = false;
    private boolean mHasSpeedLimit;
    private boolean mDirectionalAlerts;
    private boolean mIsFloating;
    /**
     * Set when the traffic query is sent and never cleared, so each service instance sends at most
     * one query.
     */
    private boolean mWaitingTrafficInfo = false;
    /**
     * Set by processTrafficInfo when the traffic travel time is short enough; gates showing the
     * alert on the directional path.
     */
    private boolean mTrafficShowAlert = false;

    private String TAG = this.getClass().getName();

    private int mIterationCount = 0;
    /**
     * Seconds added to the travel time computed in getTimeLimit.
     */
    private double mTrafficTimeOffset = Constants.DIRECTIONAL_TIME_ADDED_OFFSET;

    private int mCurrentSpeedKmh;

    private Radar mCurrentRadar;
    private String mTTSText;

    private AlertView mAlertView;
    private AudioManager mAudioManager;

    /**
     * START_REDELIVER_INTENT asks the system to restart the service with the last intent if the
     * process is killed; the IS_ACTIVE check keeps a second command from overwriting the current
     * radar.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String trace = "onStartCommand. IS_ACTIVE: " + IS_ACTIVE;
        Debug.saveLog(mContext, "viewradarservice.txt", trace);
        Log.d(TAG, trace);

        if (!IS_ACTIVE) {
            handleCommand(intent);
        }

        return START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Broadcasts a removal request to the alert UI first, then releases the media player and
     * text-to-speech engine, cancels the notification, unregisters the receiver and removes the
     * overlay if floating. The try keeps teardown going if removing the overlay view throws.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Intent intent = new Intent();
        intent.setAction("remove.alertview.BROADCAST_ACTION");
        sendBroadcast(intent);

        String trace = "onDestroy()";
        Debug.saveLog(mContext, "viewradarservice.txt", trace);

        IS_ACTIVE = false;
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }

        if (mTextToSpeech != null) {
            mTextToSpeech.stop();
            mTextToSpeech.shutdown();
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.cancel(mActiveId);
        if (mFinishReceiver != null)
            unregisterReceiver(mFinishReceiver);

        if (mIsFloating) {
            try {
                wm.removeViewImmediate(mAlertView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * A null intent only logs and leaves IS_ACTIVE false, so a later command can still be handled.
     * Otherwise IS_ACTIVE is set before extras are read, and the radar model, its Location and the
     * settings-derived flags are built before the receiver is registered, so the first broadcast
     * finds them ready.
     */
    private void handleCommand(Intent intent) {

        if (intent == null) {
            String trace = "handleCommand. Intent is null";
            Log.d(TAG, trace);
            Debug.saveLog(mContext, "viewradarservice.txt", trace);
        } else {
            String trace = "handleCommand. Intent is" + intent.getAction();
            Log.d(TAG, trace);
            Debug.saveLog(mContext, "viewradarservice.txt", trace);

            IS_ACTIVE = true;

            Bundle extras = intent.getExtras();
            mActiveId = extras.getInt(Constants.KEY_ID);
            // A missing limit reads as -1.
            mLimit = extras.getDouble(Constants.KEY_LIMIT, -1);
            mLatitude = extras.getDouble(Constants.KEY_LATITUDE);
            mLongitude = extras.getDouble(Constants.KEY_LONGITUDE);
            mType = extras.getString(Constants.KEY_TYPE);
            mDescription = extras.getString(Constants.KEY_DESCRIPTION);

            mCurrentRadar = new Radar(mActiveId, mLatitude, mLongitude, mDescription, mLimit, mType);
            mRadarLocation = new Location("gps");
            mRadarLocation.setLatitude(mLatitude);
            mRadarLocation.setLongitude(mLongitude);
            mDirectionalAlerts = SettingsFragment.getEnabledDirectionalAlerts(this);
            mTrafficTimeOffset = Constants.DIRECTIONAL_TIME_ADDED_OFFSET;
            mHasSpeedLimit = Utils.isSpeedRadar(mCurrentRadar);
            mContext = this;

            mIsFloating = extras.getBoolean(Constants.KEY_FLOATING);
            Log.d(TAG, "Radar limit: " + mLimit + ", desc: " + mDescription);

            // The five actions handled by mFinishReceiver; registering here ties the receiver's
            // lifetime to onDestroy's unregisterReceiver.
            IntentFilter filter = new IntentFilter();
            filter.addAction("radar.finish.BROADCAST_ACTION");
            filter.addAction("location.changed.BROADCAST_ACTION");
            filter.addAction("service.changed.BROADCAST_ACTION");
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction("stopservice.alertview.BROADCAST_ACTION");

            registerReceiver(mFinishReceiver, filter);
        }

    }

    /**
     * Builds a fixed test radar, forces the activity path by clearing mIsFloating, speaks a fixed
     * test phrase on the music stream once the engine initialises, and shows the alert with fixed
     * text.
     */
    private void createFakeNotification() {
        mActiveId = 1;
        mLimit = 0;
        mLatitude = 40.371333;
        mLongitude = -3.607320;

        mRadarLocation = new Location("gps");
        mRadarLocation.setLatitude(mLatitude);
        mRadarLocation.setLongitude(mLongitude);
        mDirectionalAlerts = SettingsFragment.getEnabledDirectionalAlerts(this);
        mType = "light";
        mDescription = "Hola";
        mCurrentRadar = new Radar(mActiveId, mLatitude, mLongitude, mDescription, mLimit, mType);

        mHasSpeedLimit = Utils.isSpeedRadar(mCurrentRadar);
        mContext = this;

        mIsFloating = false;

        mTextToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                String trace = "Init mTextToSpeech " + status;
                Log.d(TAG, trace);
                Debug.saveLog(mContext, "tts.log", trace);
                if (status != TextToSpeech.ERROR) {
                    Log.d(TAG, "status != error");
                    mTextToSpeech.setLanguage(Locale.getDefault());
                    HashMap<String, String> myHashAlarm = new HashMap();
                    myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
                    mTextToSpeech.speak("Elena guapaaaa", TextToSpeech.QUEUE_FLUSH, myHashAlarm);
                }
            }
        });
        Log.d(TAG, "createFakeNotification");
        showWindow("500 metros. Radar móvil", "120 km/h", getColor());
    }

    /**
     * Called by the overlay view; stopSelf leads to onDestroy, which removes the view and releases
     * audio.
     */
    @Override
    public void finishFromAlertView() {
        Log.d(TAG, "finishFromAlertView");
        stopSelf();
    }

    /**
     * Requires handleCommand to have built mCurrentRadar.
     */
    @Override
    public String getRadarType() {
        return mCurrentRadar.getType();
    }

    @Override
    public boolean isFloating() {
        return mIsFloating;
    }

    /**
     * Dispatches on the action: a finish broadcast stops the service only when its id equals
     * mActiveId (a missing id reads as -1), location changes drive updateUI, a service change
     * stops it once RadarService.ENABLED is false, and screen off or an explicit stop request
     * always stop it.
     */
    BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("radar.finish.BROADCAST_ACTION")) {
                int broadcastId = intent.getIntExtra(Constants.KEY_ID, -1);
                if (mActiveId == broadcastId) {
                    String trace = "RADAR_ALERT_FINISH_BROADCAST_ACTION";
                    Debug.saveLog(mContext, "viewradarservice.txt", trace);
                    stopSelf();
                }
            } else if (action.equals("location.changed.BROADCAST_ACTION")) {
                Log.d(TAG, "LOCATION_CHANGED_BROADCAST_ACTION");
                updateUI();
            } else if (action.equals("service.changed.BROADCAST_ACTION")) {
                if (!RadarService.ENABLED) {
                    stopSelf();
                }
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                Log.d(TAG, "SCREEN OFF!");
                stopSelf();
            } else if (action.equals("stopservice.alertview.BROADCAST_ACTION")) {
                Log.d(TAG, "STOP_SERVICE_ALERTVIEW_BROADCAST_ACTION");
                stopSelf();
            }
        }
    };

    private void playAlert() {
        // Creating a player first gives the isPlaying check an object; a new idle player is not
        // playing, so the first call with sound enabled reaches the block below.
        if (mMediaPlayer == null)
            mMediaPlayer = new MediaPlayer();

        // A new player is created from the raw resource only when nothing is playing, so an alert
        // still sounding is never restarted or overlapped. The finished one is released first.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && SettingsFragment.getSoundAlertEnabled(this)) {
            mMediaPlayer.release();
            mMediaPlayer = MediaPlayer.create(this, R.raw.highspeed_alert);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setLooping(false);
            mMediaPlayer.start();
        }
    }

    /**
     * Builds the spoken text from the human type, the limit when the radar has one, and the parsed
     * description when it is non-null; for a speed radar with limit 80.9 the limit part reads
     * "Límite 80. " because the cast truncates. QUEUE_FLUSH cuts off anything still being spoken.
     * It runs from the engine's onInit in createNotification, so mTextToSpeech is ready.
     */
    private void playTTSAlert() {
        if (SettingsFragment.getVoiceAlertEnabled(this)) {
            mTTSText = "Radar " + Utils.getHumanTypeFromType(mType) + ". ";
            if (mHasSpeedLimit)
                mTTSText = mTTSText + "Límite " + (int) mLimit + ". ";

            String parsedRadarDescription = garminParser.parseDescriptionForTTS(mDescription);
            Log.d(TAG, "parsedRadarDescription " + parsedRadarDescription);
            if (parsedRadarDescription != null)
                mTTSText = mTTSText + parsedRadarDescription;

            Log.d(TAG, "mTTSText: " + mTTSText);

            // Also stored in the field because playTTS's completion listener uses it to turn off
            // Bluetooth SCO.
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            Debug.saveLog(mContext, "tts.log", mTTSText
                    + ". isBluetoothA2dpOn: " + mAudioManager.isBluetoothA2dpOn()
                    + ". isBluetoothScoOn: " + mAudioManager.isBluetoothScoOn()
                    + ". isBluetoothScoAvailableOffCall: " + mAudioManager.isBluetoothScoAvailableOffCall());

            mTextToSpeech.speak(mTTSText, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Reacts only to an SCO audio update whose state is CONNECTING, then speaks the alert through
     * playTTS.
     */
    private BroadcastReceiver mScoListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive. Intent: " + intent.getAction() + ". Extra: " + intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1));
            if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED) && intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1) == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
                Log.d(TAG, "SCO_AUDIO_STATE_CONNECTING");
                playTTS();
            }
        }
    };

    /**
     * Speaks a short cue followed by the alert text on the voice-call stream with distinct
     * utterance ids. The listener waits for the second id to finish before turning SCO off, so the
     * link stays up for the whole message; it relies on mTTSText and mAudioManager set by
     * playTTSAlert.
     */
    private void playTTS() {
        mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                Log.d(TAG, "DONE! " + utteranceId);
                if (utteranceId.equals("messageID2")) {
                    Log.d(TAG, "Stopping bluetoothSco");
                    mAudioManager.setBluetoothScoOn(false);
                    mAudioManager.stopBluetoothSco();
                }
            }

            @Override
            public void onError(String utteranceId) {
            }
        });
        // QUEUE_FLUSH drops anything pending and QUEUE_ADD appends, so "Aviso" interrupts it and
        // the alert text follows it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Bundle bundle = new Bundle();
            bundle.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
            mTextToSpeech.speak("Aviso", TextToSpeech.QUEUE_FLUSH, bundle, "messageID");
            mTextToSpeech.speak(mTTSText, TextToSpeech.QUEUE_ADD, bundle, "messageID2");
        } else {
            // Pre-Lollipop devices use the map-based speak call; the same map is reused with its
            // utterance id replaced before the second call so each utterance carries its own id.
            HashMap<String, String> hashAlarm = new HashMap();
            hashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
            hashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "messageID");
            mTextToSpeech.speak("Aviso", TextToSpeech.QUEUE_FLUSH, hashAlarm);
            hashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "messageID2");
            mTextToSpeech.speak(mTTSText, TextToSpeech.QUEUE_ADD, hashAlarm);
        }

    }

    /**
     * Red when the current speed exceeds the limit on a speed radar, green otherwise; with limit
     * 100 and speed 104.3 it is red, and any non-speed radar is always green.
     */
    private int getColor() {
        double currentSpeed = RadarService.getCurrentSpeed();

        int color;

        if (currentSpeed > mLimit && mHasSpeedLimit)
            color = getResources().getColor(R.color.hudRed);
        else
            color = getResources().getColor(R.color.hudGreen);

        return color;
    }

    /**
     * Speed radars alert earlier (600 m) than other radars (300 m).
     */
    private int getDistanceToShowAlert() {
        int result;
        if (mHasSpeedLimit)
            result = DISTANCE_TO_SHOW_WINDOW;
        else
            result = DISTANCE_TO_SHOW_WINDOW_LIGHT_TRAFFIC;

        return result;
    }

    private void updateUI() {

        // Check distance and speed to decide whether to stop, query traffic
        // information for directional alerts, show the alert or play the speed alert.
        mCurrentSpeedKmh = (int) RadarService.getCurrentSpeed();
        // Straight-line metres from the current location to the radar.
        int distance = getDistance();

        // Analyze logic only when the user goes at 5 km/h or more.
        boolean analyze = (mCurrentSpeedKmh >= MIN_SPEED_LOGIC);

        if (analyze) {

            // Only analysed updates count, so slow or stopped periods don't dilute closerRatio.
            mIterationCount++;

            // Initialize the distance to make logic to know if user is going
            // closer or further from radar
            if (mOldDistance == 0)
                mOldDistance = distance;

            // Only counted once the alert is showing, so moving away before the alert appears
            // never triggers this stop rule.
            if (distance > mOldDistance && mAlertShowing)
                mCountFar++;

            mOldDistance = distance;

            Log.d(TAG, "Count: " + mIterationCount + ", mCountFar: " + mCountFar + ". mCurrentSpeed: " + mCurrentSpeedKmh);

            // Counted independently of the distance comparison above, using the radar's
            // coordinates and description.
            if (Utils.checkIfRadarIsCloser(this, mLatitude, mLongitude, mDescription)) {
                mCountCloser++;
                Log.d(TAG, "mCountCloser: " + mCountCloser + ". mCount: " + mIterationCount);
            }

            String trace = "Analyzing radar"
                    + mDescription
                    + ". Distance: " + distance
                    + ". mCountCloser: " + mCountCloser
                    + ". mCountFar: " + mCountFar
                    + ". mIterationCount: " + mIterationCount
                    + ". mAlertShowing: " + mAlertShowing
                    + " FAR_RATIO_PERCENT: " + FAR_RATIO_PERCENT
                    + " CLOSER_RATIO_PERCENT: " + CLOSER_RATIO_PERCENT;

            // Wait for a few iterations to be sure about
            // the distance to the radar
            if (mIterationCount > 2) {
                // Share of analysed updates judged closer, in percent; 3 closer out of 4 updates
                // gives 75.
                double closerRatio = ((double) mCountCloser / mIterationCount) * 100;

                trace = trace + ". closerRatio: " + closerRatio;

                // && binds tighter than ||, so this is (showing and within REMOVE_ALERT_DISTANCE)
                // or too many increases or too low a closer share. stopSelf only requests the
                // stop, and the rest of this update still runs.
                if (mAlertShowing && distance < Constants.REMOVE_ALERT_DISTANCE || mCountFar > Constants.REMOVE_ALERT_INC_DISTANCE_TIMES || closerRatio < FAR_RATIO_PERCENT) {
                    trace = trace + ". Stop SERVICE!";
                    Debug.saveLog(this, "viewradarservice.txt", trace);
                    stopSelf();
                }

                // Takes the traffic path when directional alerts are on and the device is
                // connected, or once the alert is showing (then nothing in it runs). Because
                // showWindow sets mAlertShowing, updateUI shows the window at most once.
                if ((mDirectionalAlerts && Utils.deviceIsConnected(this)) || mAlertShowing) {
                    if (!mAlertShowing) {
                        if (!mWaitingTrafficInfo) {
                            mWaitingTrafficInfo = true;
                            // Origin and destination are "lat,lon" strings; departure_time is the
                            // current time in whole seconds, e.g. 1700000000123 ms gives
                            // 1700000000. The service is passed with the query and endpoints;
                            // postTrafficInfo processes traffic results.
                            String origin = RadarService.getCurrentLocation().getLatitude() + "," + RadarService.getCurrentLocation().getLongitude();
                            String destination = mCurrentRadar.getLatitude() + "," + mCurrentRadar.getLongitude();
                            String query = "https://maps.googleapis.com/maps/api/directions/json?origin=" + origin;
                            query = query + "&destination=" + destination;
                            query = query + "&departure_time=" + System.currentTimeMillis() / 1000;
                            query = query + "&language=es&mode=driving";
                            String trace_bis = "!mWaitingTrafficInfo. query: " + query;
                            Log.d(TAG, trace_bis);
                            Debug.saveLog(this, "viewradarservice.txt", trace_bis);
                            new GetTrafficInformation().execute(this, query, origin, destination);
                        } else {
                            // Later updates show the alert only after a traffic result has set
                            // mTrafficShowAlert and the user is inside the show distance.
                            if (mTrafficShowAlert && distance < getDistanceToShowAlert()) {
                                showWindow(distance + " metros " + "Radar " + Utils.getHumanTypeFromType(mType), mCurrentSpeedKmh + " km/h", getColor());
                                trace = trace + ". SHOW WINDOW WITH mTrafficShowAlert!";
                            }
                        }
                    }
                } else {
                    // Without directional alerts the alert needs both proximity and a closer share
                    // above CLOSER_RATIO_PERCENT.
                    if (distance < getDistanceToShowAlert() && closerRatio > CLOSER_RATIO_PERCENT) {
                        showWindow(distance + " metros " + "Radar " + Utils.getHumanTypeFromType(mType), mCurrentSpeedKmh + " km/h", getColor());
                        trace = trace + ". SHOW WINDOW!";
                    }
                }

                // The warning sound needs all four: inside the high-speed distance for this limit,
                // faster than the limit, a speed radar and a shown alert.
                if (distance < Utils.getDistanceAlertHighSpeed(mLimit) && mCurrentSpeedKmh > mLimit && mHasSpeedLimit && mAlertShowing) {
                    playAlert();
                }
            }
            Log.d(TAG, trace);
            Debug.saveLog(this, "viewradarservice.txt", trace);

        }
        // Refreshes a shown alert on every location update, including slow ones that skipped
        // analysis.
        if (mAlertShowing)
            updateUI(distance + " metros " + "Radar " + Utils.getHumanTypeFromType(mType), mCurrentSpeedKmh + " km/h", getColor());
    }

    /**
     * Uses only the first TrafficInfo. On any failure or empty list directional alerts are turned
     * off for this radar, so later updates fall to the plain proximity branch in updateUI.
     */
    public void postTrafficInfo(ArrayList<TrafficInfo> tiArray, int status, boolean result) {
        String trace = "postTrafficInfo. status: " + status + ", result: " + result + ". tiArray size: " + tiArray.size();
        Log.d(TAG, trace);
        Debug.saveLog(this, "viewradarservice.txt", trace);
        if (result && status == Constants.OK && !tiArray.isEmpty()) {
            processTrafficInfo(tiArray.get(0));
        } else {
            String trace_bis = "postTrafficInfo. Disable directional alerts";
            Log.d(TAG, trace_bis);
            Debug.saveLog(this, "viewradarservice.txt", trace_bis);
            // Disables directional alerts for this radar alert.
            mDirectionalAlerts = false;
        }
    }

    /**
     * If the traffic travel time is shorter than the allowed time the alert may show; otherwise
     * the service stops without alerting.
     */
    private void processTrafficInfo(TrafficInfo ti) {
        double timeLimit = getTimeLimit();
        String trace = "processTrafficInfo. TrafficInfo duration (s): " + ti.getDurationSeconds() + "getTimeLimit (s): " + timeLimit;
        Log.d(TAG, trace);
        Debug.saveLog(this, "viewradarservice.txt", trace);

        if (ti.getDurationSeconds() < timeLimit) {
            Log.d(TAG, "mTrafficShowAlert = true");
            mTrafficShowAlert = true;
        } else {
            Log.d(TAG, "stopSelf()");
            stopSelf();
        }
    }

    /**
     * mOldDistance holds the latest analysed distance; e.g. 300 m left at 13.9 m/s gives about
     * 21.6 s, plus mTrafficTimeOffset.
     */
    private double getTimeLimit() {
        // Seconds needed to reach the radar at its speed limit (50 km/h when it
        // has none), plus a fixed offset.
        double limit = Utils.convertKmhToMs(mCurrentRadar.getLimit());
        if (!mHasSpeedLimit)
            limit = Utils.convertKmhToMs(50);
        double result = (mOldDistance / limit) + mTrafficTimeOffset;

        String trace = "getTimeLimit: " + (result) + ". mOldDistance: " + mOldDistance + "mCurrentRadar.getLimit: " + limit;

        Log.d(TAG, trace);
        Debug.saveLog(this, "viewradarservice.txt", trace);

        return result;
    }

    // Update alert ui for overlay window or activity
    private void updateUI(String distance, String speed, int colorId) {
        // If floating alerts are active and the overlay view exists, update it directly.
        if (mIsFloating && mAlertView != null) {
            // The overlay is updated in place and also receives the radar type.
            mAlertView.updateUI(distance, speed, colorId, mType);
        } else {
            // Otherwise update the alert activity sending broadcasts.
            Intent intent = new Intent();
            // The activity path gets the same values by broadcast, without the type.
            intent.setAction("update.alertview.BROADCAST_ACTION");
            intent.putExtra("distance", distance);
            intent.putExtra("speed", speed);
            intent.putExtra("colorId", colorId);
            sendBroadcast(intent);
        }
    }

    /**
     * Builds fresh Location objects from RadarService's current fix and the radar coordinates and
     * truncates the metres to an int, e.g. 599.8 becomes 599.
     */
    private int getDistance() {
        double cLatitude = RadarService.getCurrentLocation().getLatitude();
        double cLongitude = RadarService.getCurrentLocation().getLongitude();
        Location current = new Location("own");
        current.setLatitude(cLatitude);
        current.setLongitude(cLongitude);
        Location radar = new Location("own");
        radar.setLatitude(mLatitude);
        radar.setLongitude(mLongitude);

        Log.d(TAG, "current latitude: " + cLatitude + ", current longitude: " + cLongitude + ", radar lat,lon: " + mLatitude + ", " + mLongitude);
        return (int) current.distanceTo(radar);
    }

    /**
     * Posts a maximum-priority notification under mActiveId, so onDestroy cancels the same one,
     * with a full-screen wearable page. Then a new text-to-speech engine is created; speaking
     * waits for onInit because the engine cannot speak before it initialises.
     */
    private void createNotification() {
        Log.d(TAG, "createNotification");
        Bitmap backgroundWear = BitmapFactory.decodeResource(getResources(), R.drawable.wear_background);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), Utils.getSignalAlert(mCurrentRadar));

        NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender().setBackground(backgroundWear).setGravity(Gravity.TOP | Gravity.CENTER_VERTICAL).setContentIcon(Utils.getSignalAlert(mCurrentRadar)).setCustomSizePreset(NotificationCompat.WearableExtender.SIZE_FULL_SCREEN).setHintHideIcon(true).setHintScreenTimeout(NotificationCompat.WearableExtender.SCREEN_TIMEOUT_LONG);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notification_alert)
                        .setLargeIcon(bitmap)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentTitle("ATENCIÓN")
                        .setContentText("Radar " + Utils.getHumanTypeFromType(mType))
                        .setPriority(Notification.PRIORITY_MAX)
                        .extend(wearableExtender);
        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(this);
        notificationManager.notify(mActiveId, notificationBuilder.build());

        mTextToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                String trace = "Init mTextToSpeech " + status;
                Log.d(TAG, trace);
                Debug.saveLog(mContext, "tts.log", trace);
                if (status != TextToSpeech.ERROR) {
                    Log.d(TAG, "status != error");
                    mTextToSpeech.setLanguage(Locale.getDefault());
                    playTTSAlert();
                }
            }
        });
    }

    /**
     * Requires mAlertView to exist, so it runs only after showWindow builds the overlay.
     */
    private void setAlertIV() {
        mAlertView.setAlertIV(mCurrentRadar);
    }

    /**
     * Uses the overlay when the alert is floating and floating alerts are enabled, falling back to
     * the activity on Android M and later without overlay permission. The overlay spans the width
     * at the bottom, and FLAG_NOT_TOUCH_MODAL passes touches outside it to the windows below.
     * Either way the alert is marked showing and the notification and speech follow.
     */
    private void showWindow(String distance, String speed, int colorId) {
        if (mIsFloating && SettingsFragment.isFloatingAlertsEnabled(this)) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))) {
                Log.d(TAG, "Version higher or equals to M and can't draw overlays!");
                startAlertViewActivity(distance, speed, colorId);
            } else {
                Log.d(TAG, "Add overlay window");
                mAlertView = new AlertView(this, this, RadarService.getCurrentLocation(), mRadarLocation);

                setAlertIV();
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSPARENT);
                params.gravity = Gravity.BOTTOM;
                params.windowAnimations = android.R.style.Animation_Toast;
                wm.addView(mAlertView, params);
            }
        } else {
            startAlertViewActivity(distance, speed, colorId);
        }

        mAlertShowing = true;

        createNotification();
    }

    /**
     * Clearing mIsFloating sends later updates through broadcasts and stops onDestroy from
     * removing an overlay. FLAG_ACTIVITY_NEW_TASK is required when a Service starts an activity,
     * and the extras carry the full radar plus the first distance, speed and colour.
     */
    private void startAlertViewActivity(String distance, String speed, int colorId) {
        Log.d(TAG, "startAlertViewActivity");
        // If user has disabled floating alerts or overlays can't be drawn,
        // start AlertViewActivity instead.
        mIsFloating = false;
        Intent i = new Intent();
        i.setClass(this, AlertViewActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra(Constants.KEY_ID, mActiveId);
        i.putExtra(Constants.KEY_LIMIT, mLimit);
        i.putExtra(Constants.KEY_LATITUDE, mLatitude);
        i.putExtra(Constants.KEY_LONGITUDE, mLongitude);
        i.putExtra(Constants.KEY_DESCRIPTION, mDescription);
        i.putExtra(Constants.KEY_TYPE, mType);
        i.putExtra(Constants.KEY_FLOATING, mIsFloating);
        i.putExtra("distance", distance);
        i.putExtra("speed", speed);
        i.putExtra("colorId", colorId);

        startActivity(i);
    }


}
