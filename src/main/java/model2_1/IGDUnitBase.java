package model2_1;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import util.AgeFormat;
import util.SBException;
import util.SbugsLink;
import util.SortEntry;
import util.status.MergeStatus;
import util.status.SbugsStatus;

/**
 * Common base for scheme units. Units order and compare by their sort entry (upper age, hierarchy,
 * lower age, upper-cased name), and the status is worked out lazily or from a linked unit.
 */
public abstract class IGDUnitBase implements SortEntry, IGDUnitClass, SbugsStatus, Comparable,  SbugsLink {

	/** The SBdb instance to which this {@code IGDUnitBase} belongs */
	final SBdb sbdb;
	private final int schID;
	private final int unitID; // unit ID (0 if not stored)
	private int hier; 
	private String name = "";
	private Audit audit = new Audit();
	
	/**
	 * Subclasses and updateStatusLink write this field directly, so getStatus only fills in
	 * UNKNOWN and leaves any other value alone.
	 */
	Color status = UNKNOWN; // resolved to STORED or NOTSTORED in getStatus
	IGDUnitBase link=null;
	
	/**
	 * Ages are multiplied by this before becoming integers, so 1.23454 becomes 1234540.
	 */
	final static double AGE_PRECISION = 1e6;

	/**
	 * Creates a new <code>IGDUnitBase</code> object.
	 * 
	 * @param sbdb the <code>SBdb</code> instance to which this
	 *        UnitBase belongs
	 * @param schID the ID of the chronostratigraphic scheme
	 * @param unitID the DB ID of this unit (0 if not stored)
	 */
	IGDUnitBase(final SBdb sbdb, final int schID, final int unitID) {
		this.sbdb = sbdb;
		this.schID =  schID;  
		this.unitID = unitID;   
	}

	/**
	 * Creates a unit with the hierarchy, name, audit and status of the builder.
	 */
	IGDUnitBase(final Builder b, final int schID, final int unitID) {
		this(b.getModel(), schID, unitID);
		setHier(b.getHier());
		setName(b.getName());
		setAudit(b.getAudit());
		status = b.status;
	}

	/**
	 * @return the schID
	 */
	
	public int getSchID() {
		return schID;
	}

	/**
	 * @return the unitID
	 */
	public int getUnitID() {
		return unitID;
	}

	@Override
	public int getHier() {
		return hier;
	}

	/**
	 * @param hier the hier to set
	 */
	final void setHier(final int hier) {
		this.hier = hier;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	final void setName(final String name) {
		// Null is stored as "", so getName never returns null.
		String newName = name;
		if (newName == null) {
			newName = "";
		}
		this.name = newName;
	}

    /**
     * Renaming is only allowed in the workspace, meaning the SBdb is not connected. The name is
     * stored as given, without the truncation and whitespace compaction that Builder.name applies.
     */
    public void updateWsName(String name) throws SBException {
    	if (sbdb.isConnected()) {
    		throw new SBException("Attempt to update unit name outside workspace");
    	}
    	if (name == null || name.isEmpty()) {
    		throw new SBException("Attempt to update unit:" + getName() +" with empty string");
    	}
    	setName(name);

    }
    
	/**
	 * The cast truncates toward zero rather than rounding, so 1.2345679 gives 1234567 where
	 * roundAndPadAge gives 1234568. Ages above about 2147.48 saturate at Integer.MAX_VALUE.
	 */
	int getUageInt() {
		return (int) ((getUage()) * AGE_PRECISION);
	}

	int getLageInt() {
		return (int) ((getLage()) * AGE_PRECISION);
	}

    @Override
    public String toString() {
        return getName();
    }

    public String toString(boolean useAge) {
    	return toString(useAge, AgeFormat.MA);
    }

	public String toString(boolean useAge, AgeFormat ageFormat) {
    	if (useAge) {
            return getName() + " (" 
                 + ageFormat.toAgeString(getUage(),2) + " - " 
                 + ageFormat.toAgeString(getLage(),2) + ")";        		
    	} else {
    		return toString();
    	}
    }

	public abstract String getAbr();
	
	/** 
	 * Returns a sort entry in the form [uage]-[hier]-[lage]-[name], where
	 *  uage and lage are scaled by {@code AGE_PRECISION}, rounded and padded with leading zeros to 10 characters 
	 *  
	 * @see  util.SortEntry#getSortEntry()
	 */
	@Override
	public String getSortEntry() {
		// Uses the fields directly, so the result matches what a Builder with the same values
		// returns.
		return getSortEntry(getUage(), getLage(), hier, name);
	}
	
	/** {@inheritDoc} */
	@Override
	public abstract IGDUnitBase getLink();
	
	/**
	 * Returns the status of this {@code IGDUnitBase} as one of the values:
	 * {@code STORED, PARTSTORED, NOTSTORED, UNKNOWN, CONFLICT} 
	 * <br>
	 * If the status is <code>UNKNOWN</code> (the default value) and the schID <> 0
	 * then this is reset to <code>STORED</code> if the unitID <> 0, otherwise to <code>NOTSTORED</code>.
	 */
	public Color getStatus() {
		// With schID 0 the status stays UNKNOWN. Once resolved, the value is kept, since unitID is
		// final.
		if (status == UNKNOWN && getSchID() != 0) {
			if (getUnitID() != 0) {
				status = STORED;
			} else {
				status = NOTSTORED;
			}
		}
		return status;
	}
	
	/**
	 * Returns the text string used to describe the unit's status;
	 * by default this is the unit's name.
	 */
	public String statusString() {
		return toString();
	}

	/** {@inheritDoc} */
	@Override    
	public boolean isFuncEquivalent(final SortEntry e) {
		// Matching sort entries are enough. Otherwise names are compared ignoring case. The cast
		// throws ClassCastException if e is not an IGDUnitBase and the sort entries differ.
		if (getSortEntry().compareTo(e.getSortEntry()) == 0) {
			return true;
		}
		final IGDUnitBase unit = (IGDUnitBase) e;
		return (name.toUpperCase().equals(unit.getName().toUpperCase())); 
	}

	public Date getCreated() {

		// A new Date is returned so callers cannot change the audit timestamp.
		return new Date(audit.created.getTime());
	}

	public int getCreator() {
		return audit.creator;
	}

	/**
	 * Returns the date of the last update as a <code>Date</code> object.
	 * 
	 * @return the update <code>Date</code>
	 */
	Date getUpdated() {
		return new Date(audit.updated.getTime());
	}

	/**
	 * @param audit the audit to set
	 */
	void setAudit(final Audit audit) {
		this.audit = audit;
	}
	
    /**
     * Returns the <code>Audit</code> instance associated with this <code>IGDUnitBase</code>.
     * 
     * @return the <code>Audit</code>
     */
	final Audit getAudit() {
		return this.audit;
	}
	
	/**
	 * Sets the linked unit and updates the status.
	 * <p>
	 * Note that it is permitted to set a link to null.
	 *  
	 * @param linkUnit the (possibly) linked unit
	 * @param schemeUnits the units of the scheme
	 */
	public void setLink(final IGDUnitBase linkUnit, final List<IGDUnitBase> schemeUnits) {
		// The link must be assigned first, because updateStatusLink reads it.
		link = linkUnit;
		updateStatusLink(schemeUnits);
	}
	
	/**
	 * Returns a sort entry for use when sorting or comparing units. 
	 * The sort entry has the form
	 * [uage]-[hier]-[lage]-[name], where the ages are scaled by {@code AGE_PRECISION}, 
	 * rounded and padded to 10 characters with leading zeros.
	 * 
	 * @param u_age the upper age
	 * @param l_age the lower age
	 * @param hier the hierarchy
	 * @param name the name
	 * @return the String sort entry
	 */
	static String getSortEntry(final double u_age, final double l_age, final int hier, final String name) {
		final String uAge = roundAndPadAge(u_age);
		final String lAge = roundAndPadAge(l_age);
		// For example, uage 1.23454, hier 3, lage 2.5 and name "Abc" give
		// "0001234540-3-0002500000-ABC". Hier is not padded, so units with equal upper age compare
		// hier as text ("10" sorts before "2"). Text order matches numeric order only for
		// non-negative ages below 10000, which scale to at most 10 digits.
		final String entry = uAge + '-' + hier + '-' + lAge + '-' + name.toUpperCase();
		return entry;
	}
	
	/**
	 * Scales the age by {@value #AGE_PRECISION}, rounds it to the nearest integer
	 * and pads the result with leading zeros to 10 characters, so age 1.23454 
	 * is encoded as 0001234540.
	 */
	static String roundAndPadAge(final double age) {
		
		// Rounds to the nearest unit, so 1.23454 scales to 1234540.
		final long ageInt = Math.round(age*AGE_PRECISION);
		String ageString = ""+ageInt;
		// pad initial string with leading zeros to length 10;
		while (ageString.length()<10) {
			ageString = '0' + ageString; 
		}	
		return ageString;
	}

    /** {@inheritDoc} */
	@Override
	public int compareTo(final Object o) {
        // Any other kind of object is reported as sorting after this unit.
        if (o instanceof IGDUnitBase) {
            final IGDUnitBase comp = (IGDUnitBase)o;
            return (this.getSortEntry().compareTo(comp.getSortEntry()));
        } else {
            return -1;
        }
    }

	/**
	 * Insert a new unit into a list of units, in agewise sort order.
	 * The new {@code unit} is appended to {@code units} if no entry with a greater
	 * sort order is found. 
	 * 
	 * @param unit the {@code IGDUnitBase} to be inserted
	 * @param units the {@code List<IGDUnitBase>} into which <code>unit</code> is to be inserted
	 */
	static synchronized void insert(final IGDUnitBase unit, final List<IGDUnitBase> units) {
		// The list must already be in sort-entry order. The new unit goes before the first
		// strictly greater entry, so it follows any entries with an equal sort entry. The lock is
		// on the class, not on the list.
		boolean inserted = false;
		int i = 0;
		for (final IGDUnitBase u : units) {
			if (u.getSortEntry().compareTo(unit.getSortEntry()) > 0) {
				// The loop breaks right after adding, because iterating on after modifying the
				// list would throw ConcurrentModificationException.
				units.add(i, unit);
				inserted = true;
				break;
			}
			i++;
		}
		if (!inserted) {
			units.add(unit);
		}

	}

	abstract void delete(Statement stmt)  throws SQLException;
	abstract void storeDB(final int schID, final Statement stmt) throws SQLException;
	/** {@inheritDoc} */	
	@Override
	public abstract Color getColour();
	
	abstract void updateStatusLinkSubclass(List<IGDUnitBase> schemeUnits);
	
	public abstract void copyLink();
	
	/**
	 * The status is rebuilt from STORED. A case-insensitive name mismatch means CONFLICT. An age
	 * differing by more than 1e-3 means CONFLICT, unless this unit's own age is at most 1e-3,
	 * which gives PARTSTORED. The lower age is only checked when the upper ages agree, and
	 * subclass checks run only when the names and both ages agree.
	 */
	void updateStatusLink(List<IGDUnitBase> schemeUnits) {
		if (link != null) {
			status = STORED;
			if (!getName().toUpperCase().equals(link.getName().toUpperCase())) {
				status = MergeStatus.merge(status, CONFLICT);
			} else {
				if (Math.abs(getUage() - link.getUage()) > 1.0e-3) {
					if (getUage() > 1.0e-3) {					
						status = MergeStatus.merge(status, CONFLICT);
					} else {						
						status = MergeStatus.merge(status, PARTSTORED);
					}
				} else if (Math.abs(getLage() - link.getLage()) > 1.0e-3) {
					if (getLage() > 1.0e-3) {					
						status = MergeStatus.merge(status, CONFLICT);
					} else {
						status = MergeStatus.merge(status, PARTSTORED);
					}
				} else { // names and ages match: subclass-specific checks
					updateStatusLinkSubclass(schemeUnits);
				}
			}
		} else {
			// Clearing the link always resets the status to NOTSTORED.
			status = NOTSTORED;
		}
	}

	
	/**
	 * Sets the analyst of this <code>IGDUnitBase</code> instance. 
	 * <p>
	 * If the {@code SBdb} is connected, throws <code>SBException</code>.
	 * 
	 * @param analyst the <code>Userdef</code> instance corresponding to the analyst
	 * @throws  SQLException 
	 */
	void setAnalyst(final Userdef analyst) throws SQLException, SBException {
		// A null sbdb is allowed here and counts as the workspace.
		if (sbdb != null && sbdb.isConnected()) {
			throw new SBException("Attempt to set analyst on connected database for scheme unit: "+this); // should not happen
		}
		audit.setAnalyst(analyst.getUsrID());		
	}

	/**
	 * -1 means not yet counted. Both counters are cached until a refresh is requested.
	 */
	private int nOccs=-1; // transient counter for number of occurrences
	private int nCorrOccs=-1; // transient counter for number of correlation trendlines
	/**
	 * Returns the number of references to this {@code IGDUnitBase}, either as an 
	 * upper or lower zone constraint, for the IGD which "owns" the unit
	 * 
	 * @return the number of references
	 * @throws SQLException if the lookup fails
	 */	
	public int getNoccs(boolean refresh) throws SQLException {
		if (nOccs < 0 || refresh) {
			// The count is reset before the query, so a null or disconnected SBdb yields 0, and
			// that 0 is cached.
			nOccs = 0;
			if (sbdb != null && sbdb.isConnected()) {
				try (Statement stmt = sbdb.getDatabase().createStatement()) {
					// The table depends on the subclass. The unit counts whether it appears as the
					// upper or the lower zone.
					String sql = "SELECT count(top_id) AS nOccs FROM " + 
					        sbdb.DBTableName(this instanceof LithostratUnit ? "IGD_LSTRAT" : "IGD") +
						" WHERE sch_id=" + schID + 
					    " AND (upp_zone=" + getUnitID() + " OR low_zone=" + getUnitID() + ")";		
					final ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
					if (rs.next()) {
						nOccs = rs.getInt("nOccs");
					}
				}
			}
		} 
		return nOccs;
	}
	
	/**
	 * Returns the number of correlation trendlines that cite this unit. 
	 * 
	 * @return the number of occurrences
	 * @throws SQLException if the lookup fails
	 */	
	public int getNCorrLines(boolean refresh) throws SQLException {
		if (nCorrOccs < 0 || refresh) {
			nCorrOccs = 0;
			if (sbdb != null && sbdb.isConnected()) {
				try (Statement stmt = sbdb.getDatabase().createStatement()) {
					// Only igd_id is matched here, with no scheme filter.
					String sql = "SELECT count(CORRSCH_ID) AS nOccs FROM " +
								sbdb.DBTableName("CHTLN_UNIT")+
								" WHERE igd_id=" + getUnitID();		
					final ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
					if (rs.next()) {
						nCorrOccs = rs.getInt("nOccs");
					}
				}
			}
		} 
		return nCorrOccs;
	}
		
	/**
	 * Returns a <code>List</code> of the wells in which this unit is referenced
	 * as an upper or lower zone.
	 * <br>
	 * Each entry is evaluated as (well_name(well_code)).
	 * 
	 * @return the <code>List<String></code>
	 * @throws SBException if the {@code SBdb} is null or not connected
	 * @throws SQLException 
	 */
	public List<String> getOccs() throws SQLException, SBException {
		// This list is not cached: every call queries the database.
		if (sbdb != null && sbdb.isConnected()) {
			String sql = "SELECT DISTINCT v.well_id,w.well_name,v.well_code FROM " +
						sbdb.DBTableName(this instanceof LithostratUnit ? "IGD_LSTRAT" : "IGD")+" i,"+
						sbdb.DBTableName("WELL_IDENT")+" v,"+
						sbdb.DBTableName("WELLS")   +" w"+
						" WHERE (i.upp_zone="+getUnitID()+" OR i.low_zone="+getUnitID()+")"+
						" AND i.well_id=v.well_id AND v.well_code=w.well_code"+
						" ORDER BY well_name";			
			// Closing the Statement also closes its ResultSet.
			try (Statement stmt = sbdb.getDatabase().createStatement()) { // java 7
					final ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
					final List<String> occs = new ArrayList<>();
					while (rs.next()) {
						rs.getInt("well_id");
						occs.add(rs.getString("well_name") + "(" + rs.getString("well_code") + ")");
					}
					return occs;
				}

		} else {
			throw new SBException("Attempt to get occurrences when connection is: "+sbdb);
		}
	}

	/**
	 * A negative value makes the next getNoccs call query again.
	 */
	public void setNoccs(int i) {
		nOccs=i;
	}
	
	abstract void writeXML(BufferedWriter writer, int segEnd, int email, List<IGDUnitBase> schemeUnits) throws IOException;
	abstract void writeDEX(FileWriter writer, String schName, int longArr) throws IOException;
	
	//---------------------------------------------------------------
	//                     IGDUnitBase.Builder
	//---------------------------------------------------------------
	
    /**
     * The Builder class for an IGDUnitBase.
     *  
     * (static to avoid circularity problems with IGDUnit subclass)
     */
    public abstract static class Builder implements IGDUnitClass {
        final SBdb sbdb;
        private int hier;
        private String name = "";
        private Audit audit = new Audit();
        Color status = SbugsStatus.UNKNOWN;
        /**
         * Defaults to 0, unlike the unit's -1 "not counted" marker.
         */
        private int nOccs;

        /**
         * Creates a new Unit.Builder instance.
         * 
         * @param sbdb the SBdb connection to which the unit will be copied
         */
        Builder(final SBdb sbdb) {
        	if (sbdb == null) {
        		throw new IllegalArgumentException("Illegal argument to IGDUnit.Builder: sbdb must not be null");
        	}
            this.sbdb = sbdb;
        }

        /**
         * Set the hier of the <code>IGDUnitBase</code>.
         * Ignored if zero or a negative number.
         * 
         * @param hier the hier
         * @return the updated <code>Builder</code>
         */
        public Builder hier(final int hier) {
            // Values of zero or below leave hier at 0, which validateFields then rejects.
            if (hier > 0) {
                this.hier = hier;
            }
            return this;
        }

        /**
         * Set the Name of the <code>IGDUnitBase</code> (default "").
         * If the name is longer than 80 characters, it is truncated.
         * <br>
         * Multiple white space is compacted to single and trimmed.
         * 
         * @param name the Name
         * @return the updated <code>Builder</code>
         */
         public Builder name(final String name) {
        	 if (name != null) {  
        		 String newName = name;
        		 // Truncation happens before trimming and compaction, so leading or repeated
        		 // spaces count toward the 80 characters and the result may be shorter than 80.
        		 if (newName.length() > 80) {
        			 newName = newName.substring(0,80);
        		 }
        		 // compact multiple white space and trim
        		 this.name = newName.trim().replaceAll("\\s+", " ");
        	 } else {
        		 this.name="";
        	 }
        	 return this;
         }
        
         /**
          * Set the <code>Audit</code> info for the <code>IGDUnitBase</code> being built.
          * 
          * @param audit the <code>Audit</code> instance, or null for the default
          * @return the updated <code>Builder</code>
          */
         public Builder audit(final Audit audit) {
        	 if (audit != null) {
        		 this.audit = audit;
        	 }
        	 return this;
         }
        
         /**
          * Sets the status of the <code>IGDUnitBase</code>.
          * Ignored if null.
          * 
          * @param status the status
          * @return the the <code>Builder</code> to be updated
          */         
         Builder status(final Color status) {
        	 if (status != null) {
        		 this.status = status;
        	 }      	 
        	 return this;
         }
        	 
         /**
          * Upper age is the younger one, so it must not exceed the lower age. Equal ages are
          * accepted.
          */
         void validateFields() {
     		if (name.isEmpty()) {
    			throw new IllegalStateException("Attempt to build IGD Unit with empty name");
    		}        	 
        	if (hier < 1) {
        		throw new IllegalStateException("Attempt to build IGD Unit '"+name+"' with illegal hierarchy: "+hier);
        	}

         	if (getUage() > getLage()) {
        		throw new IllegalStateException("Attempt to build IGD Unit '"+name+"'"
        			+" with upper age greater than lower age");				
         	}
         }   
         
         IGDUnitBase build(final int ID, final int schID) {
        	 // Both IDs must be positive. Unsaved units (ID 0) are built through the unit
        	 // constructor, not here.
        	 if (ID <= 0) {
        		 throw new IllegalArgumentException("Cannot build IGDUnit with ID " + ID);
        	 }
        	 if (schID <= 0) {
        		 throw new IllegalArgumentException("Cannot build IGDUnit with schID " + schID);
        	 }
             try {
            	 validateFields();
             } catch (IllegalStateException e) {
            	 // The scheme ID is added to the message so failures during bulk loads can be
            	 // traced.
            	 throw new IllegalStateException(e.getMessage() + " (scheme ID: "+schID+")");
             }
             if (status == SbugsStatus.UNKNOWN) {
            	 // An unknown status only produces a warning. The unit later resolves it in
            	 // getStatus.
            	 System.out.println("WARNING: building IGDUnit with unknown status...");
             }
            
            return buildThis(ID, schID);
         }
         
         /**
          * Builds the <code>IGDUnitBase</code> subclass instance with the values
          * of the calling <code>Builder</code>.
          * 
          * @param ID the unit ID
          * @param schID the scheme ID
          * @return the new <code>IGDUnitBase</code>
          */
         abstract IGDUnitBase buildThis(final int ID, final int schID);
         /**
          * Builds the unit and stores it in the database.
          */
         IGDUnitBase store(final int ID, final int schID) throws SQLException, SBException {
             final IGDUnitBase unit = build(ID, schID);
             unit.storeDB(schID, null);
             return unit;
         }
         
         /**
          * Creates a <code>Builder</code> from an existing <code>IGDUnitBase</code> instance 
          * on the specified <code>SBDB</code>. The status is set to <code>Stored</code> 
          * and the <code>Audit</code> is copied from the
          * original, up-dated to the new database if needed  
          * 
          * @param base the original <code>IGDUnitBase</code>
          * @param sbdb the new <code>SBDB</code>
          * @return the new <code>Builder</code>
          * @throws SQLException 
          * @throws SBException 
          */
         public static Builder copyOf(final IGDUnitBase base, final SBdb sbdb) throws SQLException, SBException {
             // Subclass-specific fields are copied first. The common fields follow, and then the
             // status.
             Builder builder;
             if (base instanceof IGDUnit) {
            	 IGDUnit unit = (IGDUnit) base;
            	 IGDUnit.Builder b = new IGDUnit.Builder(sbdb, unit);
            	 b.age(true, new IGDAge(unit.getUigdAge()));
            	 b.age(false, new IGDAge(unit.getLigdAge()));
            	 b.abr(unit.getAbr()).colour(unit.getColour());
            	 b.comments(unit.getComments());
            	 builder = b;
             } else if (base instanceof Chron) {
            	 Chron chron = (Chron) base;            	 
            	 builder = new Chron.Builder(sbdb, chron).
            			 polarity(chron.getPolarity()).
            			 uAge(chron.getUage()).
            			 lAge(chron.getLage());
             } else if (base instanceof LithostratUnit) {
            	 LithostratUnit lu = (LithostratUnit) base;            	 
            	 LithostratUnit.Builder b = new LithostratUnit.Builder(sbdb, lu);
        	 b.age(lu.getAges()).x(lu.getXs()).colour(lu.getColour()).abr(lu.getAbr()).lithology(lu.getLithology())
        		    .bnd(true, lu.getUBnd().getBndInt()).bnd(false, lu.getLBnd().getBndInt());
        	 builder=b;
             } else {
            	 throw new IllegalArgumentException("Can't copy IGDUnitBase: "+base);
             }

             // The Audit is copied rather than shared, so changes to the new unit's audit do not
             // reach the original.
             builder.hier(base.getHier()).name(base.getName()).audit(new Audit(base.getAudit()));
             builder.status = SbugsStatus.STORED; // copying from original, so must be stored
             // The audit is remapped only when copying from a different, disconnected SBdb (a
             // workspace) into a connected one. Other cases keep the plain copy.
             if (builder.sbdb != base.sbdb && !base.sbdb.isConnected()) {
                 if (builder.sbdb.isConnected()) {
                     builder.audit(new Audit(builder.sbdb, base.sbdb, base.getAudit()));
                 } // otherwise just copy the original audit
             }     
             return builder;
         }
         
         /**
          * Returns the ID of the unit that was copied to this Builder.
          * 
          * @return the original ID
          */
         public abstract int getOriginalID();
        
        /** {@inheritDoc} */
		@Override
        public abstract Color getColour();
        
        @Override
        public String getSortEntry() {
            return (IGDUnitBase.getSortEntry(getUage(), getLage(), hier, name));
        }
        
        public void setNOccs(int nOccs) {
            this.nOccs = nOccs;
        }
        
        @Override
        public int getHier() {
            return hier;
        }

        /**
         * Returns the set name of the IGDUnit <code>Builder</code>.
         * 
         * @return the name 
         */
        @Override
        public String getName() {
            return name;
        }
        
        /**
         * Returns the model in which the <code>IGDUnitBase</code> is being built.
         * 
         * @return the <code>SBdb</code> instance
         */
        SBdb getModel() {
        	return sbdb;
        }
        
        /**
         * Returns the <code>Audit</code> instance associated with this <code>IGDUnitBase</code> (builder).
         * 
         * @return the <code>Audit</code>
         */
    	Audit getAudit() {
    		return this.audit;
    	}
    	
    	public Date getModified() {
    		return this.audit.modified;
    	}
        public String getModifier() {
            try {
                // A modifier of zero or below means none is recorded. A lookup failure also yields
                // "".
                if (this.audit.modifier <= 0) {
                    return "";
                }
                Userdef user = sbdb.getUser(this.audit.modifier);
                return user == null ? "" : user.getAbr();
            } catch (SQLException ex) {
                ex.printStackTrace();
                return "";
            }
        }
        
        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {
            return name;
        }

		public int getNOccs() {
			return nOccs;
		}
		
    }

	//---------------------------------------------------------------
	//                   end IGDUnitBase.Builder
	//---------------------------------------------------------------
    
}
