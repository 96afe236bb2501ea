/*
 * Rewrites static references in a web root and deploys the files they point to. walkFiles collects
 * .jsp, .inc, .html and .htm files. replace swaps each path matched by pReplaceRule for the
 * versioned path from the shared StaticWorker, drops "?ver=$revxxx$" and blank lines, and
 * writeLess writes the file back, joining tag lines for .jsp and .inc. splitAllStaticFiles then
 * versions every .css and .js file under four fixed subdirectories, reusing the StaticWorker
 * caches. main picks the mode and shuts the StaticWorker pool down in its finally block.
 */
package com.evvotec.deploy.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Worker {
	/**
	 * Group 1 is one of the static prefixes, and group 2 is the path, holding no '?', up to the
	 * ".css" or ".js" before group 3, the literal "?ver=$revxxx$".
	 */
	public static final Pattern pReplaceRule = Pattern.compile("(\\$\\{\\s{0,}applicationScope.urlSmallStatic\\s{0,}\\}|\\$\\{\\s{0,}applicationScope.urlStatic\\s{0,}\\}|http://s.static.example|http://static.example|http://a.static.example)([^?]*\\.css|[^?]*\\.js)(\\?ver=\\$revxxx\\$)");
	/**
	 * Only files with these endings are rewritten; all others under the web root are ignored.
	 */
	final String[] suffixes = new String[] {".jsp", ".inc", ".html", ".htm"};
	final String[] splitSuffixes = new String[] {".css", ".js"};
	final StaticWorker staticWorker;
	final File tmpStaticDir;
	final File destStaticDir;
	final File wwwDir;
	/**
	 * Its size is the file count printed at the end, which is zero with --only-static.
	 */
	final List<File> replaceFiles = new ArrayList<File>(1024);
	final boolean debug;
	
	public Worker(File tmpStaticDir, File destStaticDir, File wwwDir) {
		this.tmpStaticDir = tmpStaticDir;
		this.destStaticDir = destStaticDir;
		this.wwwDir = wwwDir;
		if(!tmpStaticDir.isDirectory() || !destStaticDir.isDirectory() || !wwwDir.isDirectory())
			throw new IllegalArgumentException(String.format("'%s' or '%s' or '%s' not a directory", tmpStaticDir, destStaticDir, wwwDir));
		this.debug = (Boolean.getBoolean("DEBUG") || Boolean.getBoolean("debug"));
		this.staticWorker = new StaticWorker(this.debug);
	}
	
	/**
	 * Depth-first in listFiles order; each file is added at most once, at the first suffix it
	 * matches.
	 */
	void walkFiles(File f) throws IOException {
		if(f.isFile()) {
			String fname = f.getName();
			for(String s : this.suffixes) {
				if(fname.endsWith(s)) {
					replaceFiles.add(f);
					return;
				}
			}
			return;
		}
		if(f.isDirectory()) {
			for(File subf : f.listFiles()) {
				walkFiles(subf);
			}
			return;
		}
	}
	
	public void work() throws IOException {
		walkFiles(wwwDir);
		// One list is reused for every file, and replace clears it first.
		List<String> content = new ArrayList<String>();
		for(File f : replaceFiles) {
			replace(f, content);
		}
		splitAllStaticFiles();
	}
	
	/**
	 * A missing subdirectory is neither a directory nor a .css/.js name, so it is skipped.
	 */
	private void splitAllStaticFiles() throws IOException {
		System.out.println(">>>>>>>>>>>> splitAllStaticFiles <<<<<<<<<<<<<");
		for(String d : new String[]{"css", "csspro", "js", "jspro"}) {
			splitOne(this.destStaticDir, this.tmpStaticDir, "", new File(this.tmpStaticDir, d));
		}
	}
	
	/**
	 * Builds the root-relative path while descending: from "" and tmpStaticDir/js, the file
	 * js/lib/a.js becomes "/js/lib/a.js"; only the written file matters here, not the returned
	 * path.
	 */
	void splitOne(File destStaticDir, File tmpStaticDir, String currentPath, File f) throws IOException {
		String relativeFileName = currentPath + "/"+f.getName();
		if(f.isDirectory()) {
			File[] files = f.listFiles();
			for(File sf : files) {
				splitOne(destStaticDir, tmpStaticDir, relativeFileName, sf);
			}
			return;
		}
		for(String suffix : splitSuffixes) {
			if(f.getName().endsWith(suffix)) {
				staticWorker.getStaticWithVersion(tmpStaticDir, destStaticDir, relativeFileName);
				return;
			}
		}
	}
	
	/**
	 * The whole file is read and closed before writeLess writes over it.
	 */
	void replace(File f, List<String> content) throws IOException {
		content.clear();
		String line = null;
		BufferedReader r = null;
		boolean needWrite = false;
		int lineNo = 1;
		String staticFile = null;
		String destStaticFile = null;
		try {
			r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "utf-8"));
			while((line = r.readLine()) != null) {
				destStaticFile = null;
				Matcher m = pReplaceRule.matcher(line);
				while(m.find()) {
					if(m.groupCount() != 3) {
						throw new IOException("Find an error view file: " + f.getAbsolutePath());
					}
					// Example: "${applicationScope.urlStatic}/js/a.js?ver=$revxxx$" at revision
					// 1234 becomes "${applicationScope.urlStatic}/a1234/js/a.js".
					staticFile = m.group(2);
					destStaticFile = staticWorker.getStaticWithVersion(tmpStaticDir, destStaticDir, staticFile);
					// String.replace swaps every occurrence on the line, not only this match,
					// while the matcher keeps scanning the original line; the prefix keeps a
					// path that is already versioned from being versioned again.
					line = line.replace(m.group(1) + staticFile, m.group(1) + destStaticFile);
					/*****************************************************************
					 * remove <jsp|inc|html>: '?ver=$revxxx$'
					 */
					line = line.replace(m.group(3), "");
					needWrite = true;
				}
				// Leading whitespace goes and blank lines are dropped; needWrite set below means
				// every file with a non-blank line is rewritten, matches or not.
				line = stripStart(line, null);
				if(!line.isEmpty()) {
					needWrite = true;
					content.add(line);
				}
				++lineNo;
			}
		}catch(Exception ex) {
			final String log = "[ERROR] process fail.\n File: %s at line [%s]: %s,\n static file: %s,\n static file with version: %s";
			System.err.println(String.format(log, f.getAbsoluteFile(), lineNo, line, staticFile, destStaticFile));
			// Logs the file, line and last static path, rethrows IOExceptions as they are and
			// wraps all others.
			if(ex instanceof IOException) {
				throw (IOException)ex;
			}
			throw new IOException(ex);
		}finally {
			if(r != null) {
				r.close();
			}
		}
		if(needWrite) {
			// .html and .htm files keep one line per input line.
			boolean less = f.getName().endsWith(".jsp") || f.getName().endsWith(".inc");
			if(debug) {
				final String action = less ? "[replace/compress]" : "[replace]" ;
				System.out.println(action + f.getAbsolutePath());
			}
			writeLess(f, content, less);
		}
	}
	
	/**
	 * With less set, a line is written without a newline when the previous line ends a tag
	 * construct or this line starts one; "<c:if test=\"x\">" then "abc" come out as "<c:if
	 * test=\"x\">abc" and a newline.
	 */
	void writeLess(File f, List<String> content, boolean less) throws IOException {
		String previous = null;
		PrintWriter w = new PrintWriter(f, "utf-8");
		for(String s : content) {
			if(!less) {
				w.println(s);
			}else {
				if(matchEnd(previous) || matchBegin(s)) {
					w.write(s);
				}else {
					w.println(s);
				}
			}
			previous = s;
		}
		w.flush();
		w.close();
	}
	
	/**
	 * A null argument, as for the first line, gives false.
	 */
	boolean matchEnd(String c) {
		if(c == null)
			return false;
		if(c.endsWith("%>") ||
			c.endsWith("</c:if>") ||
			c.endsWith("</c:choose>") ||
			c.endsWith("</c:when>") ||
			c.endsWith("</c:set>") ||
			c.endsWith("</c:otherwise>") ||
			c.endsWith("</c:forEach>") ||
			c.endsWith("<c:otherwise>") ||
			c.endsWith("<c:choose>")) {
			return true;
		}
		return false;
	}
	
	/**
	 * The line must also end with ">"; "<c:otherwise" counts only when ">" follows it directly.
	 */
	boolean matchBegin(String n) {
		if(n == null)
			return false;
		if(n.endsWith(">")) {
			if(n.startsWith("<%") ||
				n.startsWith("<c:if") ||
				n.startsWith("<c:choose") ||
				n.startsWith("<c:when") ||
				n.startsWith("<c:set") ||
				n.startsWith("<c:otherwise>") ||
				n.startsWith("<c:forEach") ||
				n.startsWith("</c:if>") ||
				n.startsWith("</c:choose>") ||
				n.startsWith("</c:when>") ||
				n.startsWith("</c:set>") ||
				n.startsWith("</c:otherwise>") ||
				n.startsWith("</c:forEach>"))
				return true;
		}
		return false;
	}
	
	/**
	 * With null stripChars, leading whitespace is stripped, so "  \t<a>" gives "<a>" and an
	 * all-blank line gives ""; an empty set returns str unchanged.
	 */
	String stripStart(String str, String stripChars) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0) {
            return str;
        }
        int start = 0;
        if (stripChars == null) {
            while ((start != strLen) && Character.isWhitespace(str.charAt(start))) {
                start++;
            }
        } else if (stripChars.length() == 0) {
            return str;
        } else {
            while ((start != strLen) && (stripChars.indexOf(str.charAt(start)) != -1)) {
                start++;
            }
        }
        return str.substring(start);
    }
	
	/**
	 * Ends the process with status -1 when dir is not a directory.
	 */
	static File checkDir(String dir, String errMsg) {
		File f = new File(dir);
		if(!f.isDirectory()) {
			System.err.println("[ERROR] Directory not found [" + dir +"]: " + errMsg);
			System.exit(-1);
		}
		return f;
	}
	
	static void printHelp() {
		System.out.println("Static deploy tools by devuser(devuser@mail.example), 2010-09.");
		System.out.println("Usage: (1) <static svn directory> <static dest directory> <webroot> [--only-static]");
		System.out.println("    check static version and compress js/web file");
		System.out.println("        <static svn directory>: the static directory containing SVN message");
		System.out.println("       <static dest directory>: the dest directory needing been deployed");
		System.out.println("    <static webroot directory>: the web directory containing jsp/inc/html/htm");
		System.out.println("                 --only-static: just split static and do not work for web");
		System.out.println("       (2) -s <static svn directory> <static dest directory> <static file>...");
		System.out.println("    compress given css/js and any other static files (without file updating)");
		System.out.println("                 <static file>: the static file path without version and domain, ex: /jspro/xn.app.page-photo.js");
		System.exit(0);
	}
	
	public static void main(String[] args) throws IOException {
		// At least three arguments are required, so "-s" needs two more, and StaticWorker.main
		// then checks its own count.
		if(args.length < 3 || args[0].equals("-h") || args[0].equals("--help")) {
			printHelp();
		}
		if("-s".equalsIgnoreCase(args[0])) {
			StaticWorker.main(Arrays.asList(args).subList(1, args.length).toArray(new String[args.length-1]));
			return;
		}
		File tmpStaticDir = checkDir(args[0], "static svn directory");
		File destStaticDir = checkDir(args[1], "static dest directory");
		File wwwDir = checkDir(args[2], "web directory");
		Worker w = new Worker(tmpStaticDir, destStaticDir, wwwDir);
		// Only an exact "--only-static" in the fourth position skips the page rewrites.
		boolean onlyStatic = args.length >= 4 && "--only-static".equals(args[3]);
		Date start = new Date();
		try {
			if(onlyStatic)
				w.splitAllStaticFiles();
			else
				w.work();
		}finally {
			// Runs even when processing throws, so the pool is shut down and the times are printed
			// before the exception propagates.
			w.staticWorker.waitFor();
			Date end = new Date();
			System.out.println("------------------ OVER ---------------");
			System.out.println("begin at: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start));
			System.out.println("end at: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(end));
			System.out.println("process file: " + w.replaceFiles.size());
		}
	}

}
