/*
 * Iterator contract with extra moves: steps by k, steps backward and copies itself. Every method
 * is abstract, so subclasses define all movement.
 */
package com.talmetra.ceshape.highLevelMesh;

import java.util.Iterator;

public abstract class CyclicIterator<T> implements Iterator<T>
{
	abstract boolean hasNext(int k);
	abstract boolean next(int k);
	
	abstract boolean hasPrevious();
	abstract Object previous();
	
	abstract boolean hasPrevious(int k);
	abstract Object previous(int k);
	
	abstract CyclicIterator<T> copy();

	@Override
	public abstract boolean hasNext();

	@Override
	public abstract T next();

	@Override
	public abstract void remove();
}
