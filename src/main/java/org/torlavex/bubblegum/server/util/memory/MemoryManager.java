/*
 * Reports heap usage from Runtime in megabytes, echoing each figure to standard output and
 * appending it to memory.out in a .bubblegum folder under the user's home directory. The writer is
 * opened lazily on the first printMemory call and kept in a static field. If it fails to open, the
 * error is printed and that report is skipped, so the next call tries again. A static peak holds
 * the highest used value seen across calls.
 */
package org.torlavex.bubblegum.server.util.memory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

import org.torlavex.bubblegum.server.util.file.FileUtil;

public class MemoryManager {

	private static final int MB = 1024 * 1024;
	private static BufferedWriter memoryLog = null;
	private static double maxUsedMemory = 0;

	public static final void printMemory() {

		printMemory("");
	}

	public static final void printMemory(String message) {

		if (memoryLog == null) {
			try {
				String home = System.getProperty("user.home");
				File working_dir = new File(home);
				if (!working_dir.exists() || !working_dir.isDirectory()) {
					throw new Exception(
							"Fatal : Unable to locate home directory : " + home);
				}
				working_dir = new File(working_dir, ".bubblegum");
				if (!working_dir.exists()) {
					working_dir.mkdir();
				}
				memoryLog = FileUtil.openWriteFile(new File(working_dir,
						"memory.out").getAbsolutePath());
			} catch (Exception e) {
				System.out.println("MemoryManager.printMemory() : "
						+ e.getLocalizedMessage());
				e.printStackTrace();
				return;
			}
		}

		Runtime runtime = Runtime.getRuntime();
		try {
			memoryLog.write("***** " + message + " *****\n");
			memoryLog.write("##### Heap utilization statistics [MB] #####\n");
			System.out.println("##### Heap utilization statistics [MB] #####");

			// Print used memory
			double used_memory = (runtime.totalMemory() - runtime
					.freeMemory()) / MB;
			memoryLog.write("Used Memory:" + used_memory + "\n");
			System.out.println("Used Memory:" + used_memory);
			// maxUsedMemory starts at 0, so the first positive reading becomes the peak.
			if (maxUsedMemory < used_memory) {
				maxUsedMemory = used_memory;
			}
			memoryLog.write("Max Used Memory:" + maxUsedMemory + "\n");
			System.out.println("Max Used Memory:" + maxUsedMemory);

			// Print free memory
			memoryLog.write("Free Memory:" + runtime.freeMemory() / MB + "\n");
			System.out.println("Free Memory:" + runtime.freeMemory() / MB);

			// Print total available memory
			memoryLog.write("Total Memory:" + runtime.totalMemory() / MB + "\n");
			System.out.println("Total Memory:" + runtime.totalMemory() / MB);

			// Print Maximum available memory
			memoryLog.write("Max Memory:" + runtime.maxMemory() / MB + "\n");
			System.out.println("Max Memory:" + runtime.maxMemory() / MB);
			memoryLog.flush();
		} catch (IOException ioe) {
			System.out.println("MemoryManager.printMemory() : "
					+ ioe.getLocalizedMessage());
			ioe.printStackTrace();
		}

	}
}
