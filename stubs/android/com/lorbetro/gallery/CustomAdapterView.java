// Stand-in for the EcoGallery widget's adapter-view base: the parent type and item-selection listener that EcoGallery reports to.
package com.lorbetro.gallery;

import android.view.View;
import android.widget.Adapter;

public interface CustomAdapterView<T extends Adapter> {

	/**
	 * onItemSelected follows the gallery's own selection callbacks; onItemSelectedWithStoppingScrollEventTime
	 * comes once the selection has settled (at once without scrolling, else when the scrolling stops).
	 */
	public interface OnItemSelectedListener {
		void onItemSelected(CustomAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(CustomAdapterView<?> parent);

		void onItemSelectedWithStoppingScrollEventTime(CustomAdapterView<?> parent, View view, int position, long id,
				long stoppingScrollEventTime);
	}
}
