package dalrinia.firetech.android.joystick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A stick drawn as its background art with a handle on it. Dragging the handle along the axes the
 * orientation allows reports onMoved(pan, tilt), each -128..128 with 0 at the centre, x growing to
 * the right and y downwards; past the edge the handle stops there. On release it goes back to the
 * centre and reports 0, 0. setMove shows the handle at an offset in the same units without
 * reporting.
 */
public class JoystickView extends View {
	// Orientation codes, as ControlCar passes them
	private static final int OR_BOTH = 0;
	private static final int OR_VERTICAL = 1;
	private static final int OR_HORIZONTAL = 2;
	private static final float UNITS = 128f;

	private int orientation = OR_BOTH;
	private Bitmap bg;
	private final Bitmap handle;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private final RectF dst = new RectF();
	private OnJoystickMovedListener listener;
	// Handle offset from the centre, in units
	private float posX = 0, posY = 0;
	private boolean dragging = false;
	// Where the finger holds the handle, relative to the handle's centre, in pixels
	private float grabX, grabY;

	public JoystickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		bg = BitmapFactory.decodeResource(getResources(), R.drawable.joystick_bg);
		handle = BitmapFactory.decodeResource(getResources(), R.drawable.joystick_handle);
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
		invalidate();
	}

	/** The background art, by resource id. */
	public void setBackground(int resId) {
		bg = BitmapFactory.decodeResource(getResources(), resId);
		invalidate();
	}

	public void setOnJostickMovedListener(OnJoystickMovedListener listener) {
		this.listener = listener;
	}

	public void setMove(int x, int y) {
		posX = x;
		posY = y;
		invalidate();
	}

	private float handleRadius() {
		return Math.min(getWidth(), getHeight()) / 6f;
	}

	/** How far the handle's centre travels from the view's centre, in pixels. */
	private float range() {
		float along;
		if (orientation == OR_HORIZONTAL) {
			along = getWidth();
		} else if (orientation == OR_VERTICAL) {
			along = getHeight();
		} else {
			along = Math.min(getWidth(), getHeight());
		}
		return along / 2f - handleRadius();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float range = range(), hr = handleRadius();
		if (range <= 0) {
			return;
		}
		float cx = getWidth() / 2f, cy = getHeight() / 2f, half = range + hr;
		// 横向、纵向为一条与把手同宽的槽，双向为方形底图
		float bw = orientation == OR_VERTICAL ? hr : half;
		float bh = orientation == OR_HORIZONTAL ? hr : half;
		dst.set(cx - bw, cy - bh, cx + bw, cy + bh);
		canvas.drawBitmap(bg, null, dst, paint);
		float hx = cx + posX / UNITS * range, hy = cy + posY / UNITS * range;
		dst.set(hx - hr, hy - hr, hx + hr, hy + hr);
		canvas.drawBitmap(handle, null, dst, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float range = range(), hr = handleRadius();
		if (range <= 0) {
			return false;
		}
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			// 只有按在把手上才能拖动
			float hx = cx + posX / UNITS * range, hy = cy + posY / UNITS * range;
			grabX = event.getX() - hx;
			grabY = event.getY() - hy;
			dragging = Math.hypot(grabX, grabY) <= hr * 1.5f;
			if (dragging) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return dragging;
		}
		case MotionEvent.ACTION_MOVE: {
			if (!dragging) {
				return false;
			}
			float ox = orientation == OR_VERTICAL ? 0 : event.getX() - grabX - cx;
			float oy = orientation == OR_HORIZONTAL ? 0 : event.getY() - grabY - cy;
			if (orientation == OR_BOTH) {
				double d = Math.hypot(ox, oy);
				if (d > range) {
					ox *= range / d;
					oy *= range / d;
				}
			} else {
				ox = Math.max(-range, Math.min(range, ox));
				oy = Math.max(-range, Math.min(range, oy));
			}
			int pan = Math.round(posX), tilt = Math.round(posY);
			posX = ox / range * UNITS;
			posY = oy / range * UNITS;
			invalidate();
			if (listener != null && (Math.round(posX) != pan || Math.round(posY) != tilt)) {
				listener.onMoved(Math.round(posX), Math.round(posY));
			}
			return true;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!dragging) {
				return false;
			}
			dragging = false;
			posX = 0;
			posY = 0;
			invalidate();
			if (listener != null) {
				listener.onMoved(0, 0);
			}
			return true;
		default:
			return dragging;
		}
	}
}
