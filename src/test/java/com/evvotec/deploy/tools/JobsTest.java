/*
 * Drives the deploy tools end to end by building a small svn-style tree, a destination folder and
 * a folder of pages in a fresh temporary folder, then running worker classes in a child JVM and
 * checking their console text, exit status and files. setUp rebuilds the fixtures before each
 * test, so no test sees files changed by another. run sets the shared status field, so tests read
 * status only after a run call. Versioned output is expected under "/a<rev>/", with rev taken from
 * each folder's wcprops entry.
 */
package com.evvotec.deploy.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each job in a child JVM, as its users do: started in the work folder with a class path
 * relative to it, like "java -jar target/<jar>" after a cd.
 */
public class JobsTest {
	static final String WORKER = "com.evvotec.deploy.tools.Worker";
	static final String CORE_JS = "function foo(alpha, beta) {\n  var gamma = alpha + beta;\n  return gamma * 2;\n}\n";
	static final String BAD_JS = "function ( {\n";
	static final String CSS = "body {\n  color: red;\n}\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File dir;
	File svn;
	File dest;
	File www;
	/**
	 * Exit code of the most recent child JVM; it is stale until run returns.
	 */
	int status;

	@Before
	public void setUp() throws IOException {
		dir = tmp.getRoot();
		svn = new File(dir, "svn");
		dest = new File(dir, "dest");
		www = new File(dir, "www");
		// Only dest is created up front; svn and www appear as write makes their parent folders,
		// and the errors test relies on a missing dest being reported.
		dest.mkdirs();
		// The revisions here give the expected paths: 117 gives a117/css/editor.css and 305 gives
		// a305/js/core.js.
		write(svn, "css/editor.css", CSS, 117);
		write(svn, "js/core.js", CORE_JS, 305);
		// This is the second entry appended to js/.svn/all-wcprops, so one props file holds
		// revisions 305 and 306.
		write(svn, "js/bad.js", BAD_JS, 306);
		write(svn, "kaixin/k.js", CORE_JS, 400);
		// Revision 0 writes no props entry, so these files have no version; the tests expect
		// logo.png to keep its path and nosvn/x.css to report a format error.
		write(svn, "img/logo.png", "PNG", 0);
		write(svn, "nosvn/x.css", CSS, 0);
		// The "?ver=$revxxx$" suffixes, the indent and the blank lines are what
		// deployRewritesPagesAndVersionsStaticFiles expects to see removed or rewritten.
		write(www, "index.jsp", "<%@ page contentType=\"text/html\" %>\n\n    <link href=\"${applicationScope.urlStatic}/css/editor.css?ver=$revxxx$\" rel=\"stylesheet\" />\n  <c:if test=\"${x}\">\n<script src=\"http://static.example/js/core.js?ver=$revxxx$\"></script>\n</c:if>\n<p>hi</p>\n", 0);
		write(www, "sub/page.html", "  <script src=\"${applicationScope.urlSmallStatic}/js/core.js?ver=$revxxx$\"></script><link href=\"${applicationScope.urlSmallStatic}/css/editor.css?ver=$revxxx$\"/><script src=\"http://a.static.example/js/core.js?ver=$revxxx$\"></script>\n\n<c:if test=\"x\">\n<p/>\n", 0);
		write(www, "readme.txt", " keep\n", 0);
	}

	/**
	 * Writes a file under root and, for a revision above 0, its entry in the folder's .svn/all-wcprops.
	 */
	void write(File root, String path, String text, int rev) throws IOException {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("utf-8"));
		if(rev > 0) {
			// For css/editor.css at 117 this is "/repo/!svn/ver/117/xn.static/css/editor.css",
			// which is 43 characters long.
			String url = "/repo/!svn/ver/" + rev + "/xn.static/" + path;
			File props = new File(f.getParentFile(), ".svn/all-wcprops");
			props.getParentFile().mkdirs();
			// Uses Subversion's length-prefixed K/V form, so the V line must carry the exact URL
			// length, here "V 43".
			String entry = "K 25\nsvn:wc:ra_dav:version-url\nV " + url.length() + "\n" + url + "\nEND\n";
			// APPEND means each file in a folder adds its own entry instead of replacing the
			// earlier one.
			Files.write(props.toPath(), entry.getBytes("utf-8"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "utf-8");
	}

	/**
	 * Runs java with args in dir, where PWD points, while OLDPWD names another folder; returns
	 * stdout and stderr together and sets status.
	 */
	String run(String... args) throws Exception {
		List<String> cp = new ArrayList<String>();
		for(String e : System.getProperty("java.class.path").split(File.pathSeparator)) {
			// Each class path entry is made relative to dir, so the child finds classes only
			// because it starts in dir.
			cp.add(dir.toPath().relativize(Paths.get(e).toAbsolutePath()).toString());
		}
		List<String> cmds = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", String.join(File.pathSeparator, cp)));
		cmds.addAll(Arrays.asList(args));
		ProcessBuilder pb = new ProcessBuilder(cmds).directory(dir).redirectErrorStream(true);
		pb.environment().put("PWD", dir.getPath());
		// OLDPWD points at svn, so a relative argument resolved from these variables rather than
		// from the process folder would land in the wrong place.
		pb.environment().put("OLDPWD", svn.getPath());
		Process p = pb.start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe; with
		// stderr merged, one stream is enough.
		String out = new String(p.getInputStream().readAllBytes(), "utf-8");
		status = p.waitFor();
		return out;
	}

	static void assertCompressed(File f) throws IOException {
		String js = read(f);
		// The compressed form of CORE_JS renames alpha and beta to _1 and _2 and drops the space
		// after the comma.
		assertTrue(js, js.contains("function foo(_1,_2)"));
	}

	@Test
	public void deployRewritesPagesAndVersionsStaticFiles() throws Exception {
		String out = run(WORKER, "svn", "dest", "www");
		assertEquals(out, 0, status);
		assertTrue(out, out.contains("------------------ OVER ---------------"));
		// Two pages are rewritten, index.jsp and sub/page.html, while readme.txt is left byte for
		// byte.
		assertTrue(out, out.contains("process file: 2"));
		// Each "?ver=$revxxx$" URL gains an "/a<rev>" prefix on its path, whether it starts with
		// an applicationScope variable or a full host.
		assertEquals("<%@ page contentType=\"text/html\" %><link href=\"${applicationScope.urlStatic}/a117/css/editor.css\" rel=\"stylesheet\" /><c:if test=\"${x}\"><script src=\"http://static.example/a305/js/core.js\"></script>\n</c:if><p>hi</p>", read(new File(www, "index.jsp")));
		assertEquals("<script src=\"${applicationScope.urlSmallStatic}/a305/js/core.js\"></script><link href=\"${applicationScope.urlSmallStatic}/a117/css/editor.css\"/><script src=\"http://a.static.example/a305/js/core.js\"></script>\n<c:if test=\"x\">\n<p/>\n", read(new File(www, "sub/page.html")));
		assertEquals(" keep\n", read(new File(www, "readme.txt")));
		assertEquals(CSS, read(new File(dest, "a117/css/editor.css")));
		assertCompressed(new File(dest, "a305/js/core.js"));
		// bad.js is referenced by no page, and Rhino can't parse it: copied as it is
		assertEquals(BAD_JS, read(new File(dest, "a306/js/bad.js")));
	}

	@Test
	public void onlyStaticLeavesPages() throws Exception {
		String out = run(WORKER, "svn", "dest", "www", "--only-static");
		// With --only-static no page is processed, yet the static files are still versioned.
		assertTrue(out, out.contains("process file: 0"));
		assertTrue(read(new File(www, "index.jsp")).contains("/css/editor.css?ver=$revxxx$"));
		assertEquals(CSS, read(new File(dest, "a117/css/editor.css")));
		assertCompressed(new File(dest, "a305/js/core.js"));
	}

	@Test
	public void namedFilesAreVersioned() throws Exception {
		// With -s, the arguments after svn and dest are paths from the svn root; a file with no
		// revision is copied to the same path.
		String out = run(WORKER, "-s", "svn", "dest", "/js/core.js", "/img/logo.png");
		assertTrue(out, out.contains("[DONE] /js/core.js -> /a305/js/core.js"));
		assertTrue(out, out.contains("[DONE] /img/logo.png -> /img/logo.png"));
		assertCompressed(new File(dest, "a305/js/core.js"));
		assertEquals("PNG", read(new File(dest, "img/logo.png")));
		// StaticWorker takes the same paths without the -s flag.
		out = run("com.evvotec.deploy.tools.StaticWorker", "svn", "dest", "/css/editor.css");
		assertTrue(out, out.contains("[DONE] /css/editor.css -> /a117/css/editor.css"));
		assertEquals(CSS, read(new File(dest, "a117/css/editor.css")));
	}

	@Test
	public void helpPrintsUsage() throws Exception {
		// Each of these argument sets prints the general usage text and exits with 0.
		for(String[] args : new String[][]{{WORKER, "-h", "svn", "dest"}, {WORKER, "--help"}, {WORKER, "svn", "dest"}}) {
			String out = run(args);
			assertEquals(0, status);
			assertTrue(out, out.contains("Usage: (1) <static svn directory>"));
		}
		// With -s and no file paths, a different usage line is printed.
		String out = run(WORKER, "-s", "svn", "dest");
		assertEquals(0, status);
		assertTrue(out, out.contains("Usage:  <static svn directory>"));
	}

	@Test
	public void errors() throws Exception {
		// A missing destination ends with exit code 255.
		String out = run(WORKER, "svn", "missing", "www");
		assertEquals(255, status);
		assertTrue(out, out.contains("[ERROR] Directory not found [missing]"));
		// A folder with no .svn props is reported as a format error, but the file is still copied.
		out = run(WORKER, "-s", "svn", "dest", "/nosvn/x.css");
		assertTrue(out, out.contains("[REPLACE-ERROR-FORMAT] /nosvn/x.css"));
		assertTrue(out, out.contains("[DONE] /nosvn/x.css -> /nosvn/x.css"));
		// css does have props, but none for none.css, so this case fails with status 1 instead of
		// copying.
		write(svn, "css/none.css", CSS, 0);
		out = run(WORKER, "-s", "svn", "dest", "/css/none.css");
		assertEquals(1, status);
		assertTrue(out, out.contains("version not found for file: /css/none.css"));
	}

	@Test
	public void options() throws Exception {
		// -D options come before the class name, so they become system properties of the child
		// JVM.
		String out = run("-Ddebug=true", WORKER, "svn", "dest", "www");
		assertTrue(out, out.contains("[replace/compress]" + new File(www, "index.jsp").getCanonicalPath()));
		assertTrue(out, out.contains("[replace]" + new File(www, "sub/page.html").getCanonicalPath()));
		assertTrue(out, out.contains("[static-copy] "));
		assertTrue(out, out.contains("[COPY] "));
		assertTrue(out, out.contains("[static-compress] "));
		// By default kaixin files are copied as they are, not compressed.
		out = run(WORKER, "-s", "svn", "dest", "/kaixin/k.js");
		assertFalse(out, out.contains("[static-copy] "));
		assertEquals(CORE_JS, read(new File(dest, "a400/kaixin/k.js")));
		// Revision 0 adds no new entry, so editor.css keeps version 117 and maps to the file that
		// already exists.
		write(svn, "css/editor.css", "p{}\n", 0);
		run(WORKER, "-s", "svn", "dest", "/css/editor.css", "/kaixin/k.js");
		assertEquals(CSS, read(new File(dest, "a117/css/editor.css")));
		// Only with overwrite is the existing a117 copy replaced, and includeKaixinJs makes k.js
		// compressed.
		run("-Doverwrite=true", "-DincludeKaixinJs=true", WORKER, "-s", "svn", "dest", "/css/editor.css", "/kaixin/k.js");
		assertEquals("p{}\n", read(new File(dest, "a117/css/editor.css")));
		assertCompressed(new File(dest, "a400/kaixin/k.js"));
	}

	@Test
	public void demo1PrintsGroups() throws Exception {
		// Demo1 is in the default package; its output lists numbered groups and ends with the path
		// it parsed.
		String out = run("Demo1");
		assertTrue(out, out.contains("1->${applicationScope.urlSmallStatic}"));
		assertTrue(out, out.endsWith("3->?ver=$revxxx$\n/css/editor.css\n"));
	}

	@Test
	public void demo2CompressesOldJs() throws Exception {
		// old.js is written in dir because Demo2 reads and writes relative to the child's working
		// folder.
		write(dir, "old.js", CORE_JS, 0);
		run("Demo2");
		assertCompressed(new File(dir, "new.js"));
	}
}
