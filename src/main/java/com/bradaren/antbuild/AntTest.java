/*
 * Prints a fixed greeting to standard output and nothing more.
 */
package com.bradaren.antbuild;

public class AntTest {
	public static void main(String[] args) {
		System.out.println("hello");
	}
}
