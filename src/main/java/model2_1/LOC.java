package model2_1;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Line of correlation of a well interpretation: a depth/age curve of nodes in depth order.
 */
public class LOC {

    private Audit audit = new Audit();
    private final TreeSet<LOCNode> nodes = new TreeSet<>();

    /**
     * Loads the curve of a well interpretation from LOC and its nodes from LOCNODE.
     */
    LOC(SBdb sbdb, int wellID, int interpID) throws SQLException {
        String sql = "SELECT " + Audit.sqlFieldString() + " FROM " + sbdb.DBTableName("LOC")
                + " WHERE well_id=? AND interp_id=?";
        try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            stmt.setInt(1, wellID);
            stmt.setInt(2, interpID);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) audit = new Audit(rs);
        }
        sql = "SELECT node_key,depth,age,bnd FROM " + sbdb.DBTableName("LOCNODE")
                + " WHERE well_id=? AND interp_id=? ORDER BY depth";
        try (PreparedStatement stmt = sbdb.getDatabase().prepareStatement(sbdb.modQuery(sql))) {
            stmt.setInt(1, wellID);
            stmt.setInt(2, interpID);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                LOCNode node = new LOCNode(rs.getDouble("depth"), rs.getDouble("age"), rs.getInt("bnd"));
                // Keeps the stored key, so the node can still be deleted after it is edited.
                node.setDatabaseKey(rs.getString("node_key"));
                nodes.add(node);
            }
        }
    }

    /**
     * @return depth of the shallowest node in metres, 0 when there are no nodes
     */
    public double getTopDepth() {
        return nodes.isEmpty() ? 0 : nodes.first().getDepth();
    }

    /**
     * @return depth of the deepest node in metres, 0 when there are no nodes
     */
    public double getBaseDepth() {
        return nodes.isEmpty() ? 0 : nodes.last().getDepth();
    }

    /**
     * @return the nodes in ascending depth order
     */
    public Iterator<LOCNode> getNodeIterator() {
        return nodes.iterator();
    }

    /**
     * Set the analyst recorded in the audit details; not written to the database here.
     */
    void setAnalyst(Userdef analyst) {
        audit.setAnalyst(analyst.getUsrID());
    }
}
