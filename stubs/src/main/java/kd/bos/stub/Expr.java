// Part of the stand-in platform: the small expression language of filters and data sets. Numbers, 'text',
// null, true/false, field names (dots allowed), ? parameters, + - * /, = == != <> < > <= >=, and/or/not,
// is [not] null, [not] in (...), [not] like, parentheses. Arithmetic with a null gives null; a comparison with a
// null is false.
package kd.bos.stub;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class Expr {
    /** A parsed expression. */
    public interface Node {
        Object eval(Function<String, Object> fields, Object[] params);
    }

    /** A parsed expression with the field names it reads. */
    public static final class Parsed {
        public final Node node;
        public final Set<String> fields;

        Parsed(Node node, Set<String> fields) {
            this.node = node;
            this.fields = fields;
        }

        public Object eval(Function<String, Object> resolver) {
            return node.eval(resolver, new Object[0]);
        }
    }

    private static final Map<String, Parsed> CACHE = new ConcurrentHashMap<>();

    private final List<String> tokens = new ArrayList<>();
    private final Set<String> fields = new LinkedHashSet<>();
    private int pos;
    private int paramIndex;

    private Expr(String text) {
        tokenize(text);
    }

    public static Parsed parse(String text) {
        return CACHE.computeIfAbsent(text, t -> {
            Expr p = new Expr(t);
            Node n = p.or();
            if (p.pos != p.tokens.size()) {
                throw new IllegalArgumentException("cannot read expression: " + t);
            }
            return new Parsed(n, p.fields);
        });
    }

    /** Splits a comma list at the top level (outside quotes and parentheses). */
    public static List<String> splitList(String text) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quote = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            } else if (!quote && depth == 0 && c == ',') {
                out.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        if (!text.substring(start).trim().isEmpty()) {
            out.add(text.substring(start).trim());
        }
        return out;
    }

    /** Splits "expr as alias" or "field alias" into {expr, alias}; the alias is null when there is none. */
    public static String[] splitAlias(String item) {
        String s = item.trim();
        String lower = s.toLowerCase();
        int as = lower.lastIndexOf(" as ");
        if (as > 0 && s.indexOf('\'', as) < 0 && s.indexOf(')', as) < 0) {
            return new String[] {s.substring(0, as).trim(), s.substring(as + 4).trim()};
        }
        int sp = s.lastIndexOf(' ');
        if (sp > 0 && s.substring(0, sp).trim().matches("[A-Za-z_][\\w.]*") && s.substring(sp + 1).matches("[A-Za-z_]\\w*")) {
            return new String[] {s.substring(0, sp).trim(), s.substring(sp + 1)};
        }
        return new String[] {s, null};
    }

    private void tokenize(String s) {
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int j = s.indexOf(c, i + 1);
                tokens.add(s.substring(i, j + 1));
                i = j + 1;
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else if (i + 1 < s.length() && s.substring(i, i + 2).matches("<=|>=|!=|<>|==")) {
                tokens.add(s.substring(i, i + 2));
                i += 2;
            } else {
                tokens.add(String.valueOf(c));
                i++;
            }
        }
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private boolean accept(String word) {
        String t = peek();
        if (t != null && t.equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("expected " + word + " at " + peek() + " in " + tokens);
        }
    }

    private Node or() {
        Node left = and();
        while (accept("or")) {
            Node l = left;
            Node r = and();
            left = (f, p) -> Values.toBoolean(l.eval(f, p)) || Values.toBoolean(r.eval(f, p));
        }
        return left;
    }

    private Node and() {
        Node left = not();
        while (accept("and")) {
            Node l = left;
            Node r = not();
            left = (f, p) -> Values.toBoolean(l.eval(f, p)) && Values.toBoolean(r.eval(f, p));
        }
        return left;
    }

    private Node not() {
        if (accept("not")) {
            Node n = not();
            return (f, p) -> !Values.toBoolean(n.eval(f, p));
        }
        return comparison();
    }

    private Node comparison() {
        Node left = additive();
        String t = peek();
        if (t == null) {
            return left;
        }
        switch (t) {
            case "=":
            case "==":
            case "!=":
            case "<>":
            case "<":
            case ">":
            case "<=":
            case ">=":
                pos++;
                Node right = additive();
                return (f, p) -> compare(t, left.eval(f, p), right.eval(f, p));
            default:
                break;
        }
        if (accept("is")) {
            boolean negate = accept("not");
            expect("null");
            return (f, p) -> (left.eval(f, p) == null) != negate;
        }
        boolean negate = accept("not");
        if (accept("in")) {
            expect("(");
            List<Node> items = new ArrayList<>();
            do {
                items.add(additive());
            } while (accept(","));
            expect(")");
            return (f, p) -> {
                Object v = left.eval(f, p);
                List<Object> values = new ArrayList<>();
                for (Node n : items) {
                    values.add(n.eval(f, p));
                }
                return v != null && Values.in(v, values) != negate;
            };
        }
        if (accept("like")) {
            Node right = additive();
            return (f, p) -> Values.like(left.eval(f, p), right.eval(f, p)) != negate;
        }
        if (negate) {
            pos--;
        }
        return left;
    }

    static Boolean compare(String op, Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        switch (op) {
            case "=":
            case "==":
                return Values.eq(a, b);
            case "!=":
            case "<>":
                return !Values.eq(a, b);
            case "<":
                return Values.compare(a, b) < 0;
            case ">":
                return Values.compare(a, b) > 0;
            case "<=":
                return Values.compare(a, b) <= 0;
            default:
                return Values.compare(a, b) >= 0;
        }
    }

    private Node additive() {
        Node left = multiplicative();
        while ("+".equals(peek()) || "-".equals(peek())) {
            String op = tokens.get(pos++);
            Node l = left;
            Node r = multiplicative();
            left = (f, p) -> arithmetic(op, l.eval(f, p), r.eval(f, p));
        }
        return left;
    }

    private Node multiplicative() {
        Node left = unary();
        while ("*".equals(peek()) || "/".equals(peek()) || "%".equals(peek())) {
            String op = tokens.get(pos++);
            Node l = left;
            Node r = unary();
            left = (f, p) -> arithmetic(op, l.eval(f, p), r.eval(f, p));
        }
        return left;
    }

    private Node unary() {
        if (accept("-")) {
            Node n = unary();
            return (f, p) -> arithmetic("-", 0L, n.eval(f, p));
        }
        return primary();
    }

    static Object arithmetic(String op, Object a, Object b) {
        a = Values.plain(a);
        b = Values.plain(b);
        if (a == null || b == null) {
            return null;
        }
        if ("+".equals(op) && (a instanceof String || b instanceof String)) {
            return a.toString() + b;
        }
        boolean integral = isIntegral(a) && isIntegral(b);
        if (integral && !"/".equals(op)) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            switch (op) {
                case "+":
                    return x + y;
                case "-":
                    return x - y;
                case "*":
                    return x * y;
                default:
                    return y == 0 ? null : x % y;
            }
        }
        BigDecimal x = Values.toDecimal(a);
        BigDecimal y = Values.toDecimal(b);
        switch (op) {
            case "+":
                return x.add(y);
            case "-":
                return x.subtract(y);
            case "*":
                return x.multiply(y);
            case "%":
                return y.signum() == 0 ? null : x.remainder(y);
            default:
                return y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL128);
        }
    }

    private static boolean isIntegral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    private Node primary() {
        String t = peek();
        if (t == null) {
            throw new IllegalArgumentException("expression ends early: " + tokens);
        }
        pos++;
        if ("(".equals(t)) {
            Node n = or();
            expect(")");
            return n;
        }
        if ("?".equals(t)) {
            int index = paramIndex++;
            return (f, p) -> p[index];
        }
        if (t.startsWith("'") || t.startsWith("\"")) {
            String s = t.substring(1, t.length() - 1);
            return (f, p) -> s;
        }
        if (Character.isDigit(t.charAt(0))) {
            Object n = t.contains(".") ? (Object) new BigDecimal(t) : (Object) Long.valueOf(t);
            return (f, p) -> n;
        }
        if ("null".equalsIgnoreCase(t)) {
            return (f, p) -> null;
        }
        if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
            Boolean b = Boolean.valueOf(t.toLowerCase());
            return (f, p) -> b;
        }
        fields.add(t);
        return (f, p) -> f.apply(t);
    }
}
