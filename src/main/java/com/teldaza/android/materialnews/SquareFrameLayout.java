/*
 * Measures itself as a square, taking the side from the measure specs it receives or, when both
 * specs give size 0, from a normal measuring pass.
 */
package com.teldaza.android.materialnews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout{

	public SquareFrameLayout(Context context){
		super(context);
	}

	public SquareFrameLayout(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
	}

	public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Both sizes 0: measure normally, then shrink to the smaller measured side; children keep
		// the sizes from that first pass.
		if(width == 0 && height == 0){ // No size given for either dimension
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int smallsize = Math.min(getMeasuredWidth(), getMeasuredHeight());
			setMeasuredDimension(smallsize, smallsize);
		}else{
			int useSpecSize;
			// For example width 0 and height 300 give 300, while width 400 and height 600 give
			// 400.
			if(width == 0 || height == 0){
				// One of dimensions has no size, choose the largest
				useSpecSize = Math.max(width, height);
			}else{
				// Choose the smaller dimension.
				useSpecSize = Math.min(width, height);
			}

			// EXACTLY on both sides forces the square whatever the original modes were, so an
			// AT_MOST 600 height still yields 400.
			int useSpec = MeasureSpec.makeMeasureSpec(useSpecSize, MeasureSpec.EXACTLY);
			super.onMeasure(useSpec, useSpec);
		}
	}
}
