package org.torlavex.bubblegum.server.util.file;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files alphabetically by their path.
 */
public class FilePathComparator implements Comparator<File> {

	@Override
	public int compare(File file1, File file2) {
		return file1.getPath().compareTo(file2.getPath());
	}
}
