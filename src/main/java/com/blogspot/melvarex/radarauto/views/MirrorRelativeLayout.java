/*
 * Flips its children horizontally when the head-up display is active and the mirror setting is on.
 * The choice is made once, in the constructor, so a later change to either one does not affect a
 * layout that already exists.
 */
package com.blogspot.melvarex.radarauto.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.blogspot.melvarex.radarauto.fragments.SettingsFragment;
import com.blogspot.melvarex.radarauto.services.RadarService;

public class MirrorRelativeLayout extends RelativeLayout {
	private boolean mMirror = false;
	public MirrorRelativeLayout(Context context) {
		super(context);
		mMirror = RadarService.mHUDActive && SettingsFragment.isMirrorHudEnabled(getContext());
	}

	public MirrorRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMirror = RadarService.mHUDActive && SettingsFragment.isMirrorHudEnabled(getContext());
	}

	public MirrorRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mMirror = RadarService.mHUDActive && SettingsFragment.isMirrorHudEnabled(getContext());
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (mMirror) {
			canvas.save();
			// Scaling x by -1 around the centre sends x to width minus x; with a width of 400, a
			// child at x = 100 is drawn at 300. The save and restore keep the flip from reaching
			// later drawing.
			canvas.scale(-1, 1, (float) this.getWidth() / 2,
					(float) this.getHeight() / 2);
		}
		super.dispatchDraw(canvas);
		if (mMirror)
			canvas.restore();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (mMirror) {
			canvas.save();
			canvas.scale(-1, 1, (float) this.getWidth() / 2,
					(float) this.getHeight() / 2);
			super.dispatchDraw(canvas);
			canvas.restore();
		}
	}

}
