/*
 * Lets code close an osmdroid overlay's balloon through hideBalloon alone, whatever the concrete
 * subclass.
 */
package com.evsavel.guides.maps;

import org.osmdroid.views.overlay.Overlay;

/**
 * The offline map's twin of BalloonItemizedOverlay: an overlay owning a balloon that other
 * overlays hide when they open theirs.
 */
public abstract class OsBalloonItemizedOverlay extends Overlay {

	public abstract void hideBalloon();
}
