/* Stand-in for the changed osmdroid library that the project used (not the one on Maven Central): a plain map, no tiles drawn. */
package org.osmdroid;

/**
 * Empty here, whereas osmdroid's interface declares string and bitmap getters.
 */
public interface ResourceProxy {
}
