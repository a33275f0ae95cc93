/*
 * Stand-in for the outside signing library's InvalidInputException, which no registry serves:
 * an unchecked exception that carries a message about bad input.
 */
package com.adobe.air;

public class InvalidInputException extends RuntimeException {
    public InvalidInputException(String msg) {
        super(msg);
    }
}
