package com.zenratra.keosklib.util;

import com.zenratra.keosklib.XmlModel;

import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

/**
 * Matcher for xml framework. Converts "1" or "true" in any case to true, everything else to false.
 * 
 * 
 * @see org.simpleframework.xml.transform.Matcher
 */
public class CustomBooleanMatcher implements Matcher, XmlModel {

	@Override
	public Transform<?> match(Class type) throws Exception {
		if (type == Boolean.class) {
			return new CustomBooleanTransform();
		}

		// Returning null leaves every other type to the framework's default transforms.
		return null;
	}

	private static class CustomBooleanTransform implements Transform<Boolean> {

		@Override
		public Boolean read(String value) throws Exception {
			// A null value, "yes" or "0" all read as false. "TRUE" reads as true.
			if ("1".equals(value) || "true".equalsIgnoreCase(value)) {
				return Boolean.valueOf(true);
			}
			return Boolean.valueOf(false);
		}

		@Override
		public String write(Boolean value) throws Exception {
			// Always writes "true" or "false", never "1".
			return value.toString();
		}
	}
}
