/*
 * Immutable single-value wrapper whose equality and hash code are taken from the wrapped value.
 */
package me.timos.holder;

public class ValueHolder<T> {
	private final T value;

	public ValueHolder(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof ValueHolder)) {
			return false;
		}
		ValueHolder <T> valueHolder = (ValueHolder<T>) object;
		// Two holders are equal exactly when their wrapped values are equal.
		return value.equals(valueHolder.getValue());
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}
}
