/*
 * Logs the current call stack, one line per frame between two rulers, through ErrorReport's debug
 * output.
 */
package net.pritavo.libs;

/* stack trace */
public class StackTrace {
	private static final String Tag = "<< StackTrace >>";
	public static void print() {
		// The trace begins with this print method, so the first line is always this frame.
		StackTraceElement[] ste = new Throwable().getStackTrace();
		ErrorReport.d(Tag,"==================================================");
		for(int i=0;i<ste.length;i++){
			// Printed only while ErrorReport logging is on.
			ErrorReport.d(Tag,String.format("File=%s: Line=%d: Class=%s: Method=%s",ste[i].getFileName(),ste[i].getLineNumber(),ste[i].getClassName(),ste[i].getMethodName()));
		}
		ErrorReport.d(Tag,"==================================================");
	}
}
