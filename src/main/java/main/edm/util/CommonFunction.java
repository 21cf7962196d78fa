package main.edm.util;

public class CommonFunction {

	/**
	 * The file name of the service's own log for one task attempt.
	 */
	public String getLogFile(int service_id, int task_id, int attempt_no, int step_no) {
		return service_id + "_" + task_id + "_" + attempt_no + ".log";
	}
}
