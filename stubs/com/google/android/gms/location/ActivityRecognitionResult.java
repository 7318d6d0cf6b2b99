// Stand-in for Google Play services (its app is absent on this machine).
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// The device side sends it as the serializable extra EXTRA_RESULT.
public class ActivityRecognitionResult implements Serializable {
    public static final String EXTRA_RESULT = "activity_recognition_result";

    private final ArrayList<DetectedActivity> probableActivities;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time,
                                     long elapsedRealtimeMillis) {
        this.probableActivities = new ArrayList<>(probableActivities);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_RESULT);
    }

    public List<DetectedActivity> getProbableActivities() { return probableActivities; }
}
