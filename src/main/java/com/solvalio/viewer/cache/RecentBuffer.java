package com.solvalio.viewer.cache;

/**
 * Fixed-size, oldest-first buffer; slot 0 holds the least recent item and the last slot the most
 * recent.
 */
public class RecentBuffer {
	protected Object items[];

	public RecentBuffer(int s) {
		items = new Object[s];
	}

	/**
	 * On a new item the oldest is evicted and returned; it is null while the buffer still has
	 * empty slots.
	 */
	public synchronized Object pushItem(Object item) {
		synchronized (items) {
			// An item already in the buffer is moved to the end and nothing is returned.
			// Otherwise the first item is dropped and returned.
			if (moveToEnd(item))
				return null;
			else {
				Object temp = items[0];
			
				// Shift items so it now fits at the end
				for (int i = 1; i < items.length; i++) {
					items[i-1] = items[i];
				}
				
				items[items.length-1] = item;
				
				return temp;			
			}
		}
	}
	
	public synchronized boolean isFull(){
		for (int i = 0; i < items.length; i++) {
			if (items[i] == null)
				return false;
		}
		
		return true;
	}

	/**
	 * Matches by identity, not equals(); the moved item becomes most recent and later items shift
	 * down one slot.
	 */
	public synchronized boolean moveToEnd(Object item) {
		synchronized (items) {
			int position = -1;
			
			for (int i = 0; i < items.length; i++) {
				if (items[i] == null)
					continue;
				else if (items[i] == item){
					position = i;
					break;
				}
			}
			
			if (position > -1){
				// Shift items 
				for (int i = position+1; i < items.length; i++) {
					items[i-1] = items[i];
				}
				
				items[items.length-1] = item;
			}

			return position > -1;
		}
	}
	
	/**
	 * Returns the live array, so callers see and can change the buffer contents without locking.
	 */
	public synchronized Object[] getItems(){
		return items;
	}
}
