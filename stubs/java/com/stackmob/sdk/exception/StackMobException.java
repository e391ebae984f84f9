/*
 * Stand-in for the StackMob SDK's StackMobException (a defunct backend service, served by no
 * registry): a failed request, with its reason.
 */
package com.stackmob.sdk.exception;

public class StackMobException extends Exception {
    public StackMobException(String message) {
        super(message);
    }
}
