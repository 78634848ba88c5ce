/*
 * Array-backed list whose public fields expose its storage, so callers reading items up to size
 * rely on the rule that slots 0..size-1 hold the elements. The array starts absent and grows by
 * growth slots whenever add or insert would exceed capacity, and removal shifts later elements
 * left. Lookups compare by reference or equals.
 */
package ralrarex.android.util;

public final class GrowableList<T> {
	public int capacity;
	// 拡張するときに増やす長さ
	public int growth = 2;
	public T[] items;
	// 要素数
	public int size;
	/**
	 * Requires size > 0.
	 */
	public final T last() {
		return this.items[this.size - 1];
	}
	@SuppressWarnings("unchecked")
	public final void removeAt(int i) {
		this.items[i] = null;
		for (int a = (i + 1); a < this.size; ++a) {
			this.items[a - 1] = this.items[a];
		}
		this.size -= 1;
	}
	@SuppressWarnings("unchecked")
	public final void add(T item) {
		// 容量が足りなければ growth 分広げる
		if (this.size + 1 > this.capacity) {
			// With growth 2, capacity goes from 0 to 2 on the first add, to 4 on the third and to
			// 6 on the fifth; the copy is skipped while capacity is 0 because items is still null
			// then.
			T[] newArray = (T[]) new Object[this.capacity + this.growth];
			if (this.capacity > 0) {
				System.arraycopy(this.items, 0, newArray, 0, this.capacity);
			}
			this.items = newArray;
			this.capacity = this.items.length;
		}
		this.items[this.size] = item;
		this.size += 1;
	}
	@SuppressWarnings("unchecked")
	public final void insert(T item, int n) {
		// 容量が足りなければ growth 分広げる
		if (this.size + 1 > this.capacity) {
			T[] newArray = (T[]) new Object[this.capacity + this.growth];
			if (this.capacity > 0) {
				System.arraycopy(this.items, 0, newArray, 0, this.capacity);
			}
			this.items = newArray;
			this.capacity = this.items.length;
		}
		// Moves elements from the end backward so none is overwritten; n must be between 0 and
		// size.
		for (int a = (this.size - 1); a >= n; --a) {
			this.items[a + 1] = this.items[a];
		}
		this.items[n] = item;
		this.size += 1;
	}
	public final void clear() {
		if (this.items != null) {
			for (int i = 0; i < this.items.length; ++i) {
				// items.length >= capacity
				this.items[i] = null;
			}
			// Dropping the array means the next add starts again from capacity 0.
			this.items = null;
		}
		this.size = 0;
		this.capacity = 0;
	}
	/**
	 * A null item matches the first null element.
	 */
	public final boolean contains(T item) {
		boolean b = false;
		for (int i = 0; i < this.size; ++i) {
			if (this.items[i] == item || (item != null && item.equals(this.items[i]))) {
				b = true;
				break;
			}
		}
		return b;
	}
	public final int indexOf(T item) {
		int index = -1;
		for (int i = 0; i < this.size; ++i) {
			if (this.items[i] == item || (item != null && item.equals(this.items[i]))) {
				index = i;
				break;
			}
		}
		return index;
	}
	public final boolean remove(T item) {
		int index = this.indexOf(item);
		if (index == -1) {
			return false;
		}
		this.removeAt(index);
		return true;
	}
	@Override
	public final String toString() {
		return super.toString() + ":size=" + capacity;
	}
}
