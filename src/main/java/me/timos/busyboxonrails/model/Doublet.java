/*
 * Holds a key and value fixed at construction, which Gson serializes under the names key and
 * value; two pairs are equal when both parts match by their own equals.
 */
package me.timos.busyboxonrails.model;

import com.google.gson.annotations.SerializedName;

public class Doublet<K,V> {
    @SerializedName("key")
    private final K key;
    @SerializedName("value")
    private final V value;

    public Doublet(K key, V value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        // A null or non-Doublet argument throws here instead of returning false.
        if (!(o instanceof Doublet)) {
            throw new IllegalArgumentException("Wrong class type");
        }
        Doublet d = (Doublet) o;
        return key.equals(d.getKey()) && value.equals(d.getValue());
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
