package com.jalbevo.lss.to;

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
				.append(", \"name\":\"").append(name).append('"')
				.append(", \"email\":\"").append(email).append('"')
				.append(", \"designation\":\"").append(designation).append('"')
				.append('}')
				.toString();
	}
}
