/*
 * Immutable generic pair that Gson serializes under the names "key" and "value". Equality and
 * hashing use both parts, so the pair can serve as a map key or set element.
 */
package me.timos.holder;

import com.google.gson.annotations.SerializedName;

public class KeyValuePair<K, V> {
	@SerializedName("key")
	private final K key;
	@SerializedName("value")
	private final V value;

	public KeyValuePair(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof KeyValuePair)) {
			return false;
		}
		// The cast is unchecked, so the type arguments are not compared; the parts are compared
		// with their own equals.
		KeyValuePair<K, V> keyValuePair = (KeyValuePair<K, V>) object;
		return key.equals(keyValuePair.getKey()) && value.equals(keyValuePair.getValue());
	}

	@Override
	public int hashCode() {
		// Folds the two hashes as key*31+value, so pairs that are equal under equals also hash
		// alike.
		return key.hashCode() * 31 + value.hashCode();
	}
}
