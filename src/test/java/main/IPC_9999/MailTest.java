/*
 * Tests the mail sent after a task ends, read back from a Maildir. task() sets the mail host row,
 * the recipients and the result files stored on an SFTP directory, then runs a shell script with
 * the chosen exit. Each test checks subjects, attachment names and sizes, the size limit and the
 * flag that turns mail off. MAILDIR is cleared per task so the counts hold.
 */
package main.IPC_9999;

import static main.IPC_9999.Tasks.register;
import static main.IPC_9999.Tasks.run;
import static main.IPC_9999.Tasks.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MailTest {

	/**
	 * SQL literal used as the AES key when the test enciphers settings with MySQL's AES_ENCRYPT.
	 */
	static final String KEY = "'edm-platform-key'";
	static final String SUBJECT = "Data Transformation ";
	/**
	 * Delivered mails are read from the Maildir's new folder.
	 */
	static final String MAILDIR = "/var/tmp/datatransformation/maildir/new";

	@TempDir
	static Path dir;

	@BeforeAll
	static void outputConnection() throws Exception {
		DatatransformationTest.awsPlatform();
		// Stores the SFTP output connection as Base64 of AES-enciphered JSON under 'sftp-out' and
		// links it to 400, the connection used by every result row below.
		sql("REPLACE INTO bdi_tbl_20 VALUES ('sftp-out', TO_BASE64(AES_ENCRYPT('{\"host\":\"localhost\",\"port\":\"2222\",\"login\":\"sftpuser\",\"pwd\":\"sftppass\",\"directory\":\"/home/sftpuser\"}', " + KEY + ")))",
				"REPLACE INTO bdi_tbl_49 VALUES (400, 'sftp-out')");
	}

	/**
	 * Sets the mail host (SMTP when sender and host are set, else mailx) and registers task id with recipients and output files;
	 * a failing task's first recipient has an address that cannot be sent to.
	 */
	static void task(int id, boolean smtp, int flag, String exit, long... fileSizes) throws Exception {
		// Removes mails of earlier tasks so mails() sees only this one's.
		FileUtils.cleanDirectory(new File(MAILDIR));
		// SMTP mode stores a sender, a host padded with spaces and an enciphered password; mailx
		// mode stores a row of NULLs. A failing exit adds the recipient 'bad address' ahead of the
		// notify and attach recipients, whose flag pairs are 1,0 and 0,1.
		sql("DELETE FROM bdi_tbl_16", smtp ? "INSERT INTO bdi_tbl_16 VALUES ('dt@localhost', ' localhost ', TO_BASE64(AES_ENCRYPT('mailpass', " + KEY + ")))"
				: "INSERT INTO bdi_tbl_16 VALUES (NULL, NULL, NULL)",
				"DELETE FROM bdi_tbl_100 WHERE bdi_attrib_938 = " + id, "DELETE FROM bdi_tbl_53 WHERE bdi_attrib_938 = " + id,
				"INSERT INTO bdi_tbl_100 VALUES " + (exit.equals("0") ? "" : "(" + id + ", 'Bad', 'Address', 'bad address', 1, 1), ") + "(" + id + ", 'Nora', 'Notify', 'notify" + id + "@localhost', 1, 0), (" + id + ", 'Ada', 'Attach', 'attach" + id + "@localhost', 0, 1)");
		// Each size becomes a sparse file of exactly that length made by setLength, with a row
		// pointing at connection 400.
		for (int i = 0; i < fileSizes.length; i++) {
			String name = "result" + id + "_" + i + ".csv";
			try (RandomAccessFile file = new RandomAccessFile("/home/sftpuser/" + name, "rw")) {
				file.setLength(fileSizes[i]);
			}
			sql("INSERT INTO bdi_tbl_53 VALUES (" + id + ", '/home/sftpuser/" + name + "', '" + name + "', 400)");
		}
		// Files.writeString returns the path, so the script is just "exit <code>".
		register(id, "shell", 0, null, "{\"jar_nm\":\"" + Files.writeString(dir.resolve(id + ".sh"), "exit " + exit) + "\"}");
		// Column 1031 is the mail flag; 0 is expected to send nothing.
		sql("UPDATE bdi_tbl_45 SET bdi_attrib_1031 = " + flag + " WHERE bdi_attrib_938 = " + id);
		run(id + "", "1", "INFO");
	}

	/** The mails delivered to the address, read back from the Maildir. */
	static List<MimeMessage> mails(String address) throws Exception {
		List<MimeMessage> mails = new ArrayList<>();
		for (File file : new File(MAILDIR).listFiles()) {
			try (InputStream in = Files.newInputStream(file.toPath())) {
				MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), in);
				// Matches on the first To address only.
				if (mail.getRecipients(Message.RecipientType.TO)[0].toString().equals(address)) {
					mails.add(mail);
				}
			}
		}
		return mails;
	}

	static List<String> attachments(MimeMessage mail) throws Exception {
		List<String> names = new ArrayList<>();
		// Only multipart mails carry attachments; each is listed as name:byte count, e.g.
		// result401_0.csv:5.
		if (mail.getContent() instanceof Multipart) {
			Multipart parts = (Multipart) mail.getContent();
			for (int i = 0; i < parts.getCount(); i++) {
				Part part = parts.getBodyPart(i);
				if (part.getFileName() != null) {
					names.add(part.getFileName() + ":" + IOUtils.toByteArray(part.getInputStream()).length);
				}
			}
		}
		return names;
	}

	static MimeMessage only(String address) throws Exception {
		List<MimeMessage> mails = mails(address);
		// The address as message shows which recipient got too few or too many mails.
		assertEquals(1, mails.size(), address);
		return mails.get(0);
	}

	@Test
	void passingTaskMailsTheResultAndTheNoticeOverSmtpOrElseMailx() throws Exception {
		for (int id : new int[] { 401, 404 }) {
			// 401 goes over SMTP and 404 over mailx, each with one 5-byte result.
			task(id, id == 401, 1, "0", 5);
			MimeMessage attach = only("attach" + id + "@localhost");
			assertEquals(SUBJECT + "result attached", attach.getSubject());
			assertEquals(List.of("result" + id + "_0.csv:5"), attachments(attach));
			assertEquals(SUBJECT + "Executed sucessfully", only("notify" + id + "@localhost").getSubject());
			// The result is not left behind in the working directory.
			assertFalse(new File("result" + id + "_0.csv").exists());
		}
	}

	@Test
	void failingTaskMailsTheFailure() throws Exception {
		task(402, true, 1, "1");
		assertEquals(SUBJECT + "Execution Failed", only("notify402@localhost").getSubject());
		assertEquals(SUBJECT + "file attachment fail.", only("attach402@localhost").getSubject());
	}

	@Test
	void resultsOf25MBOrMoreAreNotAttached() throws Exception {
		// 25 MB is 26214400 bytes; the two files add up to exactly that, so a total reaching 25 MB
		// is not attached even though each file alone is smaller.
		task(403, true, 1, "0", 26214400 - 1, 1);
		MimeMessage attach = only("attach403@localhost");
		assertTrue(attach.getContent().toString().contains("greater than 25 MB"));
		assertEquals(List.of(), attachments(attach));
		assertEquals(SUBJECT + "Executed sucessfully", only("notify403@localhost").getSubject());
	}

	@Test
	void flagZeroSendsNoMail() throws Exception {
		task(405, true, 0, "0", 5);
		// Flag 0: neither recipient gets mail.
		assertEquals(0, mails("notify405@localhost").size() + mails("attach405@localhost").size());
	}
}
