package com.blogspot.melvarex.radarauto.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.blogspot.melvarex.radarauto.R;
import com.blogspot.melvarex.radarauto.databases.RadarDatabase;
import com.blogspot.melvarex.radarauto.services.ActivityService;
import com.blogspot.melvarex.radarauto.services.RadarService;
import com.blogspot.melvarex.radarauto.utils.Constants;
import com.blogspot.melvarex.radarauto.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.michelelacorte.elasticprogressbar.ElasticDownloadView;

/**
 * Main Fragment that controls the overall application.
 */
public class HomeFragment extends Fragment {


    private String TAG = this.getClass().getName();
    private boolean DEBUG = true;
    private HomeCallback mMainActivity;

    private boolean mActivityDetectionStatus = false;
    private boolean mActivityRadar = false;

    private Button mSwitchButton;
    private TextView mStatusRadar;
    private ImageView mStatusIV;
    private ElasticDownloadView mLoadingBar;
    private int mProgressPercentage;

    // Handler message and delays used to refresh the UI
    private final int MSG_UPDATEUI = 0;
    /**
     * Gives the triggered service time to change RadarService.ENABLED before the status is read
     * again.
     */
    private final int DELAY_SWITCH_STATUS = 500;
    /**
     * Keeps the "database updated" message on screen for 2.5 s before the normal status replaces
     * it.
     */
    private final int DELAY_SHOW_DDBB_UPDATED = 2500;
    /**
     * Every message runs updateStatus, so delayed refreshes re-read the service flags at delivery
     * time.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATEUI:
                    updateStatus();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * This method initialize the UI components and calls to the method that update the UI.
     */
    private void initUI(View view) {
        Log.d(TAG,"initUI");

        mStatusRadar = (TextView) view.findViewById(R.id.text_radar_status);
        mStatusIV = (ImageView)  view.findViewById(R.id.iv_radar_status);
        mSwitchButton = (Button)  view.findViewById(R.id.switchButton);
        mLoadingBar = (ElasticDownloadView) view.findViewById(R.id.updating_database);

        mSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch only acts when checkBatteryOptimizations returns true.
                if (mMainActivity.checkBatteryOptimizations()) {
                    handleManualChange();
                }
            }
        });

        // Set the action bar title.
        mMainActivity.setABTitle("Radar Auto",false);
        updateStatus();

    }

    /**
     * Update UI based on current and old status
     */
    public void updateStatus(){
        Log.d(TAG,"updateStatus");
        // The service flags are static, so the UI shows a snapshot taken on each call.
        mActivityDetectionStatus = ActivityService.ENABLED;
        mActivityRadar = RadarService.ENABLED;

        Log.d(TAG,"mActivityStatus: "+mActivityDetectionStatus);
        Log.d(TAG,"mActivityRadar: "+mActivityRadar);
        // Offline with an empty table the radars cannot be fetched, so only then is the
        // no-database error shown; getAllRadars runs only when offline.
        if(Utils.deviceIsConnected(getActivity())|| !mMainActivity.getDbHelper().getAllRadars().isEmpty()) {
            // While the database is updating the progress bar replaces the switch button.
            if (mMainActivity.isUpdatingDatabase()) {
                updatingDatabase(true, false);
            } else {
                updateUIStatus();
            }
        }else {
            showNoDatabase();
        }
    }

    /**
     * Update UI based on current status
     */
    private void updateUIStatus() {
        Log.d(TAG, "updateUIStatus");
        mLoadingBar.setVisibility(View.GONE);
        String statusText = "";
        if(mActivityRadar){
            statusText="Avisos de radares activados";
        }else{
            statusText="No se recibirán avisos de radares";
        }
        mStatusRadar.setText(statusText);
        updateImageViewStatus(mActivityRadar);
        updateButtonStatus(mActivityRadar);
    }

    /**
     * Update db on UI.
     * @param updating whether the database is being updated
     * @param error whether the update failed; the status is then refreshed right away
     */
    public void updatingDatabase(boolean updating, boolean error) {

       // On error the success message is skipped and the status is refreshed at once.
       if (!error){
           if (updating) {
               mStatusRadar.setText("Actualizando Base de Datos");
               mLoadingBar.startIntro();
               // Reapplies the last stored percentage, so a newly created view shows the current
               // progress.
               setLoadingBarProgress(mProgressPercentage);
               mLoadingBar.setVisibility(View.VISIBLE);
               mSwitchButton.setVisibility(View.GONE);
               mStatusIV.setImageResource(R.drawable.db_downloading);
           } else {
               mStatusIV.setImageResource(R.drawable.db_downloaded);
               mStatusRadar.setText("Base de datos actualizada correctamente");
               mHandler.sendEmptyMessageDelayed(MSG_UPDATEUI, DELAY_SHOW_DDBB_UPDATED);
           }
       } else {
            mHandler.sendEmptyMessage(MSG_UPDATEUI);
       }
    }

    public void setLoadingBarProgress(int progress) {
        mProgressPercentage = progress;
        mLoadingBar.setProgress(mProgressPercentage);
        // success() runs once progress reaches 100 or more.
        if(mProgressPercentage>=100) {
            mLoadingBar.success();
        }
    }

    /**
     * Show no database error
     */
    public void showNoDatabase(){
        mStatusRadar.setText("Base de datos no encontrada. Conexión a internet necesaria.");
        mSwitchButton.setVisibility(View.GONE);
        mStatusIV.setImageResource(R.drawable.no_connectionnordb);
    }

    /**
     * Update the imageView according to the active status.
     * @param status active status
     */
    private void updateImageViewStatus(boolean status){
        int id;
        if(status){
            id=R.drawable.radar_on;
        }else{
            id=R.drawable.radar_off;

        }
        mStatusIV.setImageResource(id);

    }

    /**
     * Update Button accordign to the active status.
     * @param status active status
     */
    private void updateButtonStatus(boolean status){
        String text = "";
        if(status){
            text="Desactivar avisos";
        }else{
            text="Activar avisos";

        }
        mSwitchButton.setText(text);
        mSwitchButton.setVisibility(View.VISIBLE);
    }

    /**
     * Handle the manual change.
     */
    public void handleManualChange() {
        // The target state is shown at once; mActivityRadar keeps the old value until the delayed
        // updateStatus.
        updateImageViewStatus(!mActivityRadar);
        updateButtonStatus(!mActivityRadar);

        // The status text stays blank until the delayed refresh.
        mStatusRadar.setText("");
        Tracker tracker = mMainActivity.getActiveTracker();
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("handleManualChange")
                    .setAction(mActivityRadar ? "Disable Radars" : "Enable radars")
                    .build());
        }
        // Asks the activity to switch the radar service to the opposite of the current radar state.
        mMainActivity.triggerService(Constants.RADAR_SERVICE_ID, !mActivityRadar);

        mHandler.sendEmptyMessageDelayed(MSG_UPDATEUI, DELAY_SWITCH_STATUS);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Log.d(TAG,"onCreate");
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        initUI(rootView);
        return rootView;
    }

    /**
     * Called when a fragment is first attached to its activity.
     * onCreate(Bundle) will be called after this.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(DEBUG) Log.d(TAG,"onAttach");
        try {
            // A host that is not a HomeCallback leaves mMainActivity null, and initUI relies on
            // it.
            mMainActivity = (HomeCallback) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(DEBUG) Log.d(TAG,"onDetach");
        // A refresh still pending would run without an activity.
        mHandler.removeMessages(MSG_UPDATEUI);
    }

    /**
     * Interface containing all the callback methods used to communicate
     * this fragment with its activity (MainActivity).
     */
    public interface HomeCallback {

        /**
         * Callbacks the host activity must provide; initUI, updateStatus and handleManualChange
         * call them directly.
         */
        public RadarDatabase getDbHelper();
        public Tracker getActiveTracker();
        public void setABTitle(String title, boolean goBack);
        public boolean checkBatteryOptimizations();
        public void triggerService(int service, boolean enable);
        public boolean isUpdatingDatabase();
    }
}
