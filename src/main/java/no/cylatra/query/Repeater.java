/*
 * Holds the pieces of one repeat() call: the fragment with a :name[] placeholder, the conjunction
 * placed between its per-element copies, and the text placed before the first copy.
 */
package no.cylatra.query;

public class Repeater {
	private String conjunction;
	private String prepend;
	private String sql;
	
	public Repeater(String conjunction, String prepend, String sql) {
		this.conjunction = conjunction;
		this.prepend = prepend;
		this.sql = sql;
	}
	
	public String getConjunction() {
		return conjunction;
	}
	
	public void setConjunction(String conjunction) {
		this.conjunction = conjunction;
	}
	
	public String getPrepend() {
		return prepend;
	}
	
	public void setPrepend(String prepend) {
		this.prepend = prepend;
	}
	
	public String getSql() {
		return sql;
	}
	
	public void setSql(String sql) {
		this.sql = sql;
	}
}
