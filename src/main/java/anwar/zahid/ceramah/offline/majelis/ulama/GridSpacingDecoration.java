/*
 * Turns the spacing from dp into pixels once, then gives every cell the same half on all four
 * sides, so two neighbouring cells together leave the full spacing between them.
 */
package anwar.zahid.ceramah.offline.majelis.ulama;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Even spacing in a grid: half the spacing on every side of each cell.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
	private final int halfSpacing;

	public GridSpacingDecoration(Context context, float spacingDp) {
		// The halving happens on the float before rounding: 10dp at density 1.5 is 15px, half is
		// 7.5, which rounds to 8px per side.
		halfSpacing = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp,
				context.getResources().getDisplayMetrics()) / 2);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
	}
}
