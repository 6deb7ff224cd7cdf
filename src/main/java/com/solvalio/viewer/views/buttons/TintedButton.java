/*
 * Icon button that shows its selected state by multiplying its background with red, and removes
 * that filter when deselected. ImageButton then records the state.
 */
package com.solvalio.viewer.views.buttons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

public abstract class TintedButton extends IconButton {

	public TintedButton(Context context) {
		super(context);
	}

	public TintedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setSelected(boolean selected) {
		// Needs a background drawable, because getBackground is used without a null check.
		if (selected)
			getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
		else
			getBackground().setColorFilter(null);
		
		super.setSelected(selected);
	}
}
