/*
 * Checked exception that always carries one fixed message, whatever string the constructor
 * receives.
 */
package main.exceptions;

public class ParameterNotFoundException extends Exception {
    public ParameterNotFoundException(String message) {        
        super("Platfrorm Properties Parameter not found"); 
    }
}
