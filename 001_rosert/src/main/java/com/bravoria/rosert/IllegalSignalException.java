/*
 * Unchecked exception that adds no message or fields of its own.
 */
package com.bravoria.rosert;

public class IllegalSignalException extends RuntimeException { }
