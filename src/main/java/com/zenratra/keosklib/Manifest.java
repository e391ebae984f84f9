package com.zenratra.keosklib;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /** Permission to receive Cloud to Device messages. */
        public static final String C2D_MESSAGE="com.zenratra.keosklib.permission.C2D_MESSAGE";
        /**
         * The app's generated Manifest class declares the same payment permission string.
         */
        public static final String PAYMENT="com.zenratra.keosklib.PAYMENT";
    }
}
