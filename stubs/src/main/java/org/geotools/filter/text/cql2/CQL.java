/* Stand-in for GeoTools' CQL (not served here): parses the subset of CQL that extraction filters
 * use: comparisons (= <> < > <= >=) of an attribute with a literal, [NOT] LIKE, [NOT] IN (...),
 * IS [NOT] NULL, AND, OR, NOT, parentheses and INCLUDE. */
package org.geotools.filter.text.cql2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.Filter;

/**
 * Builds filters as plain lambdas, not GeoTools filter objects, so they can't be visited or
 * encoded; spatial, temporal, BETWEEN, ILIKE, function and arithmetic expressions raise a
 * CQLException, though GeoTools' CQL parses them.
 */
public final class CQL {

    private static final Pattern TOKEN_PATTERN = Pattern.compile(
            "\\s*(?:('(?:[^']|'')*')|(-?\\d+(?:\\.\\d+)?)|(\"[^\"]+\"|[A-Za-z_][A-Za-z0-9_:.]*)|(<>|<=|>=|[=<>(),]))");

    private final List<String> tokens = new ArrayList<>();
    private int position;

    private CQL(String text) throws CQLException {
        Matcher matcher = TOKEN_PATTERN.matcher(text);
        int end = 0;
        while (matcher.lookingAt()) {
            tokens.add(matcher.group().trim());
            end = matcher.end();
            matcher.region(end, text.length());
        }
        if (!text.substring(end).trim().isEmpty()) {
            throw new CQLException("Can't parse \"" + text + "\" at \"" + text.substring(end).trim() + "\"");
        }
    }

    public static Filter toFilter(String text) throws CQLException {
        CQL parser = new CQL(text);
        Filter result = parser.parseOr();
        if (parser.position < parser.tokens.size()) {
            throw new CQLException("Can't parse \"" + text + "\" at \"" + parser.tokens.get(parser.position) + "\"");
        }
        return result;
    }

    private String peek() {
        return position < tokens.size() ? tokens.get(position) : "";
    }

    private boolean accept(String keyword) {
        if (peek().equalsIgnoreCase(keyword)) {
            ++position;
            return true;
        }
        return false;
    }

    private String next() throws CQLException {
        if (position >= tokens.size()) {
            throw new CQLException("Unexpected end of filter");
        }
        return tokens.get(position++);
    }

    private void expect(String token) throws CQLException {
        if (!accept(token)) {
            throw new CQLException("Expected \"" + token + "\" at \"" + peek() + "\"");
        }
    }

    private Filter parseOr() throws CQLException {
        Filter result = parseAnd();
        while (accept("OR")) {
            Filter left = result;
            Filter right = parseAnd();
            result = object -> left.evaluate(object) || right.evaluate(object);
        }
        return result;
    }

    private Filter parseAnd() throws CQLException {
        Filter result = parseNot();
        while (accept("AND")) {
            Filter left = result;
            Filter right = parseNot();
            result = object -> left.evaluate(object) && right.evaluate(object);
        }
        return result;
    }

    private Filter parseNot() throws CQLException {
        if (accept("NOT")) {
            Filter inner = parseNot();
            return object -> !inner.evaluate(object);
        }
        if (accept("(")) {
            Filter result = parseOr();
            expect(")");
            return result;
        }
        if (accept("INCLUDE")) {
            return Filter.INCLUDE;
        }
        return parsePredicate();
    }

    private Filter parsePredicate() throws CQLException {
        String attribute = next();
        if (!Character.isLetter(attribute.charAt(0)) && '_' != attribute.charAt(0) && '"' != attribute.charAt(0)) {
            throw new CQLException("Expected an attribute at \"" + attribute + "\"");
        }
        String name = attribute.replace("\"", "");
        if (accept("IS")) {
            boolean isNot = accept("NOT");
            expect("NULL");
            return object -> (null == value(object, name)) != isNot;
        }
        boolean isNot = accept("NOT");
        Filter result;
        if (accept("LIKE")) {
            Pattern pattern = likePattern(literal().toString());
            result = object -> null != value(object, name) && pattern.matcher(value(object, name).toString()).matches();
        } else if (accept("IN")) {
            expect("(");
            List<Object> literals = new ArrayList<>();
            do {
                literals.add(literal());
            } while (accept(","));
            expect(")");
            result = object -> literals.stream().anyMatch(item -> null != value(object, name) && 0 == compare(value(object, name), item));
        } else if (isNot) {
            throw new CQLException("Expected LIKE or IN after NOT at \"" + peek() + "\"");
        } else {
            String operator = next();
            Object literal = literal();
            result = comparison(name, operator, literal);
        }
        Filter inner = result;
        return isNot ? object -> null != value(object, name) && !inner.evaluate(object) : result;
    }

    private static Filter comparison(String name, String operator, Object literal) throws CQLException {
        switch (operator) {
        case "=":
            return object -> null != value(object, name) && 0 == compare(value(object, name), literal);
        case "<>":
            return object -> null != value(object, name) && 0 != compare(value(object, name), literal);
        case "<":
            return object -> null != value(object, name) && 0 > compare(value(object, name), literal);
        case ">":
            return object -> null != value(object, name) && 0 < compare(value(object, name), literal);
        case "<=":
            return object -> null != value(object, name) && 0 >= compare(value(object, name), literal);
        case ">=":
            return object -> null != value(object, name) && 0 <= compare(value(object, name), literal);
        default:
            throw new CQLException("Unknown operator \"" + operator + "\"");
        }
    }

    private Object literal() throws CQLException {
        String token = next();
        if (token.startsWith("'")) {
            return token.substring(1, token.length() - 1).replace("''", "'");
        }
        try {
            return Double.valueOf(token);
        } catch (NumberFormatException ex) {
            throw new CQLException("Expected a literal at \"" + token + "\"");
        }
    }

    /**
     * No escape character is supported, so every % and _ acts as a wildcard, whereas GeoTools' CQL
     * takes a backslash as escape.
     */
    private static Pattern likePattern(String text) {
        StringBuilder builder = new StringBuilder();
        for (char item : text.toCharArray()) {
            builder.append('%' == item ? ".*" : '_' == item ? "." : Pattern.quote(String.valueOf(item)));
        }
        return Pattern.compile(builder.toString());
    }

    private static Object value(Object object, String name) {
        // Only SimpleFeature objects can be evaluated; anything else throws ClassCastException,
        // where GeoTools filters also reach properties of other objects.
        return ((SimpleFeature) object).getAttribute(name);
    }

    /** Numbers, and texts that read as numbers, compare as numbers; anything else as text. */
    private static int compare(Object value, Object literal) {
        Double left = toNumber(value);
        Double right = toNumber(literal);
        if (null != left && null != right) {
            return Double.compare(left, right);
        }
        return value.toString().compareTo(literal.toString());
    }

    private static Double toNumber(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.valueOf(value.toString().trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
