package main.edm.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import main.exceptions.NullValueFound;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * PlatformDBUtil reads the connection parameters of a platform from the
 * metadata database and opens JDBC connections to that platform.
 */

public class PlatformDBUtil {
	
	static MetaDBUtil mdu = new MetaDBUtil();
	static LogHandler jdbcHandler = new LogHandler();
	static Logger logger = Logger.getLogger(PlatformDBUtil.class.getName());

	CommonFunction commfun = new CommonFunction();
	CommonLib commlib = new CommonLib();
	NullValueFound nve = new NullValueFound();
	
	/**
	 * Looks up platform p_id in the metadata database and picks one JSON connection string by
	 * integration type and service_id. It splits that string into an array: [0] db_type, then
	 * host, port, login, pwd, dbname. "ORACLE", in any case, adds sid at [6]. "AWS" holds access_key,
	 * secret_key, region, bucket, directory instead. Returns null if the metadata connection
	 * cannot be opened or an SQLException or ParseException is caught.
	 */
	public static String[] getParam(int task_id, int attempt_id, int step_no,int p_id,int service_id) {		
		
		String[] platform = null;
		// Re-adding the handler on every call would log each line once more per call.
		logger.removeHandler(jdbcHandler);
		logger.addHandler(jdbcHandler);
		logger.setLevel(java.util.logging.Level.INFO);    	     	   
	    
	    Connection umdh = null;
        try {            
            logger.info(Integer.toString(task_id) + ","+ Integer.toString(attempt_id) + ","+ Integer.toString(step_no) + ",Looking for Metadata connection,,0,0,0");             
            umdh = MetaDBUtil.getMetaDBConnection(task_id,attempt_id,step_no);           
        } 
        catch (Exception e1) {
            logger.severe(Integer.toString(task_id) + ","+ Integer.toString(attempt_id) + ","+ Integer.toString(step_no) + ",Unable to get Metadata connection,"+e1.getMessage()+",0,1000,1");
            return platform;
        }
        logger.info(Integer.toString(task_id) + ","+ Integer.toString(attempt_id) + ","+ Integer.toString(step_no) + ",Looking for Metadata connection,,1,0,0");
        
        int data_tech_type = 0;
        int Batch_data_access_type = 0;
        int realtime_data_access_flg = 0;
        String dda_service_conn_params = null;
        String ftp_service_conn_params = null;
        
        
        // Platform Integration type
        int platf_integration_type = 0;
        String dda_acceptance_conn_params = null;
        String ftp_acceptance_conn_params = null;
        int batch_data_service_type = 0;
        
		String query="SELECT bdi_attrib_804,bdi_attrib_805,bdi_attrib_807,bdi_attrib_809,bdi_attrib_810,bdi_attrib_814,bdi_attrib_815,bdi_attrib_817,bdi_attrib_816 FROM bdi_tbl_41 WHERE bdi_attrib_800 ="+Integer.toString(p_id);
		String platform_param = null;
		
		try {
			logger.info(Integer.toString(task_id) + ","
					+ Integer.toString(attempt_id) + ","
					+ Integer.toString(step_no)
					+ ",Retriving Platform Type and Connection Parameter for platform id : "
					+ Integer.toString(p_id) + ",,0,0,0");
			Statement stmt = umdh.createStatement();
			ResultSet rs = stmt.executeQuery(query);
			
			// With several matching rows the last one wins; with none, the ints stay 0 and the
			// parameter strings stay null.
			while (rs.next()) {
				
				// Platform Integration Type
				data_tech_type = rs.getInt("bdi_attrib_804");
				platf_integration_type = rs.getInt("bdi_attrib_805");
								
				// getInt returns 0 for SQL NULL, so an empty service type lands in the default
				// branch below.
				batch_data_service_type = rs.getInt("bdi_attrib_807");
				Batch_data_access_type = rs.getInt("bdi_attrib_809");
				realtime_data_access_flg = rs.getInt("bdi_attrib_810");
				dda_service_conn_params = rs.getString("bdi_attrib_814");
				ftp_service_conn_params = rs.getString("bdi_attrib_815");
				ftp_acceptance_conn_params = rs.getString("bdi_attrib_817");
				dda_acceptance_conn_params = rs.getString("bdi_attrib_816");
			}
			
			/*
			 * Select the connection parameters depending on the
			 * platform integration type and the subscribed service
			 */
			if (realtime_data_access_flg == 0 && data_tech_type < 10) {
				// Batch Data Extraction Logic
				if (platf_integration_type == 1) {
					switch (batch_data_service_type) {
					case 1:
						//FTP Folder Deposit
						platform_param = ftp_service_conn_params;
						break;
					case 2:
						//Service
						platform_param = dda_service_conn_params;
						break;
					// Cases 3 and 4 pick identically: 5110 gives the DDA string, 5100 the FTP
					// string, and any other service_id leaves platform_param null.
					case 3:
						/*Data Deposit
						 * Selection of Parameters depending on the 
						 * subscribed service is Service DDA or Service FTP
						 */	 						
						if (service_id == 5110) {
							platform_param = dda_service_conn_params;
						} else if (service_id == 5100) {
							platform_param = ftp_service_conn_params;
						}
						break;
					case 4:
						/*Data Deposit AND Service
						 * Selection of Parameters depending on the 
						 * subscribed service is Service DDA or Service FTP
						 */	 						
						if (service_id == 5110) {
							platform_param = dda_service_conn_params;
						} else if (service_id == 5100) {
							platform_param = ftp_service_conn_params;
						}
						break;
					default:
						//Account Access(DB) & FTP Account Access
						platform_param = ftp_service_conn_params;
						break;
					}
				} else if (platf_integration_type == 2) {
					//Acceptance
					
					switch (Batch_data_access_type) {
					// The acceptance branch keys on Batch_data_access_type, not
					// batch_data_service_type; types 2 and 3 fall to the default.
					case 1:
						//FTP Folder Deposit
						platform_param = ftp_acceptance_conn_params;
						break;
					case 4:
						/*Data Deposit AND Service
						 * Selection of Parameters depending on the 
						 * subscribed service is Acceptance DDA or Acceptance FTP
						 */	 						
						if (service_id == 5110) {
							platform_param = dda_acceptance_conn_params;
						} else if (service_id == 5100) {
							platform_param = ftp_acceptance_conn_params;
						}
						break;
					default:
						//Account Access(DB) & FTP Account Access
						platform_param = ftp_acceptance_conn_params;
						break;
					}
				} else if (platf_integration_type == 3) {
					// Parameters chosen by the subscribed service
					if (service_id == 5110) {
						// Service DDA
						platform_param = dda_service_conn_params;
					} else if (service_id == 5100) {
						// Service FTP
						platform_param = ftp_service_conn_params;
					} else if (service_id == 5260) {
						// Acceptance parameters
						platform_param = ftp_acceptance_conn_params;
					}
				} else {
					//Account Access(DB) & FTP Account Access       		
	        		platform_param = ftp_service_conn_params;
				}
			}else
			{
				//Account Access(DB) & FTP Account Access
        		platform_param = ftp_service_conn_params;
			}
			
			/*
			 * Converting the JSON format 
			 * Platform DB Type
			 * MySQL/Oracle/Teradata
			 * */
			JSONParser jparser = new JSONParser();                    
            // platform_param is null when no row matched or service_id matched no case;
            // json-simple then throws NullPointerException, which is not caught here.
            Object obj = jparser.parse(platform_param);
            // A JSON value that is not an object throws ClassCastException here.
            JSONObject jsonObj = (JSONObject)obj;
            
          // Matching "ORACLE" ignores case, as dbConnection does. A missing db_type throws
          // NullPointerException.
          String platform_type = (String) jsonObj.get("db_type");
          if(platform_type.equals("AWS"))
          {
        	/*  
             * Populating array for Amazon Web Service(AWS) connection parameters
             */
            platform = new String[6];
        	platform[0] = platform_type;  
          	platform[1] = (String) jsonObj.get("access_key");
      		platform[2] = (String) jsonObj.get("secret_key");
      		platform[3] = (String) jsonObj.get("region");
      		platform[4] = (String) jsonObj.get("bucket");
      		platform[5] = (String) jsonObj.get("directory");
          }else if(platform_type.equals("SFTP"))
          {
        	/*
        	 * Populating array for Secured FTP(SFTP) connection parameters
        	 */
          	platform = new String[6];
          	platform[0] = platform_type;  
          	platform[1] = (String) jsonObj.get("host");
      		// toString accepts the port as a JSON number or string; a missing port throws
      		// NullPointerException, and the String casts throw ClassCastException for non-string
      		// values.
      		platform[2] = jsonObj.get("port").toString();
      		platform[3] = (String) jsonObj.get("login");
      		platform[4] = (String) jsonObj.get("pwd");
      		platform[5] = (String) jsonObj.get("directory");
          }else if(platform_type.equalsIgnoreCase("ORACLE"))
          {
        	  //Oracle Connection Parameters
        	  platform = new String[7];
        	  platform[0] = platform_type;
        	  platform[1] = (String) jsonObj.get("host");
        	  platform[2] = jsonObj.get("port").toString();
        	  platform[3] = (String) jsonObj.get("login");
        	  platform[4] = (String) jsonObj.get("pwd");
        	  platform[5] = (String) jsonObj.get("dbname");
        	  platform[6] = (String) jsonObj.get("sid");
          }else
          {
        	  //MySQL/MariaDB/Teradata Connection Parameters
        	  platform = new String[6];
        	  platform[0] = platform_type;
        	  platform[1] = (String) jsonObj.get("host");
        	  platform[2] = jsonObj.get("port").toString();
        	  platform[3] = (String) jsonObj.get("login");
        	  platform[4] = (String) jsonObj.get("pwd");
        	  platform[5] = (String) jsonObj.get("dbname");            	  
          }                                       		                                              
				
			rs.close();
			stmt.close();
			umdh.close();
		} catch (SQLException e) {
			logger.severe(Integer.toString(task_id) + ","
					+ Integer.toString(attempt_id) + ","
					+ Integer.toString(step_no)
					+ ",Unable to get Platfrom Parameters for platform id : "
					+ Integer.toString(p_id) + "," + e.getMessage() + ",0,1003,1");
		} catch (ParseException e) {
			// A parse failure is only printed; platform stays null and is returned.
			e.printStackTrace();
		} finally {
			// Closing the metadata connection also releases its statement and result set.
			try {
				umdh.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		logger.info(Integer.toString(task_id) + ","
				+ Integer.toString(attempt_id) + ","
				+ Integer.toString(step_no)
				+ ",Retriving Platform Type and Connection Parameter for platform id : "
				+ Integer.toString(p_id) + ",,1,0,0");
		return platform;
		
	}
	
	/**
	 * Opens a JDBC connection for platform p_id. Returns null when getParam returns null, for an
	 * unknown db_type or when loading the driver or connecting fails; those errors are printed,
	 * not thrown.
	 */
	public static Connection dbConnection(int task_id, int attempt_id, int step_no, int p_id, int service_id) {
		
		Connection conn = null;
		String url = null;
		String user = null;
		String pwd = null;
		String[] platform = getParam(task_id, attempt_id, step_no, p_id, service_id);
		
		if (platform == null) {
			return null;
		}
		System.out.println(platform[0]);
		
		logger.info(Integer.toString(task_id) + ","
				+ Integer.toString(attempt_id) + "," + Integer.toString(step_no)
				+ ",creating the Connection object for platform id : "
				+ Integer.toString(p_id) + ",,0,0,0");
		// MySQL Platform
		if (platform[0].toLowerCase().equals("mysql")) {			
			// JDBC URL=jdbc:mysql://hostname:port/dbname
			url = "jdbc:mysql://" + platform[1] + ":" + platform[2] + "/"
					+ platform[5];
			user = platform[3];
			pwd = platform[4];
			// establish the connection
			try {
				System.out.println(url+":"+user);
				// Loading the class registers the driver with DriverManager before getConnection
				// is called.
				Class.forName("com.mysql.jdbc.Driver").newInstance();
				conn = DriverManager.getConnection(url, user, pwd);
			} catch (ClassNotFoundException | SQLException | InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		// Oracle Platform
		else if (platform[0].toLowerCase().equals("oracle")) {
			
			// JDBC URL=jdbc:oracle:thin:@hostname:port:sid
			url = "jdbc:oracle:thin:@" + platform[1] + ":" + platform[2] + ":"
					+ platform[6];
			// platform[6] is the sid, which getParam adds for db_type "oracle" in any case. Host db1,
			// port 1521, sid ORCL gives jdbc:oracle:thin:@db1:1521:ORCL.
			user = platform[3];
			pwd = platform[4];

			// establish the connection
			try {
				Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();
				conn = DriverManager.getConnection(url, user, pwd);
			} catch (ClassNotFoundException | SQLException | InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	// Teradata Platform
		else if (platform[0].toLowerCase().equals("teradata")) {
			
			// JDBC URL=jdbc:teradata://hostname:port/dbname
			url = "jdbc:teradata://"+ platform[1] + ":" + platform[2] + "/" + platform[5];
			user = platform[3];
			pwd = platform[4];

			// establish the connection
			try {
				Class.forName("com.teradata.jdbc.TeraDriver").newInstance();
				conn = DriverManager.getConnection(url, user, pwd);
			} catch (ClassNotFoundException | SQLException | InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
			}
		}		
	// DB2 Platform
		else if (platform[0].toLowerCase().equals("db2")) {
			//JDBC URL=jdbc:db2://<server-name>:<portNo>/<databasename>
			url = "jdbc:db2://"+ platform[1] + ":" + platform[2] + "/" + platform[5];
			user = platform[3];
			pwd = platform[4];

			// establish the connection
			try {
				Class.forName("com.ibm.db2.jcc.DB2Driver").newInstance();
				conn = DriverManager.getConnection(url, user, pwd);
			} catch (ClassNotFoundException | SQLException | InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	// Microsoft SQL Server Platform
		else if (platform[0].toLowerCase().equals("sqlserver")) {
			//JDBC URL=jdbc:microsoft:sqlserver://<server-name>:<portNo>/databaseName=<databasename>
			url = "jdbc:microsoft:sqlserver://"+ platform[1] + ":" + platform[2] + "/"+ "databaseName="+ platform[5];
			user = platform[3];
			pwd = platform[4];

			// establish the connection
			try {
				Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver").newInstance();
				conn = DriverManager.getConnection(url, user, pwd);
			} catch (ClassNotFoundException | SQLException | InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
			}
		}	
		
		else {
			conn = null;
		}
		logger.info(Integer.toString(task_id) + ","
				+ Integer.toString(attempt_id) + "," + Integer.toString(step_no)
				+ ",Creating the Connection object for platform id : "
				+ Integer.toString(p_id) + ",,1,0,0");
		return conn;
	}
	
	/**
	 * Closes the given connection; a null connection throws NullPointerException, and an
	 * SQLException on close is only printed.
	 */
	public static void closeConnection(int task_id, int attempt_id, int step_no, int p_id, Connection connection) {

		try {
			connection.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
