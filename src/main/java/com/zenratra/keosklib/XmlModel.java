package com.zenratra.keosklib;

/**
 * Marker for the classes that take part in the Simple XML model of the app's content.
 */
public interface XmlModel {
}
