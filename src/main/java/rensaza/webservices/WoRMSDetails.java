/*
 * Holds one attribute record that Jackson fills from JSON, ignoring any fields not declared here;
 * the getters are the only way to read it.
 */
package rensaza.webservices;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One attribute of a WoRMS taxon (AphiaAttributesByAphiaID): its type, value and reference.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WoRMSDetails {

	/**
	 * The JSON key is written "AphiaID", which does not match the field name, so the mapping is
	 * named explicitly.
	 */
	@JsonProperty("AphiaID")
	private Integer aphiaID;
	private String measurementType;
	private String measurementValue;
	private String reference;

	public Integer getAphiaID() { return aphiaID; }

	public String getMeasurementType() { return measurementType; }

	public String getMeasurementValue() { return measurementValue; }

	public String getReference() { return reference; }
}
