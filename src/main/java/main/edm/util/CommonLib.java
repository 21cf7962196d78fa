/*
 * Declares no fields or methods; only the implicit constructor exists.
 */
package main.edm.util;

public class CommonLib {
}
