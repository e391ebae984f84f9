/*
 * Stand-in for the StackMob SDK's StackMobCallback (a defunct backend service, served by no
 * registry): the answer to a request, success with the reply's text or failure.
 */
package com.stackmob.sdk.callback;

import com.stackmob.sdk.exception.StackMobException;

public abstract class StackMobCallback {
    public abstract void success(String responseBody);

    public abstract void failure(StackMobException e);
}
