package com.evsavel.guides.maps;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsavel.guides.R;

import org.osmdroid.views.overlay.OverlayItem;

/**
 * A view representing a MapView marker information balloon.
 * <p>
 * This class depends on the layout resource layout/balloon_overlay.xml.
 * </p>
 */
public class OsBalloonOverlayView<Item extends OverlayItem> extends FrameLayout {

	/** The layout containing all the content for the balloon. */
	private LinearLayout layout;
	/** The title field for this balloon. Hidden if the item has no title. */
	private TextView title;
	/** The snippet field for this balloon. Hidden if the item has no snippet. */
	private TextView snippet;

	/**
	 * Construct a new OsBalloonOverlayView.
	 * 
	 * @param context The Android application context
	 * @param balloonBottomOffset The bottom padding (in pixels) to be applied when rendering this view. 
	 * 		Used to account for an offset in the anchor ItemizedOverlay's default marker or marker hotspot.
	 */
	public OsBalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);

		// Ten pixels on each side; the bottom padding of balloonBottomOffset keeps the balloon
		// clear of the marker's anchor point.
		setPadding(10, 0, 10, balloonBottomOffset);
		
		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);
		
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Because a root is given, the children are attached to it and the root is returned, so
		// the lookups below find them.
		View v = inflater.inflate(R.layout.balloon_overlay, layout);
		title = (TextView) v.findViewById(R.id.balloon_item_title);
		snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);

		ImageView close = (ImageView)v.findViewById(R.id.close_img_button);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides only the inner layout; this frame stays, and setData makes the content
				// visible again.
				layout.setVisibility(GONE);
				
			}
		});
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;

		addView(layout, params);
	}

	/**
	 * Sets the view data from a given overlay item.
	 * 
	 * @param item The overlay item containing the relevant view data (title and snippet)
	 */
	public void setData(Item item) {
		// Restore visibility first, since closing the balloon left the layout gone.
		layout.setVisibility(VISIBLE);
		// Only a null title hides the field; an empty title is still shown.
		if (item.getTitle() != null) {
			title.setVisibility(VISIBLE);
			title.setText(item.getTitle());
		} else {
			title.setVisibility(GONE);
		}
		if (item.getSnippet() != null) {
			snippet.setVisibility(VISIBLE);
			snippet.setText(item.getSnippet());
		} else {
			snippet.setVisibility(GONE);
		}

		
	}

}
