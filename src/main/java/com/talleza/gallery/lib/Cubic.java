/*
 * Cubic ease-out: start plus end times ((time/duration - 1)^3 + 1).
 */
package com.talleza.gallery.lib;

public class Cubic
{
	public static float easeOut(float time, float start, float end, float duration)
	{
		return end * ((time = time / duration - 1F) * time * time + 1) + start;
	}
}
