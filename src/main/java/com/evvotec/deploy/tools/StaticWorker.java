/*
 * Turns a static file path into a versioned one, "/a" + revision + path, and writes the file under
 * that path in the destination tree. The revision comes from the .svn/all-wcprops file in the
 * file's directory. getStaticWithVersion drives the work: addDirectory loads a directory's
 * revisions into staticFile2Version once, and results are cached in staticFileWithVersion. .js
 * files go through a child JVM run on the shared pool, while other files are copied. waitFor must
 * come last to shut the pool down.
 */
package com.evvotec.deploy.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StaticWorker {
	
	/**
	 * Group 2 is the revision digits, group 3 the directory part between slashes after the root
	 * segment, and group 4 the .js or .css file name; revision 1234 with "/js/" and "a.js" gives
	 * key "/js/a.js" mapped to "1234".
	 */
	final Pattern pFindVersion = Pattern.compile("(!svn/ver){1}/(\\d+)/xn.static(/.*/){0,}(.*\\.(js|css))$");
	/**
	 * Directories whose all-wcprops has been read; only the keys matter.
	 */
	final Map<String, Boolean> directorySvnFiles = new HashMap<String, Boolean>(1024);
	/**
	 * Path relative to the static root, such as "/js/a.js", mapped to its revision.
	 */
	final Map<String, String> staticFile2Version = new HashMap<String, String>(2048);
	/**
	 * Finished versioned paths, so each .js or .css file is handled once per run.
	 */
	final Map<String, String> staticFileWithVersion = new HashMap<String, String>(1024);
	final Map<String, Boolean> overwriteFiles = new HashMap<String, Boolean>(1024);
	final boolean debug;
	final boolean includeKaixinJs;
	final boolean overwrite;
	/**
	 * With no core threads and a SynchronousQueue, each submit goes to an idle thread or starts a
	 * new one, so the nested submits made by Compressor never wait; idle threads end after 60
	 * seconds.
	 */
	final ThreadPoolExecutor services = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
	
	public StaticWorker(boolean debug) {
		this.debug = debug;
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case;
		// either overwrite spelling makes existing destination files get rewritten.
		this.includeKaixinJs = Boolean.getBoolean("includeKaixinJs");
		this.overwrite = Boolean.getBoolean("overwrite") || Boolean.getBoolean("OVERWRITE");
	}
	
	private boolean isCssOrJs(String fileName) {
		if(!fileName.endsWith(".js") && !fileName.endsWith(".css")) {
			return false;
		}
		return true;
	}

	/**
	 * staticFile must begin with "/" because it is appended to directory paths as is; "/js/a.js"
	 * at revision 1234 returns "/a1234/js/a.js" and writes destDir/a1234/js/a.js, while a
	 * non-.js/.css path is copied and returned unchanged.
	 */
	public String getStaticWithVersion(File tmpDir, File destDir, String staticFile) throws IOException {
		File tmpStaticFile = new File(tmpDir.getAbsolutePath() + staticFile);
		if(!isCssOrJs(staticFile)) {
			copyFile(tmpStaticFile, destDir, staticFile, overwrite);
			return staticFile;
		}
		try {
			addDirectory(tmpStaticFile.getParent());
		} catch (FileNotFoundException fnfe) {
			System.err.println("[REPLACE-ERROR-FORMAT] " + staticFile);
			return staticFile;
		}
		String ret = this.staticFileWithVersion.get(staticFile);
		if(ret == null) {
			String version = this.staticFile2Version.get(staticFile);
			// A read directory with no entry for this file is fatal, unlike a missing all-wcprops.
			if(version == null)
				throw new IOException("version not found for file: " + staticFile);
			ret = "/a"+version+staticFile;
			File destStaticFile = new File(destDir + ret);
			if(!destStaticFile.getParentFile().exists()) {
				destStaticFile.getParentFile().mkdirs();
			}
			// An existing versioned file is kept unless overwrite is set; the cache entry is
			// stored either way.
			if(!destStaticFile.exists() || overwrite) {
				compressJsOrCss(tmpStaticFile, destStaticFile, staticFile);
			}
			this.staticFileWithVersion.put(staticFile, ret);
		}
		return ret;
	}
	
	/**
	 * Skips an existing target unless overwrite is true, and creates missing parent directories
	 * first.
	 */
	void copyFile(File srcFile, File destDir, String destFilePath, boolean overwrite) throws IOException {
		File destFile = new File(destDir + destFilePath);
		if(destFile.exists() && !overwrite) {
			return;
		}
		if(!destFile.getParentFile().exists()) {
			destFile.getParentFile().mkdirs();
		}
		copyFile(srcFile, destFile);
	}
	
	void compressJsOrCss(File tmpStaticFile, File destStaticFile, String staticFile) throws IOException {
		String src = tmpStaticFile.getAbsolutePath();
		String dest = destStaticFile.getAbsolutePath();
		// CSS files, and paths under the prefix checked here unless the constructor's second
		// system property is set, are copied verbatim; everything else goes to compressJs.
		if(src.endsWith(".css") || (!includeKaixinJs && staticFile.startsWith("/kaixin/"))) {
			if(debug) {
				System.out.println("[static-copy] " + dest);
			}
			copyFile(tmpStaticFile, destStaticFile);
			return;
		}
		compressJs(src, dest);
	}
	
	/**
	 * Drains a child process stream to its end and prints it as one block, so the child does not
	 * stall on a full pipe.
	 */
	class StreamHandler implements Runnable {
		final InputStream in;
		public StreamHandler(InputStream in) {
			this.in = in;
		}
		public void run() {
			try {
				BufferedReader r = new BufferedReader(new InputStreamReader(in));
				String line = null;
				StringBuilder buf = new StringBuilder(512);
				while((line = r.readLine()) != null) {
					buf.append(line).append('\n');
				}
				if(buf.length() > 0) {
					System.out.println(buf.toString());
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	class Compressor implements Runnable {
		final String classPath;
		final String src;
		final String dest;
		final String javaHome = System.getProperty("java.home");
		private Compressor(String classPath, String src, String dest) {
			this.classPath = classPath;
			this.src = src;
			this.dest = dest;
		}
		public void run() {
			// Stays -1 if starting or waiting throws, which the finally block treats as a failure.
			int v = -1;
			// Starts a separate JVM from the same java.home with this JVM's class path.
			String[] cmds = new String[]{javaHome+"/bin/java", "-classpath", classPath, "org.mozilla.javascript.tools.shell.Main", "-o", dest, "-c", src};
            ProcessBuilder pb = new ProcessBuilder(cmds);
            Map<String, String> env = pb.environment();
            String pwd = env.get("PWD");
            // The child runs where the program was started: PWD in the inherited environment,
            // otherwise the current directory.
            pb.directory(new File(pwd == null ? "./" : pwd));
            try {
                final Process p = pb.start();
                // Both output streams are drained on pool threads while this thread waits for the
                // exit code.
                services.submit(new StreamHandler(p.getInputStream()));
                services.submit(new StreamHandler(p.getErrorStream()));
                v = p.waitFor();
            }catch(Exception e) {
                e.printStackTrace();
            } finally {
            	if(debug) {
					System.out.println("[static-compress] " + dest + " => " + v);
				}
            	// fall back to a plain copy when compression failed
            	if(!new File(dest).exists() || v != 0) {
					try {
						if(debug) {
							System.out.println("[static-compress-copy] " + src + " => " + dest);
						}
						copyFile(new File(src), new File(dest));
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
            }
		}
	}
	
	/**
	 * Blocks until the Compressor ends, so one caller compresses one file at a time; interruption
	 * or an execution failure is rethrown as IOException.
	 */
	void compressJs(String src, String dest) throws IOException {
		String classPath = System.getProperty("java.class.path");
		try {
			services.submit(new Compressor(classPath, src, dest)).get();
		} catch (InterruptedException e) {
			throw new IOException(e);
		} catch (ExecutionException e) {
			throw new IOException(e);
		}
	}
	
	/**
	 * Truncates or creates dest and copies through a 1 KB buffer; the parent directory must
	 * already exist.
	 */
	void copyFile(File src, File dest) throws IOException {
		if(debug) {
			System.out.println("[COPY] " + src.getCanonicalPath() + " -> " + dest.getCanonicalPath());
		}
		try(FileInputStream fis = new FileInputStream(src); FileOutputStream  fos = new FileOutputStream(dest)) {
			int len = 0;
			byte[] b = new byte[1024];
			while((len = fis.read(b)) > 0) {
				fos.write(b, 0, len);
			}
			fos.flush();
		}
	}
	
	/**
	 * The directory is recorded only after a successful read, so all files in it share that one
	 * read.
	 */
	private void addDirectory(String dir) throws IOException {
		if(this.directorySvnFiles.containsKey(dir))
			return;
		readSvnVersion(dir);
		this.directorySvnFiles.put(dir, Boolean.FALSE);
	}
	
	private void readSvnVersion(String dir) throws IOException {
		File allwcprops = new File(dir + "/.svn/all-wcprops");
		// getStaticWithVersion catches this and reports the file.
		if(!allwcprops.isFile()) {
			throw new FileNotFoundException("not found file: " + allwcprops.getAbsolutePath());
		}
		BufferedReader r = null;
		try {
			r = new BufferedReader(new FileReader(allwcprops));
			String line = null;
			while((line = r.readLine()) != null) {
				Matcher m = pFindVersion.matcher(line);
				// Non-matching lines are skipped; a later line for the same key replaces the
				// earlier revision.
				if(!m.find())
					continue;
				String ver = m.group(2);
				String subDir = m.group(3);
				subDir = subDir == null ? "" : subDir;
				String fname = m.group(4);
				staticFile2Version.put(subDir+fname, ver);
			}
		}finally {
			if(r != null) {
				r.close();
			}
		}
	}
	
	/**
	 * Compressions are already done, because compressJs waits for each one; the sleep gives the
	 * stream printers time, and shutdown lets idle pool threads exit instead of lingering for 60
	 * seconds.
	 */
	void waitFor() {
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		services.shutdown();
	}
	
	static void printHelp() {
		System.out.println("Usage:  <static svn directory> <static dest directory> <filepath>...");
		System.out.println("        <static svn directory>: the static directory containing SVN message");
		System.out.println("       <static dest directory>: the dest directory needing been deployed");
		System.out.println("                    <filepath>: the static file path, ex: /js/xn.core.js");
        System.out.println("====================");
		System.out.println("-Doverwrite=true: write file once if file exist");
		System.exit(0);
	}

	public static void main(String[] args) throws IOException {
		if(args.length < 3 || args[0].equals("-h") || args[0].equals("--help")) {
			printHelp();
		}
		File tmpStaticDir = Worker.checkDir(args[0], "static svn directory");
		File destStaticDir = Worker.checkDir(args[1], "static dest directory");
		boolean debug = Boolean.getBoolean("DEBUG") || Boolean.getBoolean("debug");
		StaticWorker w = new StaticWorker(debug);
		// Paths from the third argument on are handled in order; an IOException ends the run.
		for(int i=2; i<args.length; i++) {
			String staticFile = args[i];
			System.out.println("[DONE] " + staticFile + " -> " + w.getStaticWithVersion(tmpStaticDir, destStaticDir, staticFile));
		}
		w.waitFor();
	}

}
