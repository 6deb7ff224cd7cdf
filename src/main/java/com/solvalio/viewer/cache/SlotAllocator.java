/*
 * Tracks the render requests that own cache slots. takeFreeSlot evicts the first non-null entry,
 * clears its slot and returns that slot number, or -1 if every entry is empty.
 */
package com.solvalio.viewer.cache;

/**
 * A RecentBuffer that allocates available slots
 */
public class SlotAllocator extends RecentBuffer {
	public SlotAllocator(int size) {
		super(size);
	}

	/*
	 * returns slot number freed
	 */
	public synchronized int takeFreeSlot() {
		int poolIndex = -1;
		synchronized (items) {
			for (int i = 0; i < items.length; i++) {
				if (items[i] != null) {
					poolIndex = ((RenderRequest) items[i]).getSlot();
					((RenderRequest) items[i]).setSlot(-1);
					items[i] = null;
					break;
				}
			}
		}
		return poolIndex;
	}
}
