// Stand-in for the elasticprogressbar library, which no registry here serves.
package it.michelelacorte.elasticprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

// A plain bar with its percentage; no animation.
public class ElasticDownloadView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;

    public ElasticDownloadView(Context context) { super(context); }
    public ElasticDownloadView(Context context, AttributeSet attrs) { super(context, attrs); }

    // Starts an empty bar.
    public void startIntro() { setProgress(0); }

    public void setProgress(float progress) { this.progress = progress; invalidate(); }
    public float getProgress() { return progress; }
    /**
     * Only sets the bar to 100 here; the library's success() also plays its success animation.
     */
    public void success() { setProgress(100); }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        if (!OptionView.noBackground) {
            canvas.drawColor(color(OptionView.colorCloud));
        }
        paint.setColor(color(OptionView.colorProgressBar));
        canvas.drawRect(0, h * 0.6f, w, h * 0.8f, paint);
        paint.setColor(color(OptionView.colorProgressBarInProgress));
        canvas.drawRect(0, h * 0.6f, w * Math.max(0, Math.min(progress, 100)) / 100, h * 0.8f, paint);
        paint.setColor(color(OptionView.colorProgressBarText));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(h * 0.4f);
        canvas.drawText((int) progress + "%", w / 2, h * 0.5f, paint);
    }

    private int color(int resId) { return getContext().getColor(resId); }
}
