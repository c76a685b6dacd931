/*
 * Swaps its adapter for null when it leaves the window, so a detached list no longer keeps the
 * adapter attached to it.
 */
package syvito.somaligabay;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		// The base detach work runs first; passing true to swapAdapter also clears the views it
		// already holds.
		super.onDetachedFromWindow();
		// Release the adapter once the view leaves the window.
		swapAdapter(null, true);
	}
}
