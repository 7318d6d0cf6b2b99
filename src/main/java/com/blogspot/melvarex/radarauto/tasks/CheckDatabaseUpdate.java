package com.blogspot.melvarex.radarauto.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.blogspot.melvarex.radarauto.MainActivity;
import com.blogspot.melvarex.radarauto.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class CheckDatabaseUpdate extends AsyncTask<MainActivity, Void, Boolean> {

    private String TAG = getClass().getName();
    private long mDate = 0;
    private MainActivity mActivity;

    @Override
    protected Boolean doInBackground(MainActivity... params) {
        boolean result = false;
        mActivity = params[0];

        // check if the database is empty, if yes, ask for a database download
        boolean emptyDB = mActivity.getDbHelper().getAllRadars().isEmpty();

        // check the current database creation date
        long currentDateVersion = Utils.getCurrentDatabaseDateVersion(mActivity);

        // check if there is a new database, if yes, ask for a database download
        try {
            URL url = new URL("http://radar-db.example/downloads/garminvelocidad.zip");
            HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
            mDate = httpCon.getLastModified();
            httpCon.disconnect();
            Log.d(TAG, "date: " + mDate);
            // 0 means no date was reported (no header or no network), which is no newer database.
            if (emptyDB || (mDate != 0 && mDate != currentDateVersion)) {
                Log.d(TAG, "Found new database! Old one: " + new Date(currentDateVersion) + ", new one: " + new Date(mDate));
                result = true;
            } else if (mDate == currentDateVersion) {
                Log.d(TAG, "No new database! Old one: " + new Date(currentDateVersion) + ", new one: " + new Date(mDate));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        Log.d(TAG, "Database has to be updated: " + result);

        if (result) {
            mActivity.mNewDatabaseDate = mDate;
            mActivity.downloadDatabase();
        }
    }
}
