package com.solvalio.android.pdfProcess.content;

import com.solvalio.android.pdf.parser.PdfNumbers;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns user-selected paths, folders and wildcard patterns into sorted lists of file paths.
 */
public class FileListing {

	/**
	 * takes a selected set of file or directory paths and creates
	 * a complete list of all of the pdf files among them.
	 * 
	 * @param selectedPaths
	 *            List of String
	 * @return set of full path file names (String) for PDF files
	 */
	public static Vector filterPdfFiles(Vector selectedPaths) {

		Vector results = expandPaths(selectedPaths);

		if (results.size() > 0) {
			Pattern p = Pattern.compile(".*\\.pdf", Pattern.CASE_INSENSITIVE);
			// results derived from a sorted set so the order won't change.
			for (int i = results.size() - 1; i >= 0; i--) {
				String fileName = PdfNumbers.toText(results.get(i));
				Matcher m = p.matcher(fileName);
				if (!m.matches())
					results.remove(i);
			}
		}

		return results;
	}

	public static Vector expandPaths(Vector selectedPaths) {
		// The TreeSet removes duplicate canonical paths and keeps the result sorted.
		TreeSet set = new TreeSet();
		File file;

		try {
			for (int i = 0; i < selectedPaths.size(); i++) {
				String filePattern = PdfNumbers.toText(selectedPaths.get(i));
				file = new File(filePattern);
				if (file.exists()) {
					// The pattern is a path to an existing file.
					if (!file.isDirectory())
						set.add(file.getCanonicalPath());
					else {
						// If a directory append all of the files in it to the
						// set.
						File[] listOfFiles = file.listFiles();
						// listFiles returns null when the folder cannot be read.
						if (listOfFiles != null)
							for (int j = 0; j < listOfFiles.length; j++)
								if (!listOfFiles[j].isDirectory())
									set.add(listOfFiles[j].getCanonicalPath());
					}
				} else {
					File[] files;
					// Treat the last path segment as a wildcard pattern and
					// return all the files that match it.
					int separator = filePattern.lastIndexOf(File.separator);
					if (separator >= 0) {
						File folder = new File(filePattern.substring(0,
								separator + 1));
						files = folder.listFiles(new WildcardFilter(
								filePattern.substring(separator + 1)));
					} else {
						file = new File(System.getProperty("user.dir"));
						files = file.listFiles(new WildcardFilter(filePattern));
					}
					if (files != null)
						for (int j = 0; j < files.length; j++)
							set.add(files[j].getCanonicalPath());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new Vector(set);
	}
	
	private static class WildcardFilter implements FileFilter {
		String wildcard = null;
		Pattern regex = null;

		WildcardFilter(String wildcard) {
			this.wildcard = wildcard;
			compilePattern();
		}

		private void compilePattern() {
			if (wildcard != null) {
				// "*.*" also matches names without a dot, not only names that contain one.
				if ("*".equals(wildcard) || "*.*".equals(wildcard)) {
					regex = Pattern.compile(".*");
				} else
					// expand the wildcards into reg exp syntax; the rest of the name is quoted.
					regex = Pattern.compile(Pattern.quote(wildcard)
							.replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"), Pattern.CASE_INSENSITIVE);
			}
		}

		@Override
		public boolean accept(File pathname) {
			return regex != null && !pathname.isDirectory()
					&& regex.matcher(pathname.getName()).matches();
		}
	}
}
