/*
 * Callback that receives four edge coordinates, in left, top, right, bottom order.
 */
package com.teldaza.android.materialnews;

public interface SizeListener{
	public void setBounds(final int left, final int top, final int right, final int bottom);
}
