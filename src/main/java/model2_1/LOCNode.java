package model2_1;

import java.sql.SQLException;
import java.sql.Statement;

public class LOCNode implements Comparable{
   
    double depth,age;
    int bnd;
    public LOCNode(double depth,double age,int bnd){
        this.depth=depth;
        this.age=age;
        this.bnd=bnd;
    }
    
    
    
    
    //Stores the node to database
    final void store(SBdb sbdb,int wellID, int interpID) throws SQLException{
        try (Statement stmt=sbdb.getDatabase().createStatement()) {
            // The row is stored under getKey(), so a later change to depth or age breaks the match
            // unless setDatabaseKey has recorded the stored key.
            String sql="INSERT INTO "+sbdb.DBTableName("LOCNODE")+" (well_id,interp_id,node_key,depth,age,bnd) VALUES ("+wellID+","+interpID+",'"+getKey()+"',"+depth+","+age+","+bnd+")";
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
    }
    
    final void delete(SBdb sbdb,int wellID, int interpID) throws SQLException{
        
        // Throws before any SQL is built when wellID is below 1 or interpID is negative.
        if(wellID < 1 || interpID < 0)
            throw new IllegalArgumentException("Illegal arguments to LOC.deleteNode: wellID is " + wellID + ", interpID is: " + interpID);
        
     
        String sql="DELETE FROM "+sbdb.DBTableName("LOCNODE")+" WHERE interp_id="+interpID+" AND well_id="+wellID+" AND node_key='"+getDeletionKey()+"'";
        try (Statement stmt=sbdb.getDatabase().createStatement()) {
            stmt.executeUpdate(sbdb.modQuery(sql));
        }
    }
    
    
    
    
    
    
    
    //======================================
    //Getters & setters
    //======================================
     LOCNode(LOCNode rhs){
        this.depth=rhs.depth;
        this.age=rhs.age;
        this.bnd=rhs.bnd;
    }
    public double getDepth(){
        return depth;
    }
    public double getAge(){
        return age;
    }
    String getKey(){
        return getNodeKey(depth,age);    
    }
    public int getBnd(){
        return bnd;
    }
    
    private String databaseKey = null;
    
    /* The database key stores the key the node was stored under: this may differ from the
     * key rebuilt from its current age and depth, and lets the node be deleted after
     * those have changed.
     */
    public void setDatabaseKey(String key)
    {
    	databaseKey = key;
    }
    
    /*
    Returns the original database key for the node if it is available, otherwise the reconstructed
    key based on age and depth.
    */
    String getDeletionKey()
    {
    	if(databaseKey == null || databaseKey.isEmpty())
    		return getKey();
    	
    	return databaseKey;
    }
    
    public String getBoundaryType(){
        return IGDIntervalZone.getBoundary(bnd);

    }

    public int compareTo(Object o){
      LOCNode node = (LOCNode)o;
      if (depth<node.depth){
          return -1;
      } else if (depth > node.depth){
          return 1;
      } else {
          // Nodes whose depth and age round to the same key compare as equal, so a sorted set
          // keeps only one of them.
          if (node.getKey().equals(getKey())){
              return 0;
          }else if ((int)(node.getDepth() * 1000) == (int)(depth * 1000)){
              //Same depth: order by age unless only one node has a disconformable boundary
        	  if(IGDIntervalZone.isDisconformableBnd(bnd) == IGDIntervalZone.isDisconformableBnd(node.bnd))
        		  return age > node.getAge() ? 1 : -1;
        	  
        	  return IGDIntervalZone.isDisconformableBnd(node.bnd) ? 1 : -1;
              
              
          }else{
        	  return -1;
          }
      }
    }
    
   static String getNodeKey(double depth,double age){
       // Key resolution is 0.001. Depth 1234.5 and age 65.2 give "1244500-065200". The +10000
       // offset keeps the depth part non-negative for depths down to -10.
       String ageSuffix = String.format("%06d", Math.round(age * 1000));
       return (Math.round(depth*1000+10000) + "-"+ageSuffix);
   }
}
