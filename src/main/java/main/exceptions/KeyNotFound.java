/*
 * Checked exception whose message is always "Property Not Found", whatever string is passed.
 */
package main.exceptions;

public class KeyNotFound extends Exception {
    public KeyNotFound(String message) {
        super("Property Not Found");
     }
}
