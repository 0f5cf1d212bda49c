package dalrinia.firetech.android.joystick;

public final class R {
	public static final class attr {
		public static final int bgSrc=0x7f010001;
		public static final int handleSrc=0x7f010002;
		public static final int orientation=0x7f010000;
		public static final int maxJoystickSize=0x7f010003;
		public static final int leftControls=0x7f010004;
		public static final int vertBgSrc=0x7f010005;
		public static final int vertHandleSrc=0x7f010006;
		public static final int spacerSrc=0x7f010007;
		public static final int horizBgSrc=0x7f010008;
		public static final int horizHandleSrc=0x7f010009;
	}
	public static final class drawable {
		public static final int car_bg=0x7f020002;
		public static final int joystick_bg=0x7f02001b;
		public static final int joystick_bg_horiz=0x7f02001c;
		public static final int joystick_bg_vert=0x7f02001d;
		public static final int joystick_handle=0x7f02001e;
	}
	public static final class styleable {
		public static final int[] JoystickView={
			0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003
		};
		public static final int JoystickView_bgSrc=1;
		public static final int JoystickView_handleSrc=2;
		public static final int JoystickView_maxJoystickSize=3;
		public static final int JoystickView_orientation=0;
		public static final int[] SplitJoystickView={
			0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006,
			0x7f010007, 0x7f010008, 0x7f010009
		};
		public static final int SplitJoystickView_horizBgSrc=5;
		public static final int SplitJoystickView_horizHandleSrc=6;
		public static final int SplitJoystickView_leftControls=1;
		public static final int SplitJoystickView_maxJoystickSize=0;
		public static final int SplitJoystickView_spacerSrc=4;
		public static final int SplitJoystickView_vertBgSrc=2;
		public static final int SplitJoystickView_vertHandleSrc=3;
	}
}
