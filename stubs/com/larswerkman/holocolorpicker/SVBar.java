// Stands for the SVBar view of the HoloColorPicker library (com.larswerkman.holocolorpicker).
// Written from ControlLink, which adds it to a ColorPicker: a bar running from white through the
// picker's pure hue to black; where it is touched sets the picker's saturation and value.
package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SVBar extends View {
	private ColorPicker picker;
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SVBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void setColorPicker(ColorPicker picker) {
		this.picker = picker;
		invalidate();
	}

	// 把手半径，也是横条两端留出的边距
	private float handleRadius() {
		return getHeight() / 2f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (picker == null) {
			return;
		}
		float r = handleRadius(), left = r, right = getWidth() - r, cy = getHeight() / 2f;
		if (right <= left) {
			return;
		}
		int pure = Color.HSVToColor(new float[] { picker.getHue(), 1f, 1f });
		barPaint.setShader(new LinearGradient(left, 0, right, 0,
				new int[] { Color.WHITE, pure, Color.BLACK }, null, Shader.TileMode.CLAMP));
		canvas.drawRect(left, cy - r / 2, right, cy + r / 2, barPaint);

		// 位置 0..0.5 为饱和度 0..1（明度 1），0.5..1 为明度 1..0（饱和度 1）
		float s = picker.getSaturation(), v = picker.getValue();
		float pos = v >= 1f ? s / 2f : 1f - v / 2f;
		float x = left + pos * (right - left);
		handlePaint.setColor(Color.WHITE);
		canvas.drawCircle(x, cy, r * 0.9f, handlePaint);
		handlePaint.setColor(picker.getColor());
		canvas.drawCircle(x, cy, r * 0.7f, handlePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (picker == null) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			getParent().requestDisallowInterceptTouchEvent(true);
			// 继续按移动处理
		case MotionEvent.ACTION_MOVE:
			float r = handleRadius(), len = getWidth() - 2 * r;
			float pos = len > 0 ? Math.max(0f, Math.min(1f, (event.getX() - r) / len)) : 0.5f;
			if (pos <= 0.5f) {
				picker.setSaturationValue(pos * 2f, 1f);
			} else {
				picker.setSaturationValue(1f, (1f - pos) * 2f);
			}
			return true;
		default:
			return true;
		}
	}
}
