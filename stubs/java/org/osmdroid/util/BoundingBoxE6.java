/* Stand-in for the changed osmdroid library that the project used (not the one on Maven Central): a plain map, no tiles drawn. */
package org.osmdroid.util;

public class BoundingBoxE6 {
	final int north, east, south, west;

	public BoundingBoxE6(double west, double south, double east, double north) {
		this.west = (int) (west * 1E6);
		this.south = (int) (south * 1E6);
		this.east = (int) (east * 1E6);
		this.north = (int) (north * 1E6);
	}

	/** The point moved inside the box; a box with no area leaves it as it is. */
	public GeoPoint bringIntoBounds(GeoPoint p) {
		if (north <= south || east <= west) {
			return p;
		}
		return new GeoPoint(Math.max(south, Math.min(north, p.getLatitudeE6())), Math.max(west, Math.min(east, p.getLongitudeE6())));
	}
}
