/*
 * Holds a client satisfaction entry's site id, name, email and designation, and toString renders
 * them as one JSON object. The three text fields pass through StringUtils.escape, while the site
 * id is inserted unescaped.
 */
package com.jalbevo.lss.to;

import com.jalbevo.lss.utils.StringUtils;

public class ClientSatisfaction {
	private String site;
	private String name;
	private String email;
	private String designation;

	public ClientSatisfaction(final String site) {
		this.site = site;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setDesignation(String designation) {
		this.designation = designation;
	}

	@Override
	public String toString() {
		return new StringBuilder()
				.append("{\"siteId\":\"").append(site).append('"')
				.append(", \"name\":\"").append(StringUtils.escape(name)).append('"')
				.append(", \"email\":\"").append(StringUtils.escape(email)).append('"')
				.append(", \"designation\":\"").append(StringUtils.escape(designation)).append('"')
				.append('}')
				.toString();
	}
}
