package com.evsavel.guides.maps;

import android.view.View;

import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * The offline map's twin of BalloonItemizedOverlay: an overlay owning a balloon that other
 * overlays hide when they open theirs.
 */
public abstract class OsBalloonItemizedOverlay extends Overlay {

	protected OsBalloonOverlayView<OverlayItem> balloonView;

	public void hideBalloon() {
		if (balloonView != null) {
			balloonView.setVisibility(View.GONE);
		}
	}
}
