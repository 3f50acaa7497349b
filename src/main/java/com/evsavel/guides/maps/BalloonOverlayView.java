package com.evsavel.guides.maps;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;
import com.evsavel.guides.R;

/**
 * A view representing a MapView marker information balloon.
 * <p>
 * This class depends on the layout resource layout/balloon_overlay.xml.
 * </p>
 */
public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout
{

	/** The layout containing all the content for the balloon. */
	private LinearLayout layout;
	/** The title field for this balloon. Hidden if the item has no title. */
	private TextView title;
	/** The snippet field for this balloon. Hidden if the item has no snippet. */
	private TextView snippet;

	/**
	 * Construct a new BalloonOverlayView.
	 * 
	 * @param context The Android application context
	 * @param balloonBottomOffset The bottom padding (in pixels) to be applied when rendering this view. 
	 * 		Used to account for an offset in the anchor ItemizedOverlay's default marker or marker hotspot.
	 */
	public BalloonOverlayView(Context context, int balloonBottomOffset)
	{
		super(context);

		// Ten pixels of side padding; the bottom padding lifts the balloon by balloonBottomOffset
		// so it sits above the marker's anchor point rather than over it.
		setPadding(10, 0, 10, balloonBottomOffset);
		
		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);
		
				
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root, inflate attaches the layout's children to that root and returns
		// the root itself, so the lookups below search inside it.
		View v = inflater.inflate(R.layout.balloon_overlay, layout);
		title = (TextView) v.findViewById(R.id.balloon_item_title);
		snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);

		ImageView close = (ImageView) v.findViewById(R.id.close_img_button);
		close.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Only the inner layout is hidden, not this frame; setData shows it again for the
				// next item.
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
	public void setData(Item item)
	{
		// Reset first, because the close button may have hidden the layout.
		layout.setVisibility(VISIBLE);
		// Only a null title hides the field; an empty string still shows an empty row.
		if (item.getTitle() != null)
		{
			title.setVisibility(VISIBLE);
			title.setText(item.getTitle());
		}
		else
		{
			title.setVisibility(GONE);
		}
		if (item.getSnippet() != null)
		{
			snippet.setVisibility(VISIBLE);
			snippet.setText(item.getSnippet());
		}
		else
		{
			snippet.setVisibility(GONE);
		}

		
	}

}
