// Stand-in for the elasticprogressbar library, which no registry here serves.
package it.michelelacorte.elasticprogressbar;

// Settings read by ElasticDownloadView when it draws; the colours are resource ids.
public class OptionView {
    public static boolean noBackground;
    public static boolean noIntro;

    static int colorProgressBar = android.R.color.darker_gray;
    static int colorCloud = android.R.color.white;
    static int colorProgressBarText = android.R.color.black;
    static int colorProgressBarInProgress = android.R.color.holo_blue_dark;

    public static void setColorProgressBar(int id) { colorProgressBar = id; }
    public static void setColorCloud(int id) { colorCloud = id; }
    public static void setColorProgressBarText(int id) { colorProgressBarText = id; }
    public static void setColorProgressBarInProgress(int id) { colorProgressBarInProgress = id; }
}
