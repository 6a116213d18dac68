/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalverel;

public class list {
}
