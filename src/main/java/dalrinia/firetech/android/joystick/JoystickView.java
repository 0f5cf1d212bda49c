package dalrinia.firetech.android.joystick;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// SKELETON: to be filled in (issue 4)
public class JoystickView extends View {
	public JoystickView(Context context, AttributeSet attrs) { super(context, attrs); }
	public void setOrientation(int orientation) {}
	public void setBackground(int resId) {}
	public void setOnJostickMovedListener(OnJoystickMovedListener listener) {}
	public void setMove(int x, int y) {}
}
