package model2_1;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

import util.SB;

/**
 * An event of a composite standard (a CMPSTDEV row): the dictionary event, its type and its
 * composite standard unit (CSU).
 */
public class CompositeStandardEvent {

	private SBEvent event;
	private SBEvent.EventType type;
	private double csu;
	Audit audit = new Audit();

	private CompositeStandardEvent(Builder b) {
		event = b.event;
		type = b.type;
		csu = b.csu;
		if (b.audit != null)
			audit = new Audit(b.audit);
	}

	public SBEvent getEvent() {return event;}
	public int getEvID() {return event.getEvID();}
	public char getEvType() {return type.getChar();}
	public double getCSU() {return csu;}

	void setSBEvent(SBEvent event) {this.event = event;}
	void setType(SBEvent.EventType type) {this.type = type;}

	void setUpdated(int updater, Date updated) {
		audit.updater = updater;
		audit.updated = updated;
	}

	/**
	 * Retypes the stored occurrences of an event in all composite standards, as SBdb.updateSBEvent
	 * does for the loaded ones: all become single, or tops (updateSingleToTops true) or bases.
	 *
	 * @return true if any row was changed
	 */
	static boolean updateType(SBdb sbdb, int evID, boolean isSingle, Boolean updateSingleToTops) throws SQLException {
		if (!sbdb.isConnected())
			return false;
		SBEvent.EventType type = isSingle ? SBEvent.EventType.SINGLE
				: (updateSingleToTops != null && updateSingleToTops) ? SBEvent.EventType.TOP : SBEvent.EventType.BASE;
		Audit audit = new Audit();
		String sql = "UPDATE "+sbdb.DBTableName("CMPSTDEV")+" SET ev_type=?,"
				+ audit.sqlUpdate(sbdb, null, false)+" WHERE ev_id=?";
		try (PreparedStatement pStmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
			pStmt.setString(1, String.valueOf(type.getChar()));
			pStmt.setInt(2, evID);
			return pStmt.executeUpdate() > 0;
		}
	}

	void writeXML(BufferedWriter out, int indent) throws IOException {
		String ind = SB.getXMLIndent(indent);
		String ind2 = SB.getXMLIndent(indent + 3);
		out.write(ind+"<StandardEvent Name=\""+SB.getXMLstring(event.getName())+"\">\n");
		out.write(ind2+"<EventID>"+event.getEvID()+"</EventID>\n");
		out.write(ind2+"<Type>"+type.getChar()+"</Type>\n");
		out.write(ind2+"<CSU>"+csu+"</CSU>\n");
		audit.writeXML(out, indent + 3);
		out.write(ind+"</StandardEvent>\n");
	}

	@Override
	public String toString() {
		return event.getName()+" ("+type.toString()+")";
	}

	/**
	 * Builder for the events of a composite standard; CompositeStandard builds and stores them.
	 */
	public static class Builder {
		private SBEvent event;
		private SBEvent.EventType type = SBEvent.EventType.SINGLE;
		private double csu;
		private Audit audit;

		public Builder() {}

		public static Builder copyOf(CompositeStandardEvent ev) {
			Builder b = new Builder().event(ev.event).type(ev.type).csu(ev.csu);
			b.audit = new Audit(ev.audit);
			return b;
		}

		public Builder event(SBEvent event) {this.event = event; return this;}
		public Builder type(SBEvent.EventType type) {this.type = type; return this;}
		public Builder csu(double csu) {this.csu = csu; return this;}
		Builder audit(Audit audit) {this.audit = audit; return this;}

		SBEvent getEvent() {return event;}

		CompositeStandardEvent build() {
			if (event == null)
				throw new IllegalStateException("Attempt to build composite standard event with no event");
			if (type == null)
				throw new IllegalStateException("Attempt to build composite standard event with no type");
			return new CompositeStandardEvent(this);
		}
	}
}
