package com.example.sief.java.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runs shell commands.
 */
public class ShellUtils {

	/**
	 * Runs the command in sh (su when isRoot) and waits for it to end; when isNeedResultMsg, what
	 * it printed is read and logged. A server the command starts must leave the output, or it is
	 * waited for.
	 *
	 * @return the command's exit code, -1 when it could not be run
	 */
	public static int execCommand(String command, boolean isRoot, boolean isNeedResultMsg) {
		try {
			ProcessBuilder builder = new ProcessBuilder(isRoot ? "su" : "sh", "-c", command);
			// With errors merged into the output there is one stream to drain, and an unread error
			// pipe can't fill and stall the command.
			builder.redirectErrorStream(true);
			if (!isNeedResultMsg) {
				// Discarded output can't fill a pipe nobody reads.
				builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			}
			Process process = builder.start();
			// A command that reads input sees its end instead of waiting.
			process.getOutputStream().close();
			if (isNeedResultMsg) {
				StringBuilder result = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					result.append(line).append('\n');
				}
				reader.close();
				Log.d("ShellUtils", command + "\n" + result);
			}
			return process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}
