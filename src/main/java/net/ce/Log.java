/*
 * Static logging facade that forwards every message to the current LogWriter. It prints to the
 * console until setLogFile or setLogWriter replaces the writer. setLogFile attaches a rotating
 * java.util.logging file handler and stops the logger from passing records to parent handlers.
 * main is a separate source tool that rewrites cel@ markers in .java files to switch marked log
 * lines on or off.
 */
package net.ce;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.britenix.util.FileLineReader;

public class Log {

	public static boolean timer=true;//cel@
	
	private static long time=0;
	private static final Logger logger;
	private static LogWriter logWriter; 
	
	static {
		logger = Logger.getLogger("CatEngine");
	    logWriter=new ConsoleWriter();
	}
	
	public static void setLogFile(String path) throws SecurityException, IOException {
		// Up to 10 files of about 1 MB each, appended to rather than truncated.
		FileHandler handlerWeb = new FileHandler(path,1<<20,10 ,true);//1MB,10 log files
		handlerWeb.setFormatter(new SimpleFormatter());
		logger.addHandler(handlerWeb);
		logger.setUseParentHandlers(false); 
		logWriter=new LogFileWriter();
	}
	
	public static void setLogWriter(LogWriter writer) {
		logWriter=writer;
	}
	
	public static interface LogWriter {
		public void write(String content,Level level);
		public void write(String content,Exception e,Level level);
	}
	
	private static class LogFileWriter implements LogWriter {
		@Override
		public void write(String content, Level level) {
			logger.log(level, content);
		}

		@Override
		public void write(String content, Exception e, Level level) {
			logger.log(level, content, e);
		}
		
	}

	private static class ConsoleWriter implements LogWriter {
		@Override
		public void write(String content, Level level) {
			System.out.println(level+" "+content);
		}

		@Override
		public void write(String content, Exception e, Level level) {
			System.out.println(level+" "+content);
			e.printStackTrace();
		}
	}
	public static void log(String content,Level level) {
		logWriter.write(content, level);//cel@
	}
	
	public static void log(String content,Exception e,Level level) {
		logWriter.write(content, e, level);//cel@
	}

	/**
	 * args[0] is the file or directory to process, and args[1] is the level name, compared
	 * upper-cased.
	 */
	public static void main(String[] args) throws IOException {
		enable(new File(args[0]),args[1].toUpperCase());
		
	}
	//toggles the cel@ log markers in the .java sources under f
	private static void enable(File f,String level) throws IOException {
		if (f.isDirectory()) {
			File[] list=f.listFiles();
			for (File child : list) {
				enable(child,level);
			}
		}
		else if (f.getName().endsWith(".java")) {
			String content=FileLineReader.readContent(f.getAbsolutePath());
			if (!level.equals("NONE")) {
				content=content.replaceAll("//cel@ ", "/*cel@*/ ");
				if (level.equals("PROD")) {
					content=content.replaceAll("/\\*cel@\\*/ (.*Level.INFO)\\);", "//cel@ $1);");
				}
			}
			else {
				content=content.replaceAll("/\\*cel@\\*/ ", "//cel@ ");
			}
			// The file is overwritten in place with the rewritten content.
			BufferedWriter out=new BufferedWriter(new FileWriter(f));
			out.write(content);
			out.close();
		}
	}

	public static void startTimer() {
		if (timer)//cel@
			time=System.currentTimeMillis();
	}

	/**
	 * Prints the milliseconds since the last startTimer or time call, then restarts the count from
	 * now.
	 */
	public static void time(String comment) {
		long now=System.currentTimeMillis();
		System.out.println("TIME "+(now-time)+"ms : "+comment);
		time=now;//cel@
	}
}
