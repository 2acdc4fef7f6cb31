/*
 * Public class with no fields, constructors or methods declared.
 */
package me.timos.model;

public class Tag {

}
