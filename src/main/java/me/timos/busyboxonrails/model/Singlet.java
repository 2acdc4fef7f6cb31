/*
 * Wraps one value fixed at construction; equality delegates to the wrapped value's equals.
 */
package me.timos.busyboxonrails.model;

public class Singlet<T> {
    private final T value;

    public Singlet(T value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        // A null or non-Singlet argument throws instead of returning false.
        if (!(o instanceof Singlet)) {
            throw new IllegalArgumentException("Wrong class type");
        }
        Singlet s = (Singlet) o;
        return value.equals(s.getValue());
    }

    public T getValue() {
        return value;
    }
}
