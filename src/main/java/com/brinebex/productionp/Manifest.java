package com.brinebex.productionp;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /** Permission to receive Cloud to Device messages. */
        public static final String C2D_MESSAGE="com.brinebex.productionp.permission.C2D_MESSAGE";
        /**
         * The payment permission keeps the library's package name, not this app's.
         */
        public static final String PAYMENT="com.zenratra.keosklib.PAYMENT";
    }
}
