// Stands in for the host application's com.talmetra.coords.IToFromWorld.
package com.talmetra.coords;

/** Converts between a T and world coordinates (x east, y up, z south). */
public interface IToFromWorld<T> {
	double[] toWC(T t) throws ProjectionException;

	T fromWC(double[] coord) throws ProjectionException;
}
