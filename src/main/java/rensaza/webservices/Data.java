package rensaza.webservices;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The record of a Mikrotax name query: its id, taxon name and citation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Data {

	private String id;
	private String taxon;
	private String citation;

	public String getId() { return id; }

	public String getTaxon() { return taxon; }

	public String getCitation() { return citation; }
}
