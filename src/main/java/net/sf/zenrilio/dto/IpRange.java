package net.sf.zenrilio.dto;

/**
 * A trusted IP range: a machine signing in from it gets a super certificate.
 */
public class IpRange {
	String id = null;
	String filter = null;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getFilter() {
		return filter;
	}
	public void setFilter(String filter) {
		this.filter = filter;
	}
}
