package main.IPC_9999;

/** The java program of the language tests: prints its arguments. */
public class PrintArgs {
	public static void main(String[] args) {
		System.out.println("args: " + String.join(" ", args));
	}
}
