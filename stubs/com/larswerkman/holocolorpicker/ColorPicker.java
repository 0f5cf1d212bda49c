// Stands for the ColorPicker view of the HoloColorPicker library (com.larswerkman.holocolorpicker),
// whose published versions lack enableTouchEvent. Written from ControlLink, the one caller: a hue
// wheel with the chosen colour in its centre, an SVBar for saturation and value, a listener called
// on every change of colour, and touches that can be switched off while the board runs a colour mode.
package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPicker extends View {
	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	// 色相 0..360，按屏幕顺时针从 3 点钟方向量起；饱和度和明度由 SVBar 设置
	private float hue = 0f;
	private float sat = 1f;
	private float val = 1f;
	private int color = Color.HSVToColor(new float[] { 0f, 1f, 1f });
	private int oldColor = color;
	private boolean showOld = true;
	private boolean touchEnabled = true;
	private boolean dragging = false;
	private SVBar svBar;
	private OnColorChangedListener listener;

	private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF centreRect = new RectF();

	/**
	 * The AttributeSet goes only to View, so this stub ignores the picker's own layout attributes
	 * such as wheel radius and pointer size, and always sizes the ring from the view's width and
	 * height. HoloColorPicker's ColorPicker, by contrast, reads those attributes from the layout
	 * in this constructor.
	 */
	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		wheelPaint.setStyle(Paint.Style.STROKE);
	}

	public void addSVBar(SVBar bar) {
		svBar = bar;
		bar.setColorPicker(this);
	}

	public void setOldCenterColor(int color) {
		oldColor = color;
		invalidate();
	}

	public int getColor() {
		return color;
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public void setShowOldCenterColor(boolean show) {
		showOld = show;
		invalidate();
	}

	public void enableTouchEvent(boolean enable) {
		touchEnabled = enable;
	}

	float getHue() {
		return hue;
	}

	float getSaturation() {
		return sat;
	}

	float getValue() {
		return val;
	}

	/** Called by the SVBar it was added to. */
	void setSaturationValue(float s, float v) {
		sat = s;
		val = v;
		update();
	}

	private void update() {
		int c = Color.HSVToColor(new float[] { hue, sat, val });
		invalidate();
		if (svBar != null) {
			svBar.invalidate();
		}
		if (c != color) {
			color = c;
			if (listener != null) {
				listener.onColorChanged(c);
			}
		}
	}

	// 圆环：中心半径 ringR，宽 stroke；中间的圆显示当前颜色
	private float stroke() {
		return Math.min(getWidth(), getHeight()) * 0.1f;
	}

	private float ringRadius() {
		return Math.min(getWidth(), getHeight()) / 2f - stroke();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float stroke = stroke(), ringR = ringRadius();
		if (ringR <= 0) {
			return;
		}
		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++) {
			hues[i] = Color.HSVToColor(new float[] { (i * 60) % 360, 1f, 1f });
		}
		wheelPaint.setShader(new SweepGradient(cx, cy, hues, null));
		wheelPaint.setStrokeWidth(stroke);
		canvas.drawCircle(cx, cy, ringR, wheelPaint);

		float centreR = ringR * 0.6f;
		centreRect.set(cx - centreR, cy - centreR, cx + centreR, cy + centreR);
		fillPaint.setStyle(Paint.Style.FILL);
		if (showOld) {
			fillPaint.setColor(oldColor);
			canvas.drawArc(centreRect, 90, 180, true, fillPaint);
			fillPaint.setColor(color);
			canvas.drawArc(centreRect, 270, 180, true, fillPaint);
		} else {
			fillPaint.setColor(color);
			canvas.drawCircle(cx, cy, centreR, fillPaint);
		}

		// 环上的指针
		double a = Math.toRadians(hue);
		float px = cx + (float) (ringR * Math.cos(a)), py = cy + (float) (ringR * Math.sin(a));
		fillPaint.setColor(Color.WHITE);
		canvas.drawCircle(px, py, stroke * 0.8f, fillPaint);
		fillPaint.setColor(Color.HSVToColor(new float[] { hue, 1f, 1f }));
		canvas.drawCircle(px, py, stroke * 0.6f, fillPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchEnabled) {
			dragging = false;
			return false;
		}
		float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// 只有按在圆环上才开始选色
			double d = Math.hypot(dx, dy);
			dragging = Math.abs(d - ringRadius()) <= stroke();
			if (!dragging) {
				return false;
			}
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				return false;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return true;
		default:
			return dragging;
		}
		float h = (float) Math.toDegrees(Math.atan2(dy, dx));
		hue = h < 0 ? h + 360f : h;
		update();
		return true;
	}
}
