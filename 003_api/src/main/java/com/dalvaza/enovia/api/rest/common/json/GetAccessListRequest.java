/*
 * Request payload carrying a source and an optional since-date string, which the one-argument
 * constructor leaves null; getShortDescription reports only the source, e.g.
 * GetAccessListRequest{source: s1}.
 */
package com.dalvaza.enovia.api.rest.common.json;

public class GetAccessListRequest implements Payload {
	private final String sinceDate;
	private final String source;
	
	public GetAccessListRequest(String source) {
		this.sinceDate = null;
		this.source = source;
	}
	
	public GetAccessListRequest(String sinceDateString, String source) {
		this.sinceDate = sinceDateString;
		this.source = source;
	}

	public String getSinceDate() {
		return this.sinceDate;
	}
	
	public String getSource() {
		return this.source;
	}

	/**
	 * @see com.dalvaza.enovia.api.rest.common.json.Payload#getShortDescription()
	 */
	@Override
	public String getShortDescription() {
		return "GetAccessListRequest{source: " + this.source + '}';
	}

}
