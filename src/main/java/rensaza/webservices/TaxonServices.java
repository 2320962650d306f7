package rensaza.webservices;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.List;

import model2_1.Taxon;

public class TaxonServices {

	//taxonomy web service types
	public static final int MIKTROTAX = 0;
	public static final int WORMS = 1;
	
	/**
	 * Indexed by the service constants above, so the order of these names must match MIKTROTAX = 0
	 * and WORMS = 1.
	 */
	static final String[] SERVICE_NAMES = new String[]{"Mikrotax/Nannotax", "WoRMS"};
	
	/**
	 * Queries taxonomy servers for references for a taxon
	 * @param services
	 * @param taxon
	 * @throws IOException 
	 */
	public static void wsQueryTaxon(List<Integer> services,
			Taxon taxon) throws IOException, MalformedURLException, SQLException {
		
		//try each service and stop if one returns a value
		for (int service : services) {
			switch (service) {
				case MIKTROTAX:
					//check main
					if (wsQueryMicrotax(taxon, "main") != null)
						return;
					//check cat
					wsQueryMicrotax(taxon, "cat");
					//stop if a reference was returned
					if (taxon.getReference(false) != null)
						return;
					
					break;
				case WORMS:
					// The returned citation is ignored; success is judged only by whether the
					// taxon now holds a reference.
					wsQueryWoRMS(taxon);
					//stop if a reference was returned
					if (taxon.getReference(false) != null)
						return;
					
					break;
			}
		}
	}
	
	/**
	 * Query Mikrotax/Nannotax for reference and url, storing them to taxon
	 * @param taxon
	 * @param dbSource
	 * @return	String citation returned, or null
	 * @throws IOException 
	 * @throws MalformedURLException 
	 */
	private static String wsQueryMicrotax(Taxon taxon, String dbSource) throws MalformedURLException, IOException, SQLException {
		
		//get the taxon name query url
		String taxonNameSearch = 
						taxon.toString(false, false).replaceAll(" ", "%20") + "";
		// Only spaces are encoded, so "Genus species" becomes "Genus%20species"; other characters
		// go into the URL unchanged.
		String urlString = System.getProperty("rensaza.mikrotax.url", "http://www.mikrotax.org") + "/system/api.php?name="
				+ taxonNameSearch + "&db=" + dbSource;
		System.out.println("URL: " + urlString);
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Accept", "application/json");

		// A 400 counts as not found. Any other non-200 code throws a RuntimeException, which also
		// ends the loop in wsQueryTaxon.
		if (conn.getResponseCode() != 200) {
			//Bad request is not found
			if (conn.getResponseCode() == 400) {
				System.out.println(urlString);
				return null;
			} else
				throw new RuntimeException("Failed : HTTP error code : "
						+ conn.getResponseCode());
		}

		// The catch order is required: MismatchedInputException extends JsonMappingException, and
		// both it and JsonParseException extend IOException. The finally also runs after the
		// returns inside the try.
		try {

		    ObjectMapper mapper = new ObjectMapper();
			MikrotaxQuery query = mapper.readValue(conn.getInputStream(), MikrotaxQuery.class);
			
			//Check response status
			if (query.getStatus() == 200) {
				//Check if a record was found
				if (query.getStatusMessage().contains("Not Found")) {
					return null;
				}
				
				//Record found
				else {
					Data data = query.getData();
					
					//store reference and link from Mikrotax
					String citation = data.getCitation();
					// The text after the last '>' is kept, so "<i>Name</i> Author, 1900" becomes
					// "Author, 1900". If there is no '>' and no taxon in the data, the raw value
					// is stored, which may be null or empty.
					if (citation != null && !citation.isEmpty() && citation.contains(">"))
						citation = citation.substring(citation.lastIndexOf(">") + 1).trim();
					//"" returned for no reference, or a reference without ">"
					else if (data.getTaxon() != null) {
						citation = "<no citation>";
					}

					//store reference
					String source = "Mikrotax";
					if (dbSource.equals("cat"))
						source += " (orig. catalogue)";
					// The reference is always overwritten, but the URL below is only filled when
					// the taxon has none, so an earlier URL is kept.
					taxon.setReference(source, citation);
					
					//store URL
					if (data.getId() != null && !data.getId().isEmpty() && 
								(taxon.getURL(false) == null || taxon.getURL(false).isEmpty()))
						taxon.setURL("http://www.mikrotax.org/pforams/index.php?id=" + data.getId(), false);
					
					return citation;
				}
			}
		//Failed to return requested
		} catch (MismatchedInputException e) {
			//ignored, null is returned
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			conn.disconnect();
		}

		return null;
	}
	
	/**
	 * Queries WoRMS for a citation and fossil occurrence, and updates reference and URL fields for this taxon
	 * @param taxon
	 * @return	String citation returned
	 * @throws IOException 
	 * @throws MalformedURLException 
	 */
	private static String wsQueryWoRMS(Taxon taxon) throws MalformedURLException, IOException, SQLException {
		
		//get the taxon name query url
		String taxonNameSearch = 
						taxon.toString(false, false).replaceAll(" ", "%20") + "";
		String urlString = System.getProperty("rensaza.worms.url", "http://www.marinespecies.org") + "/rest/AphiaIDByName/" + taxonNameSearch + "?marine_only=false";
		System.out.println("URL: " + urlString);
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Accept", "application/json");

		// No content, multiple matches, not found and bad request all return null without touching
		// the taxon.
		if (conn.getResponseCode() != 200) {
			//No content, treated as not found
			if (conn.getResponseCode() == 204) {
				System.out.println(urlString);
				return null;
			}
			//Multiple records returned
			else if (conn.getResponseCode() == 206) {
				System.out.println(urlString);
				return null;
			}
			else if (conn.getResponseCode() == 404) {
				System.out.println(urlString);
				return null;
			}
			else if (conn.getResponseCode() == 400) {
				System.out.println(urlString);
				return null;
			}
			else
				throw new RuntimeException("Failed : HTTP error code : "
						+ conn.getResponseCode());
		}

		try {
			//response is just the aphiaID
			byte[] buffer = new byte[20];
			conn.getInputStream().read(buffer);
			String aphiaString = new String(buffer, StandardCharsets.UTF_8);
			int aphiaID = Integer.parseInt(aphiaString.trim());
			conn.disconnect();
			
			//get the details
			urlString = 
					System.getProperty("rensaza.worms.url", "http://www.marinespecies.org") + "/rest/AphiaAttributesByAphiaID/" + aphiaID + "?include_inherited=true";
			System.out.println("URL: " + urlString);
			url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept", "application/json");
			if (conn.getResponseCode() != 200) {
				//No details returned
				if (conn.getResponseCode() == 204) {
					System.out.println("Failed to get details");
					return null;
				} else
					throw new RuntimeException("Failed to get aphiaID details : HTTP error code : "
							+ conn.getResponseCode());
			}
			
            ObjectMapper mapper = new ObjectMapper();
			WoRMSDetails[] details = mapper.readValue(conn.getInputStream(), WoRMSDetails[].class);
			
			String reference = null;
			// The first non-empty reference is used. Any "Fossil range" value then replaces it,
			// and the last such entry wins. An empty array leaves the reference null.
			for (WoRMSDetails detail : details) {
				
				if (reference == null) {
					//Use reference of first entry
					reference = detail.getReference();
					if (reference != null && !reference.isEmpty())
						reference = reference.trim();
					//"" returned for no reference
					else if (detail.getAphiaID() != null) {
						reference = "<no citation>";
					}
				}
				
				//store fossil range
				if (detail.getMeasurementType() != null && detail.getMeasurementType().equals("Fossil range")) {
					if (detail.getMeasurementValue() != null)
						reference = detail.getMeasurementValue();
				}
			}

			//store reference
			String source = "WoRMS";
			taxon.setReference(source, reference);
			
			//store URL
			if (taxon.getURL(false) == null || taxon.getURL(false).isEmpty())
				taxon.setURL("http://www.marinespecies.org/aphia.php?p=taxdetails&id=" + aphiaID, false);
			
			return reference;
		//Failed to return requested
		} catch (MismatchedInputException e) {
			//ignored, null is returned
		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			conn.disconnect();
		}

		return null;
	}
}
