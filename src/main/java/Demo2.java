/*
 * Runs the org.mozilla.javascript shell Main in-process with "-o new.js -c old.js".
 */
import org.mozilla.javascript.tools.shell.Main;

public class Demo2 {
	public static void main(String[] args) {
		Main.main(new String[]{"-o", "new.js", "-c", "old.js"});
	}
}
