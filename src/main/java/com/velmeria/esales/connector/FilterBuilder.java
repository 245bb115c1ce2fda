/*
 * Builds filter expression trees and renders them to a query string. Static factory methods create
 * private Filter subclasses. Some are composite AND, OR and NOT nodes that hold other filters. The
 * rest are leaf filters: attribute, incremental, range, raw string, universe and empty. Rendering
 * is a recursive walk in which each node's appendFilterString writes into one shared
 * StringBuilder, and each composite decides per operand whether to add parentheses. The leaf
 * filters share the static helpers at the bottom, which escape attribute names and quote and
 * escape values. Constructors check their inputs and throw InvalidFilterException, so a malformed
 * filter fails when it is built, not when it is rendered.
 */
package com.velmeria.esales.connector;

import java.util.Arrays;

/**
 * Utility for building a {@link Filter}.
 *
 * The filter is immutable.
 */
public class FilterBuilder {

	/**
	 * Keywords written verbatim into the rendered string; the composites pad AND and OR with a
	 * space on each side, and NOT gets a trailing space.
	 */
	private static final String AND = "AND";
	private static final String OR = "OR";
	private static final String NOT = "NOT";
	private static final String UNIVERSE = "UNIVERSE";
	private static final String EMPTY = "EMPTY";

	/**
	 * Shared single instances that universe() and empty() return instead of new objects, which
	 * works because these filters hold no state.
	 */
	private static final UniverseFilter UNIVERSE_FILTER = new UniverseFilter();
	private static final EmptyFilter EMPTY_FILTER = new EmptyFilter();

	private FilterBuilder() {
	}

	/**
	 * Creates a new filter with an {@code AND} operator.
	 *
	 * @param q1 the first subquery to use as operand
	 * @param q2 the second subquery to use as operand
	 * @param filters an optional list of filters to use as operands
	 *
	 * @return a new filter
	 */
	public static Filter and(Filter q1, Filter q2, Filter... filters) {
		// A null q1 or q2 makes the AndFilter constructor throw; null entries in the optional tail
		// are skipped when rendering.
		return new AndFilter(q1, q2, filters);
	}

	/**
	 * Creates a new filter with an {@code OR} operator.
	 *
	 * @param q1 the first subquery to use as operand
	 * @param q2 the second subquery to use as operand
	 * @param filters an optional list of filters to use as operands
	 *
	 * @return a new filter
	 */
	public static Filter or(Filter q1, Filter q2, Filter... filters) {
		return new OrFilter(q1, q2, filters);
	}

	/**
	 * Creates a new filter which negates the provided filter.
	 *
	 * @param operand the filter to use as operand for the {@code NOT} operator
	 *
	 * @return a new filter
	 */
	public static Filter not(Filter operand) {
		return new NotFilter(operand);
	}

	/**
	 * The first two elements become the mandatory operands and the rest become the tail. An array
	 * with fewer than two elements leaves q1 or q2 null, so the constructor throws
	 * InvalidFilterException; for example {a} gives q2 = null.
	 */
	public static Filter and(Filter[] filters) {
		Filter q1 = filters.length > 0 ? filters[0] : null;
		Filter q2 = filters.length > 1 ? filters[1] : null;

		// The tail stays empty for two or fewer elements; {a, b, c, d} gives tail {c, d}.
		Filter[] tail = new Filter[0];
		if (filters.length > 2) {
			tail = Arrays.copyOfRange(filters, 2, filters.length);
		}
		return new AndFilter(q1, q2, tail);
	}

	/**
	 * Creates an attribute filter and returns it.
	 *
	 * @param attributes An array containing all attributes that will be used in the query.
	 * @param value The value that these attributes should relate to.
	 *
	 * @return A filter object that contains the filter query.
	 */
	public static Filter attribute(String[] attributes, String value) {
		return new AttributeFilter(attributes, value);
	}

	/**
	 * Creates an attribute filter and returns it.
	 *
	 * @param attribute The name of the attribute to query.
	 * @param value The value of the attribute to query.
	 *
	 * @return A filter object that contains the filter query.
	 */
	public static Filter attribute(String attribute, String value) {
		// Wraps the single name in a one-element array, so it renders the same as the array form;
		// the incremental and range overloads below do the same.
		return attribute(new String[] { attribute }, value);
	}

	/**
	 * Creates a filter from a String and returns it. 
	 * </p>
	 * <p>
	 * Note that contents of the {@code filter} String is not validated in any way by the Connector before passing the filter on to the eSales server. Using this method can 
	 * therefore pose a slight security risk if the {@code filter} String hasn't been escaped correctly.</p>
	 *  
	 * @param filter The string that will be used as the filter
	 * 
	 * @return A filter object that contains the filter query.
	 */
	public static Filter fromString(String filter) {
		return fromString(filter, true);
	}
	
	/**
	 * Creates a filter from a String and returns it. 
	 * </p>
	 * <p>
	 * Note that contents of the {@code filter} String is not validated in any way by the Connector before passing the filter on to the eSales server. Using this method can 
	 * therefore pose a slight security risk if the {@code filter} String hasn't been escaped correctly.</p>
	 *  
	 * @param filter The string that will be used as the filter
	 * @param needsParentheses <code>false</code> if the filter is a single attribute=value pair. <code>true</code> otherwise.
	 * 
	 * @return A filter object that contains the filter query.
	 */
	public static Filter fromString(String filter, boolean needsParentheses) {
		// The flag is inverted on the way in: needsParentheses=true stores isAtom=false, so AND,
		// OR and NOT put the raw text in parentheses. For example, and(x, fromString("a:'1' OR
		// b:'2'")) renders x AND (a:'1' OR b:'2').
		return new StringFilter(filter, !needsParentheses);
	}

	/**
	 * Creates an incremental attribute filter and returns it.
	 *
	 * @param attributes An array containing all attributes that will be used in the query.
	 * @param value The value of the attributes.
	 *
	 * @return A filter object that contains the filter query.
	 */
	public static Filter incremental(String[] attributes, String value) {
		return new IncrementalFilter(attributes, value);
	}

	/**
	 * Creates an incremental attribute filter and returns it.
	 *
	 * @param attribute The name of the attribute that will be used in the query.
	 * @param value The value of the attribute.
	 *
	 * @return A filter object that contains the filter query.
	 */
	public static Filter incremental(String attribute, String value) {
		return incremental(new String[] { attribute }, value);
	}

	/**
	 * Creates a range filter.
	 *
	 * @param attributes The attributes that the filtering will be done on.
	 * @param fromValue The numeric/date starting value.
	 * @param toValue The numeric/date ending value
	 *
	 * @return A filter object that contains the filter query.
	 */
	public static Filter range(String[] attributes, String fromValue, String toValue) {
		// Defaults to inclusive at the start and exclusive at the end, rendered as [from,to).
		return range(attributes, fromValue, toValue, true, false);
	}

	/**
	 * Creates a range filter.
	 *
	 * @param attribute The attributes that the filtering will be done on.
	 * @param fromValue The numeric/date starting value.
	 * @param toValue The numeric/date ending value
	 *
	 * @return A filter object that contains the filter query.
	 */
	public static Filter range(String attribute, String fromValue, String toValue) {
		return range(new String[] { attribute }, fromValue, toValue, true, false);
	}

	/**
	 * Creates a range filter.
	 *
	 * @param attributes The attributes that the filtering will be done on.
	 * @param fromValue The numeric/date starting value.
	 * @param toValue The numeric/date ending value
	 * @param fromInclusive <code>True</code> if the from value is inclusive. Default is <code>true</code>
	 * @param toInclusive <code>True</code> if the to value is inclusive. Default is <code>false</code>
	 *
	 * @return A filter object that contains the filter query.
	 */
	public static Filter range(String[] attributes, String fromValue, String toValue, boolean fromInclusive, boolean toInclusive) {
		return new RangeFilter(attributes, fromValue, toValue, fromInclusive, toInclusive);
	}

	/**
	 * Creates a range filter.
	 *
	 * @param attribute The attribute that the filtering will be done on.
	 * @param fromValue The numeric/date starting value.
	 * @param toValue The numeric/date ending value
	 * @param fromInclusive <code>True</code> if the from value is inclusive. Default is <code>true</code>
	 * @param toInclusive <code>True</code> if the to value is inclusive. Default is <code>false</code>
	 *
	 * @return A filter which queries the specified range.
	 */
	public static Filter range(String attribute, String fromValue, String toValue, boolean fromInclusive, boolean toInclusive) {
		return range(new String[] { attribute }, fromValue, toValue, fromInclusive, toInclusive);
	}

	/**
	 * Returns the universal filter, which represents the full set of items.
	 *
	 * @return a filter which represents the full set of items
	 */
	public static Filter universe() {
		return UNIVERSE_FILTER;
	}

	/**
	 * Returns a filter which represents the empty set of items.
	 *
	 * @return a filter which represents the empty set of items
	 */
	public static Filter empty() {
		return EMPTY_FILTER;
	}

	/**
	 * Joins its operands with AND in order: first, second, then the optional tail.
	 */
	private static class AndFilter extends Filter {
		private final Filter first;
		private final Filter second;
		private final Filter[] filters;

		private AndFilter(Filter q1, Filter q2, Filter[] filters) {
			// Only the two mandatory operands are checked; a null tail array or null tail entries
			// are accepted and skipped when rendering.
			if (q1 == null || q2 == null)
				throw new InvalidFilterException("AndFilter needs at least 2 arguments");

			this.first = q1;
			this.second = q2;
			this.filters = filters;
		}

		@Override
		StringBuilder appendFilterString(StringBuilder sb) {
			append(sb, first);
			appendWithAnd(sb, second);
			if (filters != null)
				for (Filter filter : filters)
					appendWithAnd(sb, filter);
			return sb;
		}

		private void appendWithAnd(StringBuilder sb, Filter q) {
			if (q == null)
				return;
			sb.append(" ").append(AND).append(" ");
			append(sb, q);
		}

		private void append(StringBuilder sb, Filter q) {
			// OR operands and non-atomic raw strings are put in parentheses so the AND applies to
			// the whole group. Nested AND, NOT and leaf operands are written bare, since AND is
			// associative. For example, and(a, or(b, c)) renders a AND (b OR c).
			boolean wrap = q instanceof OrFilter
					|| q instanceof StringFilter && !q.isAtom();

			if (wrap)
				sb.append("(");

			q.appendFilterString(sb);

			if (wrap)
				sb.append(")");
		}
	}

	/**
	 * Mirror of AndFilter that uses OR as the joiner.
	 */
	private static class OrFilter extends Filter {
		private final Filter first;
		private final Filter second;
		private final Filter[] filters;

		private OrFilter(Filter q1, Filter q2, Filter[] filters) {
			if (q1 == null || q2 == null)
				throw new InvalidFilterException("OrFilter needs at least 2 arguments");

			this.first = q1;
			this.second = q2;
			this.filters = filters;
		}

		@Override
		StringBuilder appendFilterString(StringBuilder sb) {
			append(sb, first);
			appendWithOr(sb, second);
			if (filters != null)
				for (Filter filter : filters)
					appendWithOr(sb, filter);
			return sb;
		}

		private void appendWithOr(StringBuilder sb, Filter q) {
			if (q == null)
				return;
			sb.append(" ").append(OR).append(" ");
			append(sb, q);
		}

		private void append(StringBuilder sb, Filter q) {
			// Symmetric to AndFilter.append: AND operands and non-atomic raw strings get
			// parentheses, so or(a, and(b, c)) renders a OR (b AND c).
			boolean wrap = q instanceof AndFilter
					|| q instanceof StringFilter && !q.isAtom();

			if (wrap)
				sb.append("(");

			q.appendFilterString(sb);

			if (wrap)
				sb.append(")");
		}
	}

	private static class NotFilter extends Filter {
		private final Filter filter;

		private NotFilter(Filter filter) {
			if (filter == null)
				throw new InvalidFilterException("NotFilter needs 1 argument");

			this.filter = filter;
		}

		@Override
		StringBuilder appendFilterString(StringBuilder sb) {
			sb.append(NOT).append(" ");
			// Parentheses are added unless the operand reports itself as an atom, so NOT covers
			// the whole operand; a StringFilter built with needsParentheses=true is wrapped.
			boolean wrap = !filter.isAtom();

			if (wrap)
				sb.append("(");

			filter.appendFilterString(sb);

			if (wrap)
				sb.append(")");

			return sb;
		}
	}

	private static class StringFilter extends Filter {
		private final String filter;
		/**
		 * Holds the inverted needsParentheses flag from fromString and decides whether composites
		 * wrap this text.
		 */
		private boolean isAtom;

		private StringFilter(String filter, boolean isAtom) {
			if (filter == null)
				throw new InvalidFilterException("ParsedFilter needs 1 argument");

			this.filter = filter;
			this.isAtom = isAtom;
		}

		@Override
		StringBuilder appendFilterString(StringBuilder sb) {
			// The raw text is appended unescaped, unlike the attribute and value helpers.
			sb.append(filter);
			return sb;
		}

		@Override
		boolean isAtom() {
			return isAtom;
		}
	}

	/**
	 * Renders a comma-separated attribute list, a colon and the quoted value; attribute("color",
	 * "red") gives color:'red'.
	 */
	private static class AttributeFilter extends Filter implements Filter.Atom {

		private final String[] attributes;
		private final String value;

		private AttributeFilter(String[] attr, String value) {
			// Rejects a null or empty attribute array, a null value, and any null or empty
			// attribute name.
			if (attr == null || attr.length == 0)
				throw new InvalidFilterException("No attr specified");
			if (value == null)
				throw new InvalidFilterException("No value specified");
			for (String s : attr) {
				if (s == null)
					throw new InvalidFilterException("Null attribute encountered");
				else if (s.isEmpty())
					throw new InvalidFilterException("Empty attribute name encountered");
			}

			this.attributes = attr;
			this.value = value;
		}

		@Override
		StringBuilder appendFilterString(StringBuilder sb) {
			addAttributes(sb, attributes, false);
			addValue(sb, value);
			return sb;
		}
	}

	/**
	 * Same as AttributeFilter except that a * follows the attribute list; incremental("name",
	 * "ab") renders name*:'ab'.
	 */
	private static class IncrementalFilter extends Filter implements Filter.Atom {
		private final String[] attributes;
		private final String value;

		private IncrementalFilter(String[] attr, String value) {
			if (attr == null || attr.length == 0)
				throw new InvalidFilterException("No attr specified");
			if (value == null)
				throw new InvalidFilterException("No value specified");
			for (String s : attr) {
				if (s == null)
					throw new InvalidFilterException("Null attribute encountered");
				else if (s.isEmpty())
					throw new InvalidFilterException("Empty attribute name encountered");
			}

			this.attributes = attr;
			this.value = value;
		}

		@Override
		StringBuilder appendFilterString(StringBuilder sb) {
			addAttributes(sb, attributes, true);
			addValue(sb, value);
			return sb;
		}
	}

	/**
	 * Renders the attribute list followed by both bounds in brackets: a square bracket marks an
	 * inclusive end and a round one an exclusive end.
	 */
	private static class RangeFilter extends Filter implements Filter.Atom {
		private final String[] attributes;
		private final String from;
		private final String to;
		private final boolean fromInc;
		private final boolean toInc;

		private RangeFilter(String[] attr, String from, String to, boolean fromInc, boolean toInc) {
			if (attr == null || attr.length == 0)
				throw new InvalidFilterException("No attributes specified");
			for (String s : attr) {
				if (s == null)
					throw new InvalidFilterException("Null attribute encountered");
				else if (s.isEmpty())
					throw new InvalidFilterException("Empty attribute name encountered");
			}
			if (from == null)
				throw new InvalidFilterException("No from value specified");
			if (to == null)
				throw new InvalidFilterException("No to value specified");

			this.attributes = attr;
			this.from = from;
			this.to = to;
			this.fromInc = fromInc;
			this.toInc = toInc;
		}

		@Override
		StringBuilder appendFilterString(StringBuilder sb) {
			addAttributes(sb, attributes, false);
			addRange(sb);
			return sb;
		}

		/**
		 * range("price", "10", "20") renders price:['10','20'); with both inclusive flags true it
		 * becomes price:['10','20'].
		 */
		private void addRange(StringBuilder sb) {
			sb.append(fromInc ? '[' : '(');
			addValue(sb, from);
			sb.append(',');
			addValue(sb, to);
			sb.append(toInc ? ']' : ')');
		}
	}

	/**
	 * Renders the bare keyword, with no quoting or escaping.
	 */
	private static class UniverseFilter extends Filter implements Filter.Atom {
		@Override
		StringBuilder appendFilterString(StringBuilder sb) {
			return sb.append(UNIVERSE);
		}
	}

	private static class EmptyFilter extends Filter implements Filter.Atom {
		@Override
		StringBuilder appendFilterString(StringBuilder sb) {
			return sb.append(EMPTY);
		}
	}

	// ------------------------- Private helper functions ----------------------

	private static void addValue(StringBuilder sb, String value) {
		sb.append('\'');
		if (value != null)
			escapeValue(value, sb);
		sb.append('\'');
	}

	// Escapes ' and \
	private static void escapeValue(String value, StringBuilder sb) {
		int end = value.length();
		for (int i = 0; i < end; i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\'':
			case '\\':
				sb.append('\\');
				break;
			default:
				break;
			}
			sb.append(c);
		}
	}

	// Attribute names are escaped for , : and \
	private static void addAttributes(StringBuilder sb, String[] attributes, boolean incremental) {
		escapeAttribute(attributes[0], sb);
		int alen = attributes.length;
		for (int i = 1; i < alen; i++) {
			sb.append(',');
			escapeAttribute(attributes[i], sb);
		}
		if (incremental)
			sb.append('*');
		sb.append(':');
	}

	/**
	 * Puts a backslash before backslash, comma and colon, the characters addAttributes uses as
	 * separators; a:b becomes a\:b.
	 */
	private static void escapeAttribute(String attribute, StringBuilder sb) {
		int end = attribute.length();
		for (int i = 0; i < end; i++) {
			char c = attribute.charAt(i);
			switch (c) {
			case '\\':
			case ',':
			case ':':
				sb.append('\\');
				break;
			default:
				break;
			}
			sb.append(c);
		}
	}
}
