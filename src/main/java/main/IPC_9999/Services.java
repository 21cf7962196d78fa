/*
 * Sends status emails for a process step and, after a successful run, mails its result files as
 * attachments. Recipients come from two queries keyed by the process id, one for plain status mail
 * and one for people who get result files; each row yields a first name, a last name and an
 * address. sendEmail uses authenticated SMTP when the host query returns both an id and a host,
 * and otherwise runs the local mailx command. On success, sendEmailService fetches the file
 * records, downloads each file over SFTP into the working directory, checks the total size, mails
 * the files and deletes the local copies; requestFailureEmailService sends failure notices to both
 * lists instead. The download, size check, attachment and delete steps all resolve file names
 * against the working directory, so they must run in the same process without changing it.
 */
package main.IPC_9999;

import static main.IPC_9999.Constants.FIND_EMAIL_HOST;
import static main.IPC_9999.Constants.GETATTACHEMAILADDRESS;
import static main.IPC_9999.Constants.GETEMAILINFO;
import static main.IPC_9999.Constants.GETFILEINFO;
import static main.IPC_9999.Constants.GETNOTIFYEMAILADDRESS;
import static main.IPC_9999.Constants.queryForConnectionnew;
import static main.IPC_9999.Datatransformation.fileloger;
import static main.IPC_9999.Datatransformation.jdbcLogger;

import com.edm.internal.JsonToMapConveter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Holds no state of its own: every method is static and works only on its arguments, the imported
 * query constants and the two loggers shared from Datatransformation.
 */
public class Services {

	/**
	 * Runs GETEMAILINFO with the process id parsed to an int and collects bdi_attrib_1031 from
	 * each row, using 0 when the column is null; the cast needs an Integer value, and a
	 * non-numeric process_id throws NumberFormatException. Example: rows holding 1 and null give
	 * [1, 0] before the extra entry below.
	 */
	public static List<Integer> getEmailInformation(String process_id, int taskid, int attemptno)
			throws JsonProcessingException {

		List<Integer> status = new LinkedList<Integer>();

		fileloger.info("Getting information about the email whether to send email or not for: " + Integer.toString(taskid));
		fileloger.info("Getting information about the email whether to send email or not for:" + Integer.toString(taskid));

		LinkedHashMap<Integer, Object> params = new LinkedHashMap<Integer, Object>();
		params.put(1, Integer.parseInt(process_id));
		List<Map<String, Object>> result = JsonToMapConveter.getQueryResult(fileloger, fileloger, taskid, attemptno, 1,
				"Querying for the email information for the step details",
				GETEMAILINFO, params, 9999);
		for (Map<String, Object> res1 : result) {
			status.add(res1.get("bdi_attrib_1031") != null ? (int) res1.get("bdi_attrib_1031") : 0);
		}

		// An extra 0 is appended after the row values, so the list always has one more entry than
		// the query has rows and is never empty, even for zero rows.
		status.add(0);

		return status;
	}

	// get the email addresses of the notification team
	public static LinkedList<LinkedList> getNotifyEmailAddress(int taskid, int attemptno, int customstepid)
			throws Exception {
		// Each inner list holds three strings in fixed order, from bdi_attrib_5800, 5801 and 5802,
		// with null where a column is null; callers use entries 0 and 1 as the greeting name and
		// entry 2 as the recipient address.
		LinkedList<LinkedList> toreturn = new LinkedList<LinkedList>();

		LinkedHashMap<Integer, Object> params = new LinkedHashMap<Integer, Object>();
		params.put(1, customstepid);

		List<Map<String, Object>> result = JsonToMapConveter.getQueryResult(fileloger, fileloger, taskid, attemptno, 0,
				"Querying the email address for sending data",
				GETNOTIFYEMAILADDRESS,
				params, 9999);

		for (Map<String, Object> res1 : result) {
			LinkedList<String> emailaddress = new LinkedList<String>();
			emailaddress.add(res1.get("bdi_attrib_5800") != null ? res1.get("bdi_attrib_5800").toString() : null);
			emailaddress.add(res1.get("bdi_attrib_5801") != null ? res1.get("bdi_attrib_5801").toString() : null);
			emailaddress.add(res1.get("bdi_attrib_5802") != null ? res1.get("bdi_attrib_5802").toString() : null);
			toreturn.add(emailaddress);
		}

		// An empty result is returned as null rather than an empty list, so callers must test for
		// null before iterating.
		if (toreturn.size() == 0)
			toreturn = null;

		return toreturn;
	}

	// get the email addresses that receive the result files
	public static LinkedList<LinkedList> getAttachEmailAddress(int taskid, int attemptno, int customstepid)
			throws Exception {

		// Builds the same three-entry rows as getNotifyEmailAddress, but from
		// GETATTACHEMAILADDRESS, the list of people who receive result files.
		LinkedList<LinkedList> toreturn = new LinkedList<LinkedList>();
		LinkedHashMap<Integer, Object> params = new LinkedHashMap<Integer, Object>();
		params.put(1, customstepid);

		List<Map<String, Object>> result = JsonToMapConveter.getQueryResult(fileloger, fileloger, taskid, attemptno, 0,
				"Querying the email address for sending data",
				GETATTACHEMAILADDRESS,
				params, 9999);
		for (Map<String, Object> res1 : result) {
			LinkedList<String> emailaddress = new LinkedList<String>();
			emailaddress.add(res1.get("bdi_attrib_5800") != null ? res1.get("bdi_attrib_5800").toString() : null);
			emailaddress.add(res1.get("bdi_attrib_5801") != null ? res1.get("bdi_attrib_5801").toString() : null);
			emailaddress.add(res1.get("bdi_attrib_5802") != null ? res1.get("bdi_attrib_5802").toString() : null);
			toreturn.add(emailaddress);
		}

		// Same rule as the notify list: no rows gives null, not an empty list.
		if (toreturn.size() == 0)
			toreturn = null;

		return toreturn;

	}

	// request failure email service
	public static void requestFailureEmailService(String processName, String process_id, int task_id, int attemptno) {

		// The two try blocks are independent: an error while querying or sending to the notify
		// list is logged and the attachment list is still mailed. Every exception, including a
		// NumberFormatException from process_id, is caught here, so this method never throws.
		try {
			// send status email to people
			// get the emails
			LinkedList<LinkedList> emailinfolist = getNotifyEmailAddress(task_id, attemptno, Integer.parseInt(process_id));

			// null means the query returned no recipients, so nothing is sent and nothing is
			// logged for this list.
			if (emailinfolist != null) {

				int totalemail = emailinfolist.size();
				int sucessemailcount = 0;
				for (LinkedList<String> emailinfo : emailinfolist) {

					StringBuilder bodycontent = new StringBuilder();
					// A null first or last name is concatenated as the text "null" in the
					// greeting.
					bodycontent.append("Dear " + emailinfo.get(0) + " " + emailinfo.get(1) + ",\n\n");
					bodycontent.append("The " + processName + " file execution has been failed. \n\n");
					bodycontent.append("Thank you.\n");
					bodycontent.append("\n\nNote: This email has been sent from an automated system. Do not reply. \n");
					// A false return means the SMTP send failed or mailx exited non-zero; the loop
					// carries on to the next recipient. An exception thrown by sendEmail, such as
					// a failed host lookup, instead skips all remaining recipients and lands in
					// the catch below.
					boolean success = sendEmail(fileloger, fileloger, task_id, attemptno, 0, emailinfo.get(2),
							processName + " Execution Failed", bodycontent.toString(), null);

					if (!success) {
						System.out
								.println("Could not send failure email for the custom step name " + processName + " to email " + emailinfo.get(2));
						fileloger.info("Could not send failure email for the custom step name " + processName + " to email " + emailinfo.get(2));
						fileloger.info("Could not send failure email for the custom step name " + processName + " to email " + emailinfo.get(2));
					} else {
						sucessemailcount++;
					}

				}

				// The summary compares counts: for example 3 recipients with 2 successful sends
				// leads to the "Cannot send" branch.
				if (sucessemailcount == totalemail) {

					System.out.println("Sucessfully send the failure status email to everyone email for the " + processName);
					fileloger.info("Sucessfully send the failure status email to everyone email for the " + processName);
					jdbcLogger.info("Sucessfully send the failure status email to everyone email for the " + processName);

				} else {

					System.out.println(
							"Cannot send the status email to everyone email for the " + processName + " Check the logs.");
					fileloger.info(
							"Cannot send the status email to everyone email for the " + processName + " Check the logs");
					jdbcLogger.info(
							"Cannot send the status email to everyone email for the " + processName + " Check the logs");
				}

			}

		} catch (Exception e) {
			System.out.println("Could not send failure email for the custom step name " + processName);
			fileloger.info("Could not send failure email for the custom step name " + processName);
			fileloger.info("Could not send failure email for the custom step name " + processName);
		}

		// Second pass, over the attachment recipients: they are told that no result file could be
		// attached because the run failed.
		try {
			// send attachment notification email to people
			// get the emails
			LinkedList<LinkedList> emailinfolist = getAttachEmailAddress(task_id, attemptno, Integer.parseInt(process_id));

			if (emailinfolist != null) {

				int totalemail = emailinfolist.size();
				int sucessemailcount = 0;
				for (LinkedList<String> emailinfo : emailinfolist) {

					StringBuilder bodycontent = new StringBuilder();
					bodycontent.append("Dear " + emailinfo.get(0) + " " + emailinfo.get(1) + ",\n\n");
					bodycontent.append("The " + processName + " file execution has been failed. So could not attach any result.\n\n");
					bodycontent.append("Thank you.\n");
					bodycontent.append("\n\nNote: This email has been sent from an automated system. Do not reply.\n");

					// No file list is passed, so sendEmail sends plain text on both the SMTP and
					// the mailx paths.
					boolean success = sendEmail(fileloger, fileloger, task_id, attemptno, 0, emailinfo.get(2),
							processName + " file attachment fail.", bodycontent.toString(), null);

					if (!success) {
						System.out
								.println("Could not send failure email for the custom step name " + processName + " to email " + emailinfo.get(2));
						fileloger.info("Could not send failure email for the custom step name " + processName + " to email " + emailinfo.get(2));
						fileloger.info("Could not send failure email for the custom step name " + processName + " to email " + emailinfo.get(2));
					} else {
						sucessemailcount++;
					}

				}

				if (sucessemailcount == totalemail) {

					System.out.println("Sucessfully send the failure status email to everyone email for the " + processName);
					fileloger.info("Sucessfully send the failure status email to everyone email for the " + processName);
					jdbcLogger.info("Sucessfully send the failure status email to everyone email for the " + processName);

				} else {

					System.out.println(
							"Cannot send the status email to everyone email for the " + processName + " Check the logs.");
					fileloger.info(
							"Cannot send the status email to everyone email for the " + processName + " Check the logs");
					jdbcLogger.info(
							"Cannot send the status email to everyone email for the " + processName + " Check the logs");
				}

			}

		} catch (Exception e) {

			System.out.println("Could not send failure email for the custom step name " + processName);
			fileloger.info("Could not send failure email for the custom step name " + processName);
			fileloger.info("Could not send failure email for the custom step name " + processName);
		}

	}

	// send email based on the condition or typed
	protected static boolean sendEmail(Logger filelogger, Logger jdbcLogger, int task_id, int attempt_no, int step_no,
			String toEmail, String subject, String content, LinkedList<String> fileName) throws Exception {
		// Starts false and becomes true only after Transport.send returns or mailx exits with
		// status 0.
		boolean success = false;

		// getEmailHost throws when the metadata query fails; that exception is not caught here and
		// reaches the caller.
		EmailHost emailHost = getEmailHost(filelogger, jdbcLogger, task_id, attempt_no, step_no);

		// Both the id and the host must be non-null to use SMTP; getEmailHost returns an all-null
		// EmailHost when either is missing, which selects the mailx branch.
		if (!(emailHost.getId() == null || emailHost.getHost() == null)) {// Email Host Available
			String from = emailHost.getId();

			// System.getProperties returns the JVM-wide property object, so these SMTP settings
			// stay set for the rest of the process and are overwritten on each call. Port 587 is
			// used with authentication and STARTTLS.
			Properties properties = System.getProperties();
			properties.setProperty("mail.smtp.from", from);
			properties.setProperty("mail.smtp.host", emailHost.getHost());
			properties.setProperty("mail.smtp.port", "587");
			properties.setProperty("mail.smtp.auth", "true");
			properties.setProperty("mail.smtp.starttls.enable", "true");

			Session session = null; // Get a Session object

			// Copied into final locals so the anonymous Authenticator can capture them; the host
			// id is both the sender address and the login name.
			final String emailUserNm = emailHost.getId();
			final String emailPassword = emailHost.getPwd();
			// A new Session is created on every call, so a changed host row takes effect on the
			// next email.
			session = Session.getInstance(properties, new Authenticator() {

				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(emailUserNm, emailPassword);
				}

			});

			try {

				MimeMessage message = new MimeMessage(session);
				message.setFrom(new InternetAddress(from));
				message.addRecipient(Message.RecipientType.TO, new InternetAddress(toEmail));
				message.setSubject(subject);

				// With attachments the message becomes multipart; an empty or null list sends
				// plain text instead.
				if (fileName != null && fileName.size() != 0) {

					// attach the file to the message
					MimeMultipart multipart = new MimeMultipart();
					MimeBodyPart textBodyPart = new MimeBodyPart();
					textBodyPart.setText(content);

					// get the file and add to the attachements
					for (String filenam : fileName) {
						MimeBodyPart attachmentBodyPart = new MimeBodyPart();
						// Files are read relative to the working directory, which is where
						// download_all_files saves them; a missing file surfaces as a
						// MessagingException when the message is sent.
						DataSource source = new FileDataSource("./" + filenam);
						attachmentBodyPart.setDataHandler(new DataHandler(source));
						attachmentBodyPart.setFileName(filenam);
						multipart.addBodyPart(attachmentBodyPart);
					}

					// The text part is added after every attachment, so it is the last part of the
					// multipart.
					multipart.addBodyPart(textBodyPart);
					message.setContent(multipart);
				} else {
					// send the plain text message
					message.setText(content);
				}

				Transport.send(message);
				success = true;
			} catch (MessagingException mex) {
				System.out.println(mex);
				success = false;
				StringWriter stackTrace = new StringWriter();
				mex.printStackTrace(new PrintWriter(stackTrace));

				filelogger.error("Get an error when sending email:\n" + mex.getMessage() + "\n" + stackTrace.toString());
			}
		} else {
			// mailx path, used when no SMTP host is configured.
			int exitStatus = 0;
			String[] mail_command = null;

			if (fileName != null && fileName.size() != 0) {

				filelogger.info("Sending mail with attachement with the email, " + task_id + ", " + attempt_no);
				jdbcLogger.info("Sending mail with attachement with the email, " + task_id + ", " + attempt_no);
				// mailx is started directly with separate arguments, without a shell
				LinkedList<String> command = new LinkedList<String>();
				command.add("mailx");
				command.add("-s");
				command.add(subject);
				for (String filenam : fileName) {
					command.add("-a");
					command.add("./" + filenam);
				}
				command.add(toEmail);

				mail_command = command.toArray(new String[0]);
			} else {

				filelogger.info("Sending mail without attachement, " + task_id + ", " + attempt_no);
				jdbcLogger.info("Sending mail without attachement, " + task_id + ", " + attempt_no);
				mail_command = new String[] { "mailx", "-s", subject, toEmail };
			}

			System.out.println("Mail " + Arrays.toString(mail_command));

			ProcessBuilder processBuilder = new ProcessBuilder(mail_command);
			Process process;

			process = processBuilder.start();

			// the message body is passed to mailx on its standard input
			try (OutputStream stdin = process.getOutputStream()) {
				// The body plus a trailing newline is written as UTF-8, and closing the stream
				// ends mailx's input; it must close before waitFor, otherwise mailx would keep
				// waiting for more body text.
				stdin.write((content + "\n").getBytes(StandardCharsets.UTF_8));
			}

			// waitFor blocks until mailx exits; an InterruptedException passes out through throws
			// Exception, and exitValue is only valid after the process has ended.
			process.waitFor();

			exitStatus = process.exitValue();
			
			// Any non-zero exit status leaves success false without logging an error.
			if (exitStatus == 0) {
				success = true;
			}

		}

		return success;
	}

	/**
	 * Runs FIND_EMAIL_HOST with no parameters and reads only the first row: bdi_attrib_115 as the
	 * id, 116 as the host, 117 as the password passed through Decrypt.getDeciphered. The
	 * parameters fileloger and jdbcLogger shadow the statically imported loggers of the same
	 * names, so the caller's loggers are used here. Any failure, including an empty result where
	 * get(0) throws, is logged and rethrown as a generic Exception, so the method never returns
	 * null.
	 */
	public static EmailHost getEmailHost(Logger fileloger, Logger jdbcLogger, int task_id, int attempt_no, int step)
			throws Exception {

		fileloger.info("Getting info about the Email Host for taskid " + task_id + "," + attempt_no);
		// jdbcLogger receives comma-separated records of task, attempt, step and description
		// followed by status fields; the start, success and failure records differ only in those
		// trailing fields.
		jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attempt_no) + "," + Integer.toString(step)
				+ ",Getting Email Host Info,,0,0,0");
		EmailHost host = null;

		try {

			List<Map<String, Object>> rs1 = JsonToMapConveter.getQueryResult(jdbcLogger, fileloger, task_id, attempt_no,
					step, "Getting Email Host Info", FIND_EMAIL_HOST,
					null, 9999);

			String emailId = rs1.get(0).get("bdi_attrib_115") != null ? rs1.get(0).get("bdi_attrib_115").toString() : null;
			String emailHostNm = rs1.get(0).get("bdi_attrib_116") != null ? rs1.get(0).get("bdi_attrib_116").toString() : null;
			String emailPwd = rs1.get(0).get("bdi_attrib_117") != null ? rs1.get(0).get("bdi_attrib_117").toString() : null;

			if (emailId == null || emailHostNm == null) {// Email Host Not Available
				host = new EmailHost(null, null, null);
			} else {
				// The id and host are trimmed; the password is only deciphered, not trimmed.
				host = new EmailHost(emailId.trim(), emailHostNm.trim(), com.edm.internal.Decrypt.getDeciphered(emailPwd));
			}

			jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attempt_no) + ","
					+ Integer.toString(step) + ",Getting Email Host Info,,1,0,0");
		} catch (Exception e) {
			jdbcLogger.info(Integer.toString(task_id) + "," + Integer.toString(attempt_no) + ","
					+ Integer.toString(step) + ",Getting Email Host Info,UMDH DB Access error,0,53550,1");
			StringWriter stackTrace = new StringWriter();
			e.printStackTrace(new PrintWriter(stackTrace));

			fileloger.error(e.getMessage() + "\n" + stackTrace.toString());

			throw new Exception("Getting Email Host Info: Failed to get email host info from metadata DB.");
		}

		return host;
	}

	// send email service for happy path
	public static void sendEmailService(String processName,String process_id, int task_id, int attemptno, String outputfilepath,
			String outputfilename) throws Exception {

		// check with attachments
		LinkedList<LinkedList> emailcheck = getAttachEmailAddress(task_id, attemptno, Integer.parseInt(process_id));
		// The attachment section runs only when someone is on the attachment list; the notify-list
		// section below runs afterwards unless this section threw, so a person on both lists gets
		// two emails.
		if (emailcheck != null) {
						// retrieve and send email with all the outputs attach
						List<Map<String, Object>> fileinfos = getallFiles(processName,process_id,task_id, attemptno);
						// With no file records, nothing is mailed to the attachment list and only
						// log lines are written.
						if (fileinfos.size() == 0) {
							System.out.println("There are no any file to attach on the email for " + processName);
							jdbcLogger.info("There are no any file to attach on the email for " + processName);
							fileloger.info("There are no any file to attach on the email for " + processName);
						} else {
							LinkedList<String> downloaded_files = new LinkedList<String>();
	
							try {
								// Files that fail to download individually are left out, so
								// downloaded_files can be shorter than fileinfos, or empty.
								downloaded_files = download_all_files(task_id,attemptno, fileinfos,Integer.parseInt(process_id),processName);
	
								// filesize sends its own over-limit email to the attachment list
								// before returning false; here the local copies are then removed.
								Boolean lessthan = filesize(downloaded_files, task_id, attemptno, processName,
										Integer.parseInt(process_id));
	
								if(!lessthan) {
									deleteallthefiles(downloaded_files);
								}else {
									System.out.println("Files are less than 25 MB so sending the file.");
	
									try {
	
										// send email to people
										// get the emails
										LinkedList<LinkedList> emailinfolist = getAttachEmailAddress(task_id, attemptno,
												Integer.parseInt(process_id));
										System.out.println("Getting all the emails " + emailinfolist);
	
										int totalemail = emailinfolist.size();
										int sucessemailcount = 0;
										for (LinkedList<String> emailinfo : emailinfolist) {
	
											StringBuilder bodycontent = new StringBuilder();
											bodycontent.append("Dear " + emailinfo.get(0) + " " + emailinfo.get(1) + ",\n\n");
											bodycontent.append(processName + " has been executed successful. ");
											bodycontent.append("Please find the attached result for the " + processName + ".\n\n");
											bodycontent.append("Thank you.\n");
											bodycontent.append(
													"\n\nNote: This email has been sent from an automated system. Do not reply. \n");
	
											System.out.println(bodycontent);
	
											boolean success = sendEmail(fileloger, fileloger, task_id, attemptno, 0, emailinfo.get(2),
													processName + " result attached", bodycontent.toString(), downloaded_files);
	
											// The first failed send throws, so the remaining
											// recipients are skipped and the downloaded files are
											// not deleted by the call below.
											if (!success) {
												throw new Exception("Could not send any attachement success email for the custom step name"
														+ processName);
											} else {
												sucessemailcount++;
											}
	
										}
	
										System.out.println("The number of sucess email send are " + sucessemailcount);
	
										// delete all the downloaded files
										deleteallthefiles(downloaded_files);
	
										if (sucessemailcount == totalemail) {
	
											System.out.println(
													"Sucessfully notify all the people about the status of step " + processName);
											fileloger.info("Sucessfully notify all the people about the status of step " + processName);
											jdbcLogger.info("Sucessfully notify all the people about the status of step " + processName);
										}
									} catch (Exception e) {
	
										fileloger.info("Could not send any attachment for the custom step name " + processName);
										fileloger.info("Could not send any attachment for the custom step name " + processName);
										throw new Exception("Could not send any attachement success email for the custom step name"
												+ processName);
									}
								}
								
							} catch (Exception e) {
								fileloger.info("Could not download all the output attachments for " + processName);
								fileloger.info("Could not download all the output attachments for " + processName);
								throw new Exception("Could not download all the output attachments for " + processName);
							}
	
						}

		}

		// check without attachments
		try {

			// send email to people

			// get the emails
			LinkedList<LinkedList> emailinfolist = getNotifyEmailAddress(task_id, attemptno, Integer.parseInt(process_id));
			// The notify list gets a plain success message with no attachments; null means nobody
			// to notify.
			if (emailinfolist != null) {

				int totalemail = emailinfolist.size();
				int sucessemailcount = 0;
				for (LinkedList<String> emailinfo : emailinfolist) {

					System.out.println("Sending email to " + emailinfo.get(2));
					StringBuilder bodycontent = new StringBuilder();
					bodycontent.append("Dear " + emailinfo.get(0) + " " + emailinfo.get(1) + ",\n\n");
					bodycontent.append("The " + processName + " file execution has been successful. \n\n");
					bodycontent.append("Thank you.\n");
					bodycontent.append("\n\nNote: This email has been sent from an automated system. Do not reply. \n");

					boolean success = sendEmail(fileloger, fileloger, task_id, attemptno, 0, emailinfo.get(2),
							processName + " Executed sucessfully", bodycontent.toString(), null);

					if (!success) {
						// Thrown on the first failed send; the catch below replaces it with a new
						// exception that carries no cause.
						throw new Exception("Could not send success email for the custom step name " + processName);
					} else {
						sucessemailcount++;
					}

				}

				if (sucessemailcount == totalemail) {

					System.out.println("Sucessfully notify all the people about the status of step " + processName);
					fileloger.info("Sucessfully notify all the people about the status of step " + processName);
					jdbcLogger.info("Sucessfully notify all the people about the status of step " + processName);

				}

			}

		} catch (

		Exception e) {
			fileloger.info("Could not send an success email for the custom step name " + processName);
			fileloger.info("Could not send an success email for the custom step name " + processName);
			throw new Exception("Could not send success email for the custom step name " + processName);
		}

	}

	/// retrieve all the files for a particular run
	public static List<Map<String, Object>> getallFiles(String processName,String customstepid,int taskid, int attemptno)
			throws JsonProcessingException {
		// Runs GETFILEINFO for the step and maps each row to the keys dbinfo (bdi_attrib_223),
		// absolutepath (bdi_attrib_1033) and filename (bdi_attrib_1035). The values stay as
		// Objects; download_all_files casts them to String. No rows give an empty list, never
		// null.
		System.out.println("Getting all the files info for downloading in the system.");

		List<Map<String, Object>> fileinfo = new ArrayList<Map<String, Object>>();

		System.out.println("Check whether the output generated was any file or not for " + processName);
		fileloger.info("Check whether the output generated was any file or not for " + processName);
		jdbcLogger.info("Check whether the output generated was any file or not for " + processName);

		LinkedHashMap<Integer, Object> params = new LinkedHashMap<Integer, Object>();
		params.put(1, customstepid);
		List<Map<String, Object>> result = JsonToMapConveter.getQueryResult(fileloger, fileloger, taskid, attemptno, 1,
				"Get information whether the file was created or not.",
				GETFILEINFO,
				params, 9999);
		for (Map<String, Object> res : result) {
			Map<String, Object> fileattribs = new HashMap<String, Object>();
			fileattribs.put("dbinfo", res.get("bdi_attrib_223"));
			fileattribs.put("absolutepath", res.get("bdi_attrib_1033"));
			fileattribs.put("filename", res.get("bdi_attrib_1035"));
			fileinfo.add(fileattribs);
		}

		System.out.println("Sucessfully grasped the fileinfo " + fileinfo);

		return fileinfo;
	}

	// download all the files over sftp into the working directory
	public static LinkedList<String> download_all_files(int task_id, int attemptno, List<Map<String, Object>> fileinfos,int processid,String processName)
			throws Exception {

		// Each file gets its own SFTP lookup and session: credentials come from getAllAttributes
		// with that file's dbinfo, the file is fetched into the working directory, and the session
		// is closed before the next file. A connection failure aborts the whole method, while a
		// failed download only drops that file from the result.
		LinkedList<String> downloaded_files = new LinkedList<String>();
		
		try {
			for (Map<String, Object> fileinfo : fileinfos) {
				String host = null;
				Integer port = null;
				String user = null;
				String password = null;
				String remotePath = null;

				// getAllAttributes returns an empty or short list when its lookup fails; the get
				// calls below then throw IndexOutOfBoundsException, which the outer catch
				// rethrows.
				LinkedList<String> attributes = getAllAttributes(task_id, attemptno, 0, (String) fileinfo.get("dbinfo"));
				host = attributes.get(0);
				port = Integer.parseInt(attributes.get(1));
				user = attributes.get(2);
				password = attributes.get(3);
				remotePath = attributes.get(4);
				com.jcraft.jsch.Session session = null;
				ChannelSftp sftpChannel;

				try {
					JSch jsch = new JSch();
					// Host keys are checked against known_hosts in the user's home directory with
					// StrictHostKeyChecking set to yes, so connect fails unless the server's key
					// is already listed there.
					jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator
							+ "known_hosts");
					session = jsch.getSession(user, host, port);
					session.setConfig("StrictHostKeyChecking", "yes");
					session.setPassword(password);

					session.connect();

					Channel channel = session.openChannel("sftp");
					channel.connect();
					sftpChannel = (ChannelSftp) channel;

				} catch (Exception e) {
					e.printStackTrace();
					// A session that was created but failed to connect or open the channel is
					// disconnected before the exception is rethrown.
					if (session != null) {
						session.disconnect();
					}
					jdbcLogger.info(task_id + "," + attemptno + "," + 0 + ",Could not connect to the sftp connection, 5150");
					fileloger.error(e.getMessage());
					throw new Exception("Could not connect to the sftp");
				}

				// code to download all the files

				System.out.println("The files will be downloaded here : " + System.getProperty("user.dir"));

				try {
					// Fetching into a directory stores the file under the remote file's own name,
					// while the returned list holds the filename column; later steps find the file
					// by that column, so it must equal the last part of absolutepath.
					sftpChannel.get((String) fileinfo.get("absolutepath"), System.getProperty("user.dir"));
					System.out.println("Sucessfully downloaded");
					downloaded_files.add((String) fileinfo.get("filename"));
				} catch (Exception e) {
					System.out.println("Could not download the file for " + fileinfo.get("absolutepath"));
					System.out.println(e);
					e.printStackTrace();
				}

				// These run even when the get above failed, because that failure is caught and
				// only printed.
				sftpChannel.exit();
				sftpChannel.disconnect();
				session.disconnect();

			}

			return downloaded_files;
		} catch (Exception e) {
			System.out.println("Error while downloading the files for sending email communication.");
			e.printStackTrace();
			System.out.println(e);

			// The original exception is kept as the cause of the rethrown one.
			throw new Exception(e);
		}

	}

	/**
	 * Runs queryForConnectionnew for the given database name; if several rows come back, the last
	 * row's bdi_attrib_224 wins. The value is deciphered and parsed as JSON, and host, port,
	 * login, pwd and directory are appended in that order, which callers index as 0 to 4. Every
	 * exception is logged and swallowed, so a missing key leaves a partial list; for example,
	 * without directory the list has four entries.
	 */
	public static LinkedList<String> getAllAttributes(int task_id, int attemptNo, int step, String database) {
		jdbcLogger.info(task_id + "," + attemptNo + "," + step + ",Getting the attributes for SFTP connection");

		LinkedList<String> attributes = new LinkedList<String>();
		try {

			LinkedHashMap<Integer, Object> params = new LinkedHashMap<Integer, Object>();
			params.put(1, database);
			List<Map<String, Object>> getResult = JsonToMapConveter.getQueryResult(jdbcLogger, fileloger, task_id, attemptNo, step,
					"Getting attributes for SFTP connection",
					queryForConnectionnew, params, 99);

			String connParams = null;
			for (Map<String, Object> res1 : getResult) {
				connParams = (String) res1.get("bdi_attrib_224");
			}

			JSONObject obj = new JSONObject(com.edm.internal.Decrypt.getDeciphered(connParams));
			attributes.add(obj.getString("host"));
			attributes.add(obj.getString("port"));
			attributes.add(obj.getString("login"));
			attributes.add(obj.getString("pwd"));
			attributes.add(obj.getString("directory"));

		} catch (Exception e) {
			e.printStackTrace();
			jdbcLogger.info(task_id + "," + attemptNo + "," + step + ",Could not parse the parameter for sftp connection.");
			fileloger.error(e.getMessage() + "\n");
		}
		return attributes;

	}

	/**
	 * Sums the sizes of the downloaded files in the working directory and compares the total with
	 * 26214400 bytes, that is 25 × 1024 × 1024. Example: 10 MB + 16 MB = 10485760 + 16777216 =
	 * 27262976 bytes, which is over the limit, so the result is false. File.length returns 0 for a
	 * missing file instead of throwing, so a missing file only lowers the total.
	 */
	public static boolean filesize(LinkedList<String> downloaded_files, int task_id, int attemptNo, String processName, int process_id)
			throws Exception {
		double totalfilesize = 0.00;
		Boolean lessthan = false;

		for (String filename : downloaded_files) {
			try {
				File file = new File(System.getProperty("user.dir") + "/" + filename);
				System.out.println("File exists before checking the file exists or not" + file.exists());

				System.out.println("The file size is " + file.length());
				totalfilesize = totalfilesize + file.length();
			} catch (Exception e) {
				System.out.println(e);
				e.printStackTrace();

				jdbcLogger.info(task_id + "," + attemptNo + "," + 0 + ",Could not find the file size of the file.");
				fileloger.error(e.getMessage() + "\n");
				throw new Exception("Could not retrieve the file size correctly");
			}

		}
		
		// At or above the limit the method does more than report: it mails every attachment
		// recipient a plain notice without files, then returns false.
		if(totalfilesize < 26214400){
			lessthan = true;
		}else {
			try {

				// send email to people

				// get the emails
				LinkedList<LinkedList> emailinfolist = getAttachEmailAddress(task_id, attemptNo, process_id);
				System.out.println("Getting all the emails " + emailinfolist);

				// An empty attachment list was returned as null, so this size call expects that at
				// least one attachment recipient exists.
				int totalemail = emailinfolist.size();
				int sucessemailcount = 0;
				for (LinkedList<String> emailinfo : emailinfolist) {

					StringBuilder bodycontent = new StringBuilder();
					bodycontent.append("Dear " + emailinfo.get(0) + " " + emailinfo.get(1) + ",\n\n");
					bodycontent.append(processName + " has been executed successful");
					bodycontent.append("But could not attach the files for the " + processName
							+ ". Because the file sizes are greater than 25 MB. \n\n");
					bodycontent.append("Thank you.\n");
					bodycontent.append("\n\nNote: This email has been sent from an automated system. Do not reply. \n");

					System.out.println(bodycontent);

					// The subject reuses the "result attached" wording even though no files are
					// attached.
					boolean success = sendEmail(fileloger, fileloger, task_id, attemptNo, 0, emailinfo.get(2),
							processName + " result attached", bodycontent.toString(), null);

					if (!success) {
						// The first failed send aborts the rest; the catch below rethrows with a
						// fixed message, and the caller does not reach its delete step.
						throw new Exception("Could not send any files greater than 25 MB error for the " + processName);
					} else {
						sucessemailcount++;
					}

				}

				System.out.println("The number of success email send are " + sucessemailcount);

				if (sucessemailcount == totalemail) {

					System.out.println("Sucessfully notify all the people about the filesize greater than 25 MB for "
							+ processName);
					fileloger.info("Sucessfully notify all the people about filesize greater than 25 MB for " + processName);
					jdbcLogger.info("Sucessfully notify all the people about filesize greater than 25 MB for " + processName);
				}
			} catch (Exception e) {

				fileloger.info("Could not send email about the filesize for the usecase " + processName);
				fileloger.info("Could not send email about the filesize for the usecase  " + processName);
				throw new Exception("Could not send email about the filesize for the usecase " + processName);
			}
		}
		
	
		// The Boolean local is unboxed to the primitive boolean return type; it is never null
		// because it starts as false.
		return lessthan;
	}

	/**
	 * Removes each listed file from the working directory; a failed delete is only printed, never
	 * thrown, and files that failed to download are not in the list, so they are not touched here.
	 */
	public static void deleteallthefiles(LinkedList<String> downloaded_files) {
		
		for(String filename : downloaded_files) {
			File file2del = new File(System.getProperty("user.dir") + "/" + filename);
			if (file2del.delete()) { 
	            System.out.println("Sucessfully deleted the file "+ filename); 
	        } 
	        else { 
	            System.out.println("Could not delete the file "+filename); 
	        } 
		}
		
	}

}
