/*
 * Result type with no fields, for outcomes that carry no data.
 */
package me.timos.busyboxonrails.result;

public class EmptyResult {

}
