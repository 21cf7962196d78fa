/*
 * Holds SQL statements as static strings whose ? placeholders callers bind by position. The public
 * statements update a task or process row after a run. The protected ones read rows keyed by
 * bdi_attrib_938 or bdi_attrib_223.
 */
package main.IPC_9999;

public class Constants {
	/**
	 * Stamps bdi_attrib_568 with the database clock, sets bdi_attrib_569 to 100 and clears
	 * bdi_attrib_572 for the task id bound to the only placeholder. The left outer join keeps
	 * every bdi_tbl_34 row, so it does not narrow the update.
	 */
	public static final String UPDATE_SUCCESS_TASKS = "UPDATE bdi_tbl_34 left outer join bdi_tbl_45 on bdi_attrib_564=bdi_attrib_938 \r\n" + 
            "SET \r\n" + 
            "    bdi_attrib_568 = NOW(),\r\n" + 
            "    bdi_attrib_569 = 100, bdi_attrib_572 = null \r\n" + 
            "WHERE\r\n" + 
            "    bdi_attrib_560 = ?;";
    /**
     * Parameter 1 is the message written to bdi_attrib_572 and parameter 2 is the task id;
     * bdi_attrib_569 becomes 25.
     */
    public static final String UPDATE_ERROR_TASKS = "UPDATE bdi_tbl_34 \r\n" + 
            "SET \r\n" + 
            "    bdi_attrib_568 = NOW(),\r\n" + 
            "    bdi_attrib_569 = 25,\r\n" + 
            "    bdi_attrib_572 = ?\r\n" + 
            "WHERE\r\n" + 
            "    bdi_attrib_560 = ?;";
    /**
     * This statement and UPDATE_LOG_PATH both bind bdi_attrib_1036 first and the process id
     * second. They differ only in the bdi_attrib_974 value: 31 here and 1 there.
     */
    public static final String UPDATE_ERROR_PROCESS = "UPDATE bdi_tbl_45 \r\n" + 
            "SET \r\n" + 
            "    bdi_attrib_974 = 31,bdi_attrib_1036 = ? \r\n" + 
            "WHERE\r\n" + 
            "    bdi_attrib_938 = ?;";
    public static final String UPDATE_LOG_PATH = "UPDATE bdi_tbl_45 \r\n" + 
            "SET \r\n" + 
            "    bdi_attrib_1036 = ?,bdi_attrib_974 = 1 \r\n" + 
            "WHERE\r\n" + 
            "    bdi_attrib_938 = ?;";
    public static final String GETEMAILINFO="SELECT bdi_attrib_1031 from bdi_tbl_45 where bdi_attrib_938=?";
    /**
     * The two address queries differ only in which flag column, bdi_attrib_5809 here or
     * bdi_attrib_5808 below, must equal 1.
     */
    protected static final String GETATTACHEMAILADDRESS = "Select bdi_attrib_5800, bdi_attrib_5801, bdi_attrib_5802 from bdi_tbl_100 "
	    	+ "where bdi_attrib_5809=1 and bdi_attrib_938 = ?";
    protected static final String GETNOTIFYEMAILADDRESS = "Select bdi_attrib_5800, bdi_attrib_5801, bdi_attrib_5802 from bdi_tbl_100 "
	    	+ "where  bdi_attrib_5808=1 and bdi_attrib_938 = ?";
    protected static final String FIND_EMAIL_HOST = "SELECT bdi_attrib_115, bdi_attrib_116, bdi_attrib_117 FROM bdi_tbl_16";
    protected static final String GETFILEINFO = "SELECT a.bdi_attrib_1033, a.bdi_attrib_1035, b.bdi_attrib_223 FROM bdi_tbl_53 a inner join bdi_tbl_49 b on a.bdi_attrib_1100 = b.bdi_attrib_1100 where a.bdi_attrib_1033 is not null and a.bdi_attrib_938 =?";
    protected static final String queryForConnectionnew = "SELECT bdi_attrib_224 FROM bdi_tbl_20 where bdi_attrib_223=?"; 
}
