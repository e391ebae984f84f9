/*
 * Maps only the reply's success attribute; strict = false ignores other content, and a missing
 * attribute leaves success false, which Statistics reads as a failure.
 */
package com.zenratra.keosklib.statistics;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The statistics server's reply to a visit, e.g. {@code <response success="true"/>}.
 */
@Root(name = "response", strict = false)
public class VisitResponseObject {

	@Attribute(required = false)
	private boolean success;

	public boolean isSuccess() {
		return success;
	}
}
