/*
 * Part of the stand-in e-sales cluster: evaluates the filter strings that FilterBuilder renders,
 * in their plainest form. attr:'v' matches an item with that value, a,b:'v' either attribute,
 * attr*:'v' a value that starts with v; AND, OR, NOT, parentheses, UNIVERSE and EMPTY combine
 * them. An empty filter matches everything; anything else is refused.
 */
package standin;

import java.util.Map;

abstract class Filter {
  abstract boolean matches(Map<String, String> item);

  static Filter parse(String filter) throws EsalesStandIn.Refusal {
    if (filter == null || filter.trim().isEmpty()) {
      return universe();
    }
    Parser p = new Parser(filter);
    Filter f = p.or();
    p.skipSpace();
    if (p.pos != filter.length()) {
      throw new EsalesStandIn.Refusal(400, "Cannot read filter at " + p.pos + ": " + filter);
    }
    return f;
  }

  private static Filter universe() {
    return new Filter() {
      @Override boolean matches(Map<String, String> item) {
        return true;
      }
    };
  }

  private static class Parser {
    final String s;
    int pos;

    Parser(String s) {
      this.s = s;
    }

    void skipSpace() {
      while (pos < s.length() && s.charAt(pos) == ' ') {
        pos++;
      }
    }

    boolean keyword(String word) {
      skipSpace();
      if (s.startsWith(word, pos)) {
        pos += word.length();
        return true;
      }
      return false;
    }

    Filter or() throws EsalesStandIn.Refusal {
      Filter left = and();
      while (keyword("OR ")) {
        Filter a = left, b = and();
        left = new Filter() {
          @Override boolean matches(Map<String, String> item) {
            return a.matches(item) || b.matches(item);
          }
        };
      }
      return left;
    }

    Filter and() throws EsalesStandIn.Refusal {
      Filter left = factor();
      while (keyword("AND ")) {
        Filter a = left, b = factor();
        left = new Filter() {
          @Override boolean matches(Map<String, String> item) {
            return a.matches(item) && b.matches(item);
          }
        };
      }
      return left;
    }

    Filter factor() throws EsalesStandIn.Refusal {
      if (keyword("NOT ")) {
        Filter a = factor();
        return new Filter() {
          @Override boolean matches(Map<String, String> item) {
            return !a.matches(item);
          }
        };
      }
      if (keyword("(")) {
        Filter a = or();
        if (!keyword(")")) {
          throw new EsalesStandIn.Refusal(400, "Missing ) in filter: " + s);
        }
        return a;
      }
      if (keyword("UNIVERSE")) {
        return universe();
      }
      if (keyword("EMPTY")) {
        return new Filter() {
          @Override boolean matches(Map<String, String> item) {
            return false;
          }
        };
      }
      return atom();
    }

    /** Reads attr[,attr...][*]:'value' with the backslash escapes of FilterBuilder. */
    Filter atom() throws EsalesStandIn.Refusal {
      java.util.List<String> names = new java.util.ArrayList<>();
      StringBuilder name = new StringBuilder();
      boolean prefix = false;
      while (pos < s.length() && s.charAt(pos) != ':') {
        char c = s.charAt(pos++);
        if (c == '\\' && pos < s.length()) {
          name.append(s.charAt(pos++));
        } else if (c == ',') {
          names.add(name.toString());
          name.setLength(0);
        } else if (c == '*') {
          prefix = true;
        } else {
          name.append(c);
        }
      }
      names.add(name.toString());
      if (!keyword(":'")) {
        throw new EsalesStandIn.Refusal(400, "Cannot read filter at " + pos + ": " + s);
      }
      StringBuilder value = new StringBuilder();
      while (pos < s.length() && s.charAt(pos) != '\'') {
        char c = s.charAt(pos++);
        value.append(c == '\\' && pos < s.length() ? s.charAt(pos++) : c);
      }
      pos++;
      boolean startsWith = prefix;
      String v = value.toString();
      return new Filter() {
        @Override boolean matches(Map<String, String> item) {
          for (String n : names) {
            String actual = item.get(n);
            if (actual != null && (startsWith ? actual.startsWith(v) : actual.equals(v))) {
              return true;
            }
          }
          return false;
        }
      };
    }
  }
}
