/*
 * Holds one image attachment and prints it as a JSON object with the keys content, fileName and
 * mimeType.
 */
package com.jalbevo.lss.to;

import com.jalbevo.lss.utils.StringUtils;

public class ImageDetails {
	private final String content;
	private final String name;
	private final String mimeType;

	public ImageDetails(final String content, final String name, final String mimeType) {
		// Escaped once here, so getContent returns the escaped form and toString does not escape
		// it again.
		this.content = StringUtils.escape(content);
		this.name = name;
		this.mimeType = mimeType;
	}

	public String getContent() {
		return content;
	}

	@Override
	public String toString() {
		return new StringBuilder()
				.append("{\"content\":\"").append(content).append("\"")
				.append(", \"fileName\":\"").append(name).append("\"")
				.append(", \"mimeType\":\"").append(mimeType).append("\"")
				.append('}')
				.toString();
	}
}
