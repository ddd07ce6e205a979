/*
 * Checks FooterGridView as a two-column grid with one footer at a fixed 400 x 800 px. The grid
 * helper sets the columns, then the footer, then the adapter, and lays the view out before a test
 * reads its children. One test grows the adapter and lays out again; the other gives no adapter.
 */
package jp.co.fenrovex.ic.CANONiMAGEGATEWAY.opa.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The album grid's footer rows (FooterGridView, as AlbumActivity uses it on tablets): a
 * two-column grid with one footer, laid out at 400 x 800 px.
 */
@RunWith(RobolectricTestRunner.class)
public class FooterGridViewTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private FooterGridView grid(ListAdapter adapter, View footer) {
		FooterGridView grid = new FooterGridView(context);
		grid.setNumColumns(2);
		grid.addFooterView(footer);
		grid.setAdapter(adapter);
		layout(grid);
		return grid;
	}

	/**
	 * Runs two passes of measure then layout with exact specs, so each layout uses the size its
	 * measure just set.
	 */
	private static void layout(View grid) {
		for (int pass = 0; pass < 2; pass++) {
			grid.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
			grid.layout(0, 0, 400, 800);
		}
	}

	@Test
	public void itemsAddedBelowFullRowsTakeTheFooterRowsPlacesWithTheirOwnViews() {
		ArrayAdapter<String> items = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
				new ArrayList<>(Arrays.asList("a", "b", "c", "d")));
		FooterGridView grid = grid(items, new TextView(context));
		items.addAll("e", "f");
		layout(grid);
		// Four items in two columns fill two rows at children 0 to 3, so e, the fifth item, must
		// be child 4.
		assertEquals("e", ((TextView) grid.getChildAt(4)).getText().toString());
	}

	@Test
	public void aGridWithoutAnAdapterShowsItsFooter() {
		View footer = new TextView(context);
		FooterGridView grid = grid(null, footer);
		// The footer is not a direct child of the grid; its parent is the grid's first child.
		assertSame(grid.getChildAt(0), footer.getParent());
	}
}
