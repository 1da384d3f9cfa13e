/*
 * Supplies a DelayedRemoveCollection with an insertion-ordered Trove hash set as its internal
 * store.
 */
package com.tallarix.gear.util;

import com.tallarix.common.connection.util.DelayedRemoveCollection;

import gnu.trove.set.hash.TLinkedHashSet;

import java.util.Collection;

public class DelayedRemoveOrderedSet<E> extends DelayedRemoveCollection<E> {

	public DelayedRemoveOrderedSet() {
		super(true);
	}
	
	@Override
	protected Collection<E> createInternalCollection(boolean thread_safe, int initial_size) {
		// The thread-safety flag is ignored, and the initial capacity never drops below 16.
		return new TLinkedHashSet<>(Math.max(initial_size,16));
	}

}
