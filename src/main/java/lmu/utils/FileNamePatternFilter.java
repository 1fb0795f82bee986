/*
 * Accepts files whose bare name, not the path, fully matches a regular expression, and lists a
 * directory's matching entries; "data_\\d+\\.txt" accepts "data_7.txt" but not "data_7.txt.bak".
 */
package lmu.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class FileNamePatternFilter implements FileFilter {

	Pattern pattern = null;

	public FileNamePatternFilter(Pattern pattern) {
		this.pattern  = pattern;
	}

	public FileNamePatternFilter(String pattern) {
		this.pattern = Pattern.compile(pattern);
	}

	@Override
	public boolean accept(File pathname) {
		return pattern.matcher(pathname.getName()).matches();
	}

	public static File[] getMatchingFiles(File dir, String pattern) {
		return dir.listFiles(new FileNamePatternFilter(pattern));
	}

}
