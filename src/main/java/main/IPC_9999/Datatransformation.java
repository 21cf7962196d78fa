/*
 * Runs one task's program as a command-line job. It reads the task's argument JSON and its process
 * row from the metadata database, finds or fetches the program, launches it with a
 * language-specific command, and writes the outcome back to the task and process rows. All state
 * lives in static fields that main fills in stage order, so buildCommand and the later stages rely
 * on the parsing stage having run first. Each stage has its own catch, which records the error
 * through UPDATE_ERROR_TASKS, marks the task failed and returns.
 */
package main.IPC_9999;

import static com.edm.internal.JsonToMapConveter.execUpdateSQL;
import static com.edm.internal.JsonToMapConveter.getQueryResult;
import static com.edm.internal.JsonToMapConveter.updateTaskDetails;
import static main.IPC_9999.Constants.UPDATE_ERROR_PROCESS;
import static main.IPC_9999.Constants.UPDATE_ERROR_TASKS;
import static main.IPC_9999.Constants.UPDATE_LOG_PATH;
import static main.IPC_9999.Constants.UPDATE_SUCCESS_TASKS;

import com.edm.internal.DownloadFromS3;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import main.edm.util.CommonFunction;
import main.edm.util.MetaDBUtil;
import main.exceptions.NullValueFound;

import org.apache.commons.io.FilenameUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@SuppressWarnings("unchecked")

public class Datatransformation {
	/**
	 * Receives the comma-separated progress lines (task, attempt, step, detail, then flags) along
	 * with the error traces.
	 */
	static Logger fileloger = LoggerFactory.getLogger("timeBased");
	static NullValueFound nve = new NullValueFound();
	static Logger jdbcLogger = LoggerFactory.getLogger("Datatransformation");

	private static String codeStagingFolder = null;
	/**
	 * Advanced only after a stage finishes, so every line a stage logs carries the number that
	 * stage started with.
	 */
	private static int stepno = 0;
	private static String loggerlevel = null;
	private static int attemptNo = 0;
	private static int task_id;
	/**
	 * Parsed to an int only for the log-file lookup; the other calls pass the literal 9999
	 * directly.
	 */
	private static String service_id = "9999";
	public static String service_nm = "Data Transformation";
	private static Connection connUMDH = null;
	private static PreparedStatement pst;
	private static ResultSet r_set;
	private static String argv_vals;
	/**
	 * Taken from bdi_attrib_564 of the task row. It is spliced into the process query and bound as
	 * the second parameter of the process-row updates.
	 */
	private static String process_id=null;
	private static String srcMgmt=null;
	private static String internalCodePath=null;
	private static String prgmLang=null;
	private static CommonFunction comfun = new CommonFunction();
	static DownloadFromS3 dwn = new DownloadFromS3();
	private static String codeStatus;
	private static StringWriter stackTrace;
	private static String jar_nm = null;
	private static String input = null;
	private static String output = null;
	private static String pwd = null;
    private static String login = null;
    private static String host = null;
    private static String port = null;
    private static String dbname = null;
	private static JSONObject mainParams;
	private static JSONObject opconnparams;
	private static String programName=null;
	private static String logFileName=null;
	private static String stepdetail=null;
	public static String outputfilepath = null;
	public static String outputfilename = null;
	/**
	 * Holds inputParams with each ';' turned into a space, and is printed only. unsepinpparams
	 * keeps the raw text, which buildCommand and the shell branch split into separate arguments.
	 */
	private static String inpparams = null;
	private static String unsepinpparams = null;

	/**
	 * Needs exactly three arguments: an integer task id, an integer attempt number and a logger
	 * level. A non-numeric id or attempt throws NumberFormatException before any database work
	 * starts.
	 */
	public static void main(String[] args) throws Exception {
		String execPlatform=null;
		if (args.length != 3) {
			throw new Exception("Check number of arguments passed to this service.");
		} else {
			task_id = Integer.parseInt(args[0]);
			attemptNo = Integer.parseInt(args[1]);
			loggerlevel = args[2];
		}

		

		// The connection is opened first. Any failure stops the run before a task row is touched:
		// the full trace is logged and a short-message exception is rethrown.
		try {
			connUMDH = MetaDBUtil.getMetaDBConnection(task_id, attemptNo, 0);
			nve.myConnTest(connUMDH);
		} catch (NullValueFound n) {
			stackTrace = new StringWriter();
			n.printStackTrace(new PrintWriter(stackTrace));
			fileloger.error(n.getMessage() + "\n" + stackTrace.toString() + "\n");
			throw new NullValueFound("Unable to connect to the metadatabase.");
		} catch (Exception e) {
			stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			fileloger.error(e.getMessage() + "\n" + stackTrace.toString() + "\n");
			throw new Exception("Unable to connect to UMDH.");

		}

		String logfile_name = comfun.getLogFile(Integer.parseInt(service_id), task_id, attemptNo, 0);
		// Stores the per-task log name in the SLF4J MDC under logFileName so that appenders
		// reading that key can use it for later lines from this thread.
		MDC.put("logFileName", logfile_name);

		//Parsing Arguments JSON.
		try {
			stepdetail="Parsing input parameters";
			fileloger.info(task_id + "," + attemptNo + "," + stepno + "," + stepdetail + ",,0,0,0");
			
	        // Selects the task's row by id. If several rows come back, the last one wins, because
	        // each loop pass overwrites argv_vals and process_id. If no row comes back, argv_vals
	        // is never set.
	        String query = "SELECT bdi_attrib_511, bdi_attrib_564, bdi_attrib_562 FROM bdi_tbl_34 WHERE bdi_attrib_560 = " + task_id;
        	List<Map<String, Object>> resul = getQueryResult(jdbcLogger,fileloger,task_id,3,attemptNo,"Getting args",query,null,9999);
	        for (Map<String, Object> flowmap:resul) {
		        argv_vals=	flowmap.get("bdi_attrib_562").toString();
		        process_id=  flowmap.get("bdi_attrib_564").toString();
	        	fileloger.info("args: "+args);
            }
	        
	        //Parsing datatranformation Arguments JSON.
	        JSONParser jsonParser = new JSONParser();
			// argv_vals must be a JSON object. prog_type is optional, but main must be present,
			// because mainParams is dereferenced below without a check.
			Object object = jsonParser.parse(argv_vals);
			JSONObject jsonObject = (JSONObject) object;

			if (jsonObject.containsKey("prog_type")) {
				prgmLang = (String) jsonObject.get("prog_type");
			}

			if (jsonObject.containsKey("main")) {
				mainParams = (JSONObject) jsonObject.get("main");
			}
			if (mainParams.containsKey("jar_nm")) {
				jar_nm = (String) mainParams.get("jar_nm");
			}
			if (mainParams.containsKey("input")) {
				input = (String) mainParams.get("input");
			}
			if (mainParams.containsKey("output")) {
				output = (String) mainParams.get("output");
			}
			
			
			// An empty string counts as absent. An array uses only its first element, so
			// [{"host":"h1"},{"host":"h2"}] gives host h1. These connection values are read only
			// by the sql branch.
			if (mainParams.containsKey("op_conn_params") && !mainParams.get("op_conn_params").equals("")) {
				if (mainParams.get("op_conn_params") instanceof JSONArray)
				{
					JSONArray result = (JSONArray) mainParams.get("op_conn_params");
					opconnparams = (JSONObject) result.get(0);
				}
				else {
					opconnparams = (JSONObject) mainParams.get("op_conn_params");
				}
				if(opconnparams.containsKey("dbname"))
				{
					dbname = (String) opconnparams.get("dbname");
				}
				if(opconnparams.containsKey("port"))
				{
					port = (String) opconnparams.get("port");
				}
				if(opconnparams.containsKey("host"))
				{
					host = (String) opconnparams.get("host");
				}
				if(opconnparams.containsKey("login"))
				{
					login = (String) opconnparams.get("login");
				}
				if(opconnparams.containsKey("pwd"))
				{
					pwd = (String) opconnparams.get("pwd");
				}
			}
		
	       //Parsing Source Configurations.

	               String query2 = "SELECT bdi_attrib_440 useCaseId,bdi_attrib_939 processName,"
	                    + " bdi_attrib_1016 srcMgmt," + "\n  bdi_attrib_943 prgrmName,bdi_attrib_1011 internalCodePath,"
	                    + "bdi_attrib_949 inputParams,bdi_attrib_1017 repoUrl, \n "
	                    + " bdi_attrib_1012 execPlatform,bdi_attrib_1010 prgmLang FROM "
	                    + "bdi_tbl_45 WHERE bdi_attrib_938 = " + process_id;
	        		// The columns are aliased, so the map keys below are the alias names.
	        		// execPlatform and srcMgmt must be non-null, because toString is called on
	        		// them directly.
	        		resul = getQueryResult(jdbcLogger,fileloger,task_id,3,attemptNo,"Getting args",query2,null,9999);
	        for (Map<String, Object> flowmap:resul) {
	        		execPlatform=	flowmap.get("execPlatform").toString();
			        srcMgmt=	flowmap.get("srcMgmt").toString();
	                // Example: inputParams "a;b c" gives inpparams "a b c" and unsepinpparams "a;b
	                // c", which later splits into the two arguments "a" and "b c".
	                inpparams = flowmap.get("inputParams")!= null? flowmap.get("inputParams").toString():null;
	                unsepinpparams = flowmap.get("inputParams")!= null? flowmap.get("inputParams").toString():null;
	        	    fileloger.info("args: "+args);	        	    
	        	    if(inpparams!=null) {inpparams = inpparams.replace(";", " ");}
            }
	        
	            System.out.println("internalCodePath =  "+internalCodePath);
	            System.out.println(inpparams);
	            System.out.println("process_id = "+process_id);
	        	// The post-increment logs the current step and then advances it, so the next stage
	        	// starts one higher.
	        	fileloger.info(task_id + "," + attemptNo + "," + stepno++ + "," + stepdetail + ",,1,0,0");
			
		} catch (Exception e) {
			String step_error="Error Parsing Input Parameters";
			stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			fileloger.error(e.getMessage() + "\n" + stackTrace.toString() + "\n");
		  // Keys are placeholder positions in UPDATE_ERROR_TASKS: the message first, then the task
		  // id.
		  LinkedHashMap<Integer,Object> parmas= new LinkedHashMap<>();
		  parmas.put(1,"Error Parsing Input Parameters");
		  parmas.put(2,task_id);	
		  execUpdateSQL(jdbcLogger,fileloger,task_id,attemptNo,stepno,"",UPDATE_ERROR_TASKS,parmas,9999);
		  fileloger.error(task_id + "," + attemptNo + "," + stepno + "," + stepdetail + "," + "Error Parsing Input Parameters"+"" + ",0,41000,1");

		  updateTaskDetails(fileloger,"fail",task_id,"USECASE","Error Parsing Input Parameters",9999);
			return; 
		}
		
		try {
			stepdetail="Getting Source Code Details";
			fileloger.info(task_id + "," + attemptNo + "," + stepno + "," + stepdetail + ",,0,0,0");
			// source management types 1-3 are fetched from SCM into the working directory
			if (Integer.parseInt(srcMgmt) == 1 || Integer.parseInt(srcMgmt) == 2 || Integer.parseInt(srcMgmt) == 3) {
				// For these sources jar_nm is read as a URI, and the fetched program is expected
				// in the working directory under the last path segment. For example, jar_nm
				// repo/etl/job.py gives programName job.py and codeStagingFolder
				// <user.dir>/job.py. A non-numeric srcMgmt throws, which lands in the catch below.
				FromScm.getCodeFromScm(jar_nm);
				
				URI uri = new URI(jar_nm);

			    String[] segments = uri.getPath().split("/");
				programName=segments[segments.length-1];
				codeStagingFolder=System.getProperty("user.dir")+"/"+programName;
				
			} else {
				codeStagingFolder = jar_nm;
				programName = new File(jar_nm).getName();
			}
			fileloger.info(task_id + "," + attemptNo + "," + stepno++ + "," + stepdetail + ",,1,0,0");
			
			System.out.println("codeStagingFolder = "+codeStagingFolder);
			System.out.println("programName = "+programName);

		} catch (Exception e) {
			String step_error="Error Getting Source Code Details";
			stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			fileloger.error(e.getMessage() + "\n" + stackTrace.toString() + "\n");
		  LinkedHashMap<Integer,Object> parmas= new LinkedHashMap<>();
		  parmas.put(1,"Error Getting Source Code Details");
		  parmas.put(2,task_id);	
		  execUpdateSQL(jdbcLogger,fileloger,task_id,attemptNo,stepno,"",UPDATE_ERROR_TASKS,parmas,9999);
		  fileloger.error(task_id + "," + attemptNo + "," + stepno + "," + stepdetail + "," + "Error Getting Source Code Details"+"" + ",0,41000,1");

		  updateTaskDetails(fileloger,"fail",task_id,"USECASE","Error Getting Source Code Details",9999);
			return;
		}
		
		// Example: task 42 with program job.py gives 42_job.log. The launches and the process-row
		// updates refer to this name under <user.dir>/log.
		logFileName=task_id+"_"+FilenameUtils.removeExtension(programName)+".log";

		System.out.println(logfile_name);

		try {
			// The upload gets the last path component and the full path, and it runs before the
			// existence check below.
			String[] bits = codeStagingFolder.split("/");
			String lastOne = bits[bits.length-1];
			System.out.println(lastOne);
			dwn.uploadToS3(lastOne,codeStagingFolder, task_id, attemptNo, stepno);
			stepdetail="Running Source Code";
			fileloger.info(task_id + "," + attemptNo + "," + stepno + "," + stepdetail + ",,0,0,0");
			// The inner try covers the existence check and the launch, so their failures are
			// recorded with code 53520 and the task marked failed. The outer catch covers the
			// upload and the handling of the result.
			try {
				
				File tmpDir = new File(codeStagingFolder);
				boolean exists = tmpDir.exists();
				if(exists==false)
				{
					fileloger.info(task_id + "," + attemptNo + "," + stepno + "," + codeStagingFolder + " does not exists" + ",,0,0,0");
					throw new Exception("Could not find the file "+codeStagingFolder);
				}
				fileloger.info(task_id + "," + attemptNo + "," + stepno + "," + "File Exists" + ",,0,0,0");
			
				System.out.println(prgmLang);
				
				// Chooses the launcher by prgmLang. A value that matches no branch launches
				// nothing.
				if(prgmLang.equalsIgnoreCase("hive"))
				{
					// parseOutout builds the connection string for beeline -u from mainParams, and
					// the file goes after -f. Unlike the buildCommand branches, no input, output
					// or parameters are appended.
					String cmd = RunPrograms.parseOutout(mainParams); 
					String[] hiveCmd = new String[] {"beeline", "-u", cmd, "-f", codeStagingFolder};
					System.out.println(String.join(" ", hiveCmd));
					codeStatus = RunPrograms.runCommands(jdbcLogger, fileloger,task_id, attemptNo, stepno, null, logFileName,hiveCmd,process_id);
				}
				
				else if(prgmLang.toLowerCase().equals("java"))
				{
					// Example: input in.csv, output out.csv and parameters a;b give java -jar
					// <folder> in.csv out.csv a b.
					String[] javaCmd = buildCommand("java", "-jar", codeStagingFolder);
					codeStatus = RunPrograms.runCommands(jdbcLogger, fileloger, task_id, attemptNo, stepno,null,logFileName,javaCmd,process_id);

				}
				
				else if(prgmLang.toLowerCase().equals("python"))
				{
					String[] pythonCmd = buildCommand("python", codeStagingFolder);
					codeStatus = RunPrograms.runCommands(jdbcLogger, fileloger, task_id, attemptNo, stepno,null,logFileName,pythonCmd,process_id);

				}
				else if(prgmLang.equalsIgnoreCase("scala"))
				{
					String[] sparkCmd = buildCommand("spark-submit", codeStagingFolder);
					codeStatus = RunPrograms.runCommands(jdbcLogger, fileloger, task_id, attemptNo, stepno,null,logFileName,sparkCmd,process_id);

				}
				
				else if(prgmLang.equalsIgnoreCase("hadoop"))
				{
					String[] hadoopCmd = buildCommand("hadoop", "jar", codeStagingFolder);
					codeStatus = RunPrograms.runCommands(jdbcLogger, fileloger, task_id, attemptNo, stepno,null,logFileName,hadoopCmd,process_id);

				}
				
				else if(prgmLang.equalsIgnoreCase("shell"))
				{
					// shell scripts are run from an argument array rather than a command string
					List<String> shellcommand = new ArrayList<String>();
					
					shellcommand.add("/bin/bash");

					shellcommand.add(codeStagingFolder);
					
					
					// equalsIgnoreCase("") matches only the empty string, so this array comes out
					// the same as buildCommand("/bin/bash", codeStagingFolder) would give.
					if(input!=null && !(input.equalsIgnoreCase("")))
					{
						shellcommand.add(input);
					}
					if(output!=null && !(output.equalsIgnoreCase(""))) 
					{
						shellcommand.add(output);
					}
					if(unsepinpparams != null && !unsepinpparams.isEmpty())
					{
						String [] input_parameters=unsepinpparams.split(";");
						List <String> newlist = Arrays.asList(input_parameters);
						shellcommand.addAll(newlist);
					}
								
					  String[] convertedarray = new String[shellcommand.size()]; 
					    for(int i =0; i < shellcommand.size(); i++) 
					       convertedarray[i] = shellcommand.get(i);
					    codeStatus = RunPrograms.runCommands(jdbcLogger, fileloger, task_id, attemptNo, stepno,null,logFileName,convertedarray,process_id);
				}
				
				else if(prgmLang.toLowerCase().equals("sql"))
				{
					// This branch runs jar_nm itself rather than the staged path, using the
					// op_conn_params values. It also records the log path on the process row:
					// UPDATE_LOG_PATH when the result is pass, UPDATE_ERROR_PROCESS otherwise.
					codeStatus = RunMysqlScript.runMySqlQuery(port,host,dbname,login,pwd,jar_nm,logFileName);
					System.out.println("codeStatus");
					System.out.println(codeStatus);
					if(codeStatus.equalsIgnoreCase("pass")) {
                         	 LinkedHashMap<Integer, Object> params4 = new LinkedHashMap<>();
                         	 params4.put(1, System.getProperty("user.dir") + "/log/"+ logFileName);
                        	 params4.put(2, process_id);
					     execUpdateSQL(jdbcLogger, fileloger, task_id, attemptNo, 0, "", UPDATE_LOG_PATH,
							params4, 9999);
                        	}
                     	else {
                     		jdbcLogger.info(task_id + "," + Integer.toString(attemptNo) + "," + stepno + "," + "Program Successful"+ ",,1,0,0");
                     		LinkedHashMap<Integer, Object> params3 = new LinkedHashMap<>();
                     		params3.put(1, System.getProperty("user.dir") + "/log/"+logFileName);
                     		params3.put(2, process_id);	
                     		execUpdateSQL(jdbcLogger,fileloger,task_id,attemptNo,0,"" , UPDATE_ERROR_PROCESS, params3, 9999);
                     		}
				}
				
				else if(prgmLang.toLowerCase().equals("pyspark"))
				{
					String[] sparkCmd = buildCommand("spark-submit", codeStagingFolder);
					codeStatus = RunPrograms.runCommands(jdbcLogger, fileloger, task_id, attemptNo, stepno,null,logFileName,sparkCmd,process_id);

				}				
				
			}catch(Exception e)
					{
						String step_error="Error Running Source Code";
						stackTrace = new StringWriter();
						e.printStackTrace(new PrintWriter(stackTrace));
						fileloger.error(e.getMessage() + "\n" + stackTrace.toString() + "\n");
					  LinkedHashMap<Integer,Object> parmas= new LinkedHashMap<>();
					  parmas.put(1,step_error);
					  parmas.put(2,task_id);	
					  execUpdateSQL(jdbcLogger,fileloger,task_id,attemptNo,stepno,"",UPDATE_ERROR_TASKS,parmas,9999);
					  jdbcLogger.error(task_id + "," + attemptNo + "," + stepno + "," + stepdetail + "," + step_error+"" + ",0,53520,1");
					 updateTaskDetails(fileloger,"fail",task_id,"USECASE",step_error,9999);
						return; 
					}
			 // A pass marks the task row successful and sends mail only when the first value from
			 // getEmailInformation is 1. It then calls System.exit(0), so the final log line and
			 // connUMDH.close never run on this path.
			 if (codeStatus.equals("pass")) {
				  LinkedHashMap<Integer,Object> params2= new LinkedHashMap<>();
				  params2.put(1,task_id);
				  execUpdateSQL(jdbcLogger,fileloger,task_id,attemptNo,0,"",UPDATE_SUCCESS_TASKS,params2,9999);
				  updateTaskDetails(fileloger,"pass",task_id,"USECASE","Source code executed successfully.",9999);
				  if (Services.getEmailInformation(process_id, task_id, attemptNo).get(0) == 1) {
					  Services.sendEmailService(service_nm, process_id, task_id, attemptNo, outputfilepath, outputfilename);
				  }
                  System.exit(0);
					
				}
			 // A fail records the message on the task row and the log path on the process row
			 // through UPDATE_ERROR_PROCESS. Unlike a pass, control then goes on to the final log
			 // line and the close.
			 if (codeStatus.equals("fail")) {
				  LinkedHashMap<Integer,Object> params= new LinkedHashMap<>();
				  params.put(1,"Source Code Execution Failed");
				  params.put(2,task_id);	
				  execUpdateSQL(jdbcLogger,fileloger,task_id,attemptNo,0,"",UPDATE_ERROR_TASKS,params,9999);
				  LinkedHashMap<Integer,Object> params3= new LinkedHashMap<>();
	                     params3.put(1,System.getProperty("user.dir") + "/log/"+logFileName);
	                     params3.put(2,process_id);
	                     execUpdateSQL(jdbcLogger,fileloger,task_id,attemptNo,0,"",UPDATE_ERROR_PROCESS,params3,9999);	  
				  updateTaskDetails(fileloger,"fail",task_id,"USECASE","Source code execution failed.",9999);
				  if (Services.getEmailInformation(process_id, task_id, attemptNo).get(0) == 1) {
					  Services.requestFailureEmailService(service_nm, process_id, task_id, attemptNo);
				  }
				}
	fileloger.info(task_id + "," + attemptNo + "," + stepno++ + "," + stepdetail + ",,1,0,0");
		


		} catch (Exception e) {
			// Catches failures in the upload, the status updates or the mail calls. It records the
			// same step message as the inner catch but a different task detail text.
			String step_error="Error Running Source Code";
			stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));
			fileloger.error(e.getMessage() + "\n" + stackTrace.toString() + "\n");
		  LinkedHashMap<Integer,Object> parmas= new LinkedHashMap<>();
		  parmas.put(1,step_error);
		  parmas.put(2,task_id);	
		  execUpdateSQL(jdbcLogger,fileloger,task_id,attemptNo,stepno,"",UPDATE_ERROR_TASKS,parmas,9999);
		  jdbcLogger.error(task_id + "," + attemptNo + "," + stepno + "," + stepdetail + "," + step_error+"" + ",0,53520,1");
		  updateTaskDetails(fileloger,"fail",task_id,"USECASE","Unable to Execute Source Code.",9999);
			return; 
		}
		connUMDH.close();	
	}	

	/**
	 * Assembles the launch arguments: the given head words, then input and output when non-empty,
	 * then each ';'-separated part of unsepinpparams. It reads fields set while parsing, so it
	 * must run after that stage. Example: head python f.py with parameters x;;y gives python f.py
	 * x "" y, because split keeps inner empty parts.
	 */
	private static String[] buildCommand(String... head) {
		List<String> command = new ArrayList<String>(Arrays.asList(head));
		if(input!=null && !input.isEmpty())
		{
			command.add(input);
		}
		if(output!=null && !output.isEmpty())
		{
			command.add(output);
		}
		if(unsepinpparams!=null && !unsepinpparams.isEmpty())
		{
			command.addAll(Arrays.asList(unsepinpparams.split(";")));
		}
		return command.toArray(new String[0]);
	}


	}
