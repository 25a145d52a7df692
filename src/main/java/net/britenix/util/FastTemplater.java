/*
 * Fills a text template read from a file, where tags insert variable values, join lists with a
 * separator, or switch output on and off. Template parses the text once into a linked chain of
 * blocks between two sentinels. Each TemplateHandler holds one fill's values and a stack of
 * writers. getString walks the chain and lets each block write through the writer on top of that
 * stack into a per-thread StringBuilder.
 */
package net.britenix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FastTemplater {
	private static final String CASE_CMD = ":";
	/**
	 * Group 2 is a prefix, group 3 the command (% for values, : opening a case, / closing one),
	 * group 4 the name, group 5 a suffix after a second %, and group 6 an optional bracketed
	 * separator.
	 */
	private static final Pattern VAR_TAG_PATTERN = Pattern.compile("(<@([^%:/]*)(%|:|/)([^%>]*)%?([^>]*)@>)(\\[[^\\]]*\\])?");


	/*
	 * ThreadLocal StringAppender Pattern
	 */
	private static final ThreadLocal<StringBuilder> strBuilders = new ThreadLocal<StringBuilder>() {
		@Override
		protected StringBuilder initialValue() {
			return new StringBuilder();
		}

	};

	/*
	 * Writer Pattern
	 */
	static interface Writer {
		void write(StringBuilder strAppender, String... varValue);
		
		void delete(StringBuilder queryString, int start,int end);
	}

	private static final Writer writerEnabled = new Writer() {

		@Override
		public void write(StringBuilder strAppender, String... values) {
			for (String val : values) {
				strAppender.append(val);
			}
		}
		
		@Override
		public void delete(StringBuilder queryString, int idx, int length) {
			queryString.delete(idx, length);
		}
		
	};

	/**
	 * Pushed for a false case; it discards everything until the matching end tag pops it.
	 */
	private static final Writer writerDisabled = new Writer() {

		@Override
		public void write(StringBuilder strAppender, String... values) {
		}
		
		@Override
		public void delete(StringBuilder queryString, int idx, int length) {
		}

	};

	/*
	 * TemplateBounds for parsing
	 */
	class TemplateBounds {

		int start;
		int end;

		public TemplateBounds(int start, int end) {
			super();
			this.start = start;
			this.end = end;
		}
	}

	public class Template {

		private Bloc blocLastSentinel;
		private Bloc blocFirstSentinel;

		public Template(String template) {
			blocLastSentinel = new BlocSentinel();
			blocFirstSentinel = new BlocSentinel(blocLastSentinel);

			Matcher varMatcher = VAR_TAG_PATTERN.matcher(template);

			int idx = 0;
			while (varMatcher.find()) {

				String prefix = varMatcher.group(2);
				String cmd = varMatcher.group(3);
				String name = varMatcher.group(4);
				String suffix = varMatcher.group(5);
				String arrayed = varMatcher.group(6);
				
				

				Bloc blocDyna;
				// A % tag with a bracketed separator becomes a list whose prefix and suffix wrap
				// each item; without a separator, only the name is used. Any command other than %
				// or : closes a case.
				if (cmd.equals("%")) {
					if (arrayed != null) {
						blocDyna = new ListBloc(name, arrayed.substring(1, arrayed.length() - 1), prefix, suffix);
					} else {
						blocDyna = new VariableBloc(name);
					}
				} else if (cmd.startsWith(CASE_CMD)) {
					blocDyna = new CaseBloc(name);
				} else {
					blocDyna = new CaseBloc();
				}

				// The text since the previous tag becomes a constant, possibly empty, added before
				// the tag's block so output keeps source order.
				String cste = template.substring(idx, varMatcher.start());

				Bloc blocCst = new ConstantBloc(cste);

				addBloc(blocCst);
				addBloc(blocDyna);

				idx = varMatcher.end();
			}
			// This is the text after the last tag, or the whole template when there are no tags.
			String cste = template.substring(idx, template.length());
			Bloc blocCst = new ConstantBloc(cste);
			addBloc(blocCst);
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			Bloc bloc = blocFirstSentinel.next;
			// Skips the first sentinel and stops at the last, whose next is null.
			while (bloc.next != null) {
				sb.append(bloc.toString());
				bloc = bloc.next;
			}
			return sb.toString();
		}

		private void addBloc(Bloc bloc) {

			// Links the block in just before the last sentinel, keeping insertion order.
			bloc.next = blocLastSentinel;
			bloc.previous = blocLastSentinel.previous;
			blocLastSentinel.previous.next = bloc;
			blocLastSentinel.previous = bloc;
		}

		public TemplateHandler getTemplateInstance() {
			return new TemplateHandler(this);
		}
		
		private abstract class Bloc {
			protected Bloc next;
			protected Bloc previous;

			public abstract void dump(TemplateHandler query);
		}

		private class BlocSentinel extends Bloc {

			public BlocSentinel(Bloc nextBloc) {
				this.next = nextBloc;
				nextBloc.previous = this;
			}

			public BlocSentinel() {

			}

			@Override
			public void dump(TemplateHandler query) {
			}

		}

		private class ConstantBloc extends Bloc {

			String value;

			public ConstantBloc(String value) {
				this.value = value;
			}

			@Override
			public void dump(TemplateHandler th) {
				th.writersStack.lastElement().write(th.queryString, value);

			}

			public String toString() {
				return value;
			}

		}
		private class ListBloc extends Bloc {

			String varName;
			String separator;
			String prefix;
			String suffix;

			public ListBloc(String varName, String separator, String prefix,
					String suffix) {
				this.varName = varName;
				this.separator = separator;
				this.prefix = prefix;
				this.suffix = suffix;
			}

			@Override
			public void dump(TemplateHandler query) {
				// Each item is written as prefix, value, suffix, separator, so prefix "(", suffix
				// ")", separator ", " and values 1 and 2 give "(1), (2), " before the trailing ",
				// " is cut.
				List<? extends Object> values = query.getListValue(varName);
				if (values != null) {
					for (Object obj : values) {
						query.writersStack.lastElement().write(query.queryString, this.prefix, obj.toString(), suffix, this.separator);
					}
					// Only strip the trailing separator when one was written
					if (!values.isEmpty()) {
						query.writersStack.lastElement().delete(query.queryString, query.queryString.length() - separator.length(), query.queryString.length());
					}
					
				}
			}

			public String toString() {
				return "list_" + varName;
			}
		}

		private class VariableBloc extends Bloc {

			String varName;

			public VariableBloc(String varName) {
				this.varName = varName;
			}

			@Override
			public void dump(TemplateHandler query) {
				query.writersStack.lastElement().write(query.queryString, query.getVarValue(varName));

			}

			public String toString() {
				return "variable_" + varName;
			}

		}

		private class CaseBloc extends Bloc {

			boolean start = true;
			String name;

			public CaseBloc() {
				this.start = false;
			}

			public CaseBloc(String name) {
				this.name = name;
			}

			@Override
			public void dump(TemplateHandler query) {

				// Case tags must pair up: a start pushes a writer and an end pops one, so an end
				// tag with no start removes the handler's base writer.
				if (start) {

					if (query.isCase(name)) {
						query.writersStack.add(writerEnabled);
					} else {
						query.writersStack.add(writerDisabled);
					}
				} else {
					query.writersStack.remove(query.writersStack.size() - 1);
				}

			}

			public String toString() {
				return start ? "case_" + name + "{" : "}";
			}

		}

	}

	public class TemplateHandler {

		private HashMap<String, Object> values = new HashMap<String, Object>();
		private HashMap<String, List<Object>> listValues = new HashMap<String, List<Object>>();
		private HashMap<String, Boolean> cases = new HashMap<String, Boolean>();
		StringBuilder queryString;
		private Stack<Writer> writersStack = new Stack<Writer>();
		private Template template;

		protected TemplateHandler(Template template) {
			this.template = template;
			writersStack.add(writerEnabled);
		}

		private String getVarValue(String varName) {
			Object val = values.get(varName);
			// An unset variable renders as an empty string.
			return val != null ? val.toString() : "";
		}

		private boolean isCase(String name) {
			Boolean caseVal = cases.get(name);
			// A case that was never set counts as false.
			return caseVal != null && caseVal;
		}

		private List<Object> getListValue(String varName) {
			return listValues.get(varName);
		}
		
		public void putListValue(String varName, List<Object> valueList) {
			listValues.put(varName, valueList);
		}


		public void putVarValue(String varName, String value) {
			values.put(varName, value);
		}

		public void setCase(String name, boolean value) {
			cases.put(name, value);
		}

		public String getString() {
			// This is the thread's shared builder, cleared here, so only the returned String
			// outlives the next call on this thread.
			queryString = getStringBuilder();
			Template.Bloc bloc = template.blocFirstSentinel;
			while (bloc.next != null) {
				bloc.dump(this);
				bloc = bloc.next;
			}
			return queryString.toString();
		}

		public Template getTemplate(String name) throws IOException {
			return template;
		}

	}

	public FastTemplater(String catalogPath) throws IOException {

		InputStream is = new FileInputStream(new File(catalogPath));
		Reader reader = new InputStreamReader(is);
		char[] buffer = new char[1024];
		StringBuilder catalogString = getStringBuilder();

		for (int read = reader.read(buffer); read > 0; read = reader.read(buffer)) {
			catalogString.append(buffer, 0, read);
		}
		// Removes everything from //@ to the end of each line, since . does not match line breaks.
		String content = catalogString.toString().trim().replaceAll("//@.*", "");
		template = new Template(content.trim());
		is.close();

	}

	public Template	template;

	private static StringBuilder getStringBuilder() {
		// The builder is emptied before reuse, so a caller must finish with it before the next
		// call on the same thread.
		StringBuilder strBuilder = strBuilders.get();
		strBuilder.delete(0, strBuilder.length());
		return strBuilder;
	}
}
