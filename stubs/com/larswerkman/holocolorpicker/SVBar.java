package com.larswerkman.holocolorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// SKELETON: to be filled in (issue 3)
public class SVBar extends View {
	public SVBar(Context context, AttributeSet attrs) { super(context, attrs); }
}
