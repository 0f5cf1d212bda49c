package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// SKELETON: to be filled in (issue 3)
public class ColorPicker extends View {
	public interface OnColorChangedListener { void onColorChanged(int color); }
	public ColorPicker(Context context, AttributeSet attrs) { super(context, attrs); }
	public void addSVBar(SVBar bar) {}
	public void setOldCenterColor(int color) {}
	public int getColor() { return 0; }
	public void setOnColorChangedListener(OnColorChangedListener listener) {}
	public void setShowOldCenterColor(boolean show) {}
	public void enableTouchEvent(boolean enable) {}
}
