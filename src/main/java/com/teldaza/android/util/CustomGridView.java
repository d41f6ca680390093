/*
 * Extends GridView only to widen computeVerticalScrollOffset from protected to public, so code
 * outside the view can read the grid's vertical scroll offset; every constructor just forwards to
 * GridView.
 */
package com.teldaza.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class CustomGridView extends GridView {

	public CustomGridView(Context context) {
        super(context);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomGridView(Context context, AttributeSet attrs, int styledef) {
        super(context, attrs, styledef);
    }

    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }
}
