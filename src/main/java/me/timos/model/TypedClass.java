/*
 * Immutable pairing of an integer code with a Class object, read back through two getters.
 */
package me.timos.model;

public class TypedClass {
	private final int code;
	private final Class targetClass;

	public TypedClass(int code, Class targetClass) {
		this.code = code;
		this.targetClass = targetClass;
	}

	public int getCode() {
		return code;
	}

	public Class getTargetClass() {
		return targetClass;
	}
}
