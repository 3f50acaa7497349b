/*
 * Interface with one no-argument dispose method for implementers to provide.
 */
package com.talleza.gallery.lib;

public interface IDisposable
{
	abstract void dispose();
}
