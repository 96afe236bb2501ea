/*
 * Matches Worker.pReplaceRule against one sample link tag and prints each match's whole text and
 * its three groups.
 */
import com.evvotec.deploy.tools.Worker;

import java.util.regex.Matcher;

public class Demo1 {
	public static void main(String[] args) {
		String line = "                   <link href=\"${applicationScope.urlSmallStatic}/css/editor.css?ver=$revxxx$\" rel=\"stylesheet\" type=\"text/css\" />";
		Matcher m = Worker.pReplaceRule.matcher(line);
		String staticFile = null;
		while(m.find()) {
			if(m.groupCount() == 3) {
				System.out.println("0->" + m.group(0));
				System.out.println("1->" + m.group(1));
				System.out.println("2->" + m.group(2));
				System.out.println("3->" + m.group(3));
				// For this sample, group 2 is "/css/editor.css", between the prefix group and
				// "?ver=$revxxx$".
				staticFile = m.group(2);
				System.out.println(staticFile);
			}
		}
	}
}
