package dalrinia.firetech.android.joystick;

/**
 * 	The interface for a listener to receive updates about when a joystick is moved.
 *  
 * */
public interface OnJoystickMovedListener {
	
	/**
	 * Called when the joystick position is changed.
	 * 
	 * @param pan			left-right location of joystick
	 * @param tilt			up-down location of joystick
	 * */
	public void onMoved(int pan, int tilt);
	
}
