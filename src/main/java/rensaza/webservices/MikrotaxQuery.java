package rensaza.webservices;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The JSON answer of the Mikrotax name query: a status, its message and the record found.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MikrotaxQuery {

	private int status;
	private String statusMessage;
	private Data data;

	public int getStatus() { return status; }

	public String getStatusMessage() { return statusMessage; }

	public Data getData() { return data; }
}
