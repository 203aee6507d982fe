package com.navercorp.pinpoint.common.util;

/**
 * Replaces the string and number literals of a SQL text with '?'. Quoted names ("a", `a`),
 * comments, and digits inside names (t1) stay as they are.
 */
public class DefaultSqlParser implements SqlParser {

    @Override
    public NormalizedSql normalizedSql(String sql) {
        if (sql == null) {
            return new NormalizedSql("");
        }
        StringBuilder normalized = new StringBuilder(sql.length());
        int length = sql.length();
        int i = 0;
        while (i < length) {
            char c = sql.charAt(i);
            int end;
            if (c == '\'') {
                end = i + 1;
                while (end < length) {
                    if (sql.charAt(end) == '\'') {
                        if (end + 1 < length && sql.charAt(end + 1) == '\'') {
                            end += 2;
                            continue;
                        }
                        end++;
                        break;
                    }
                    end++;
                }
                normalized.append('?');
            } else if (c == '"' || c == '`') {
                end = sql.indexOf(c, i + 1);
                end = end < 0 ? length : end + 1;
                normalized.append(sql, i, end);
            } else if (c == '-' && i + 1 < length && sql.charAt(i + 1) == '-') {
                end = sql.indexOf('\n', i);
                end = end < 0 ? length : end;
                normalized.append(sql, i, end);
            } else if (c == '/' && i + 1 < length && sql.charAt(i + 1) == '*') {
                end = sql.indexOf("*/", i + 2);
                end = end < 0 ? length : end + 2;
                normalized.append(sql, i, end);
            } else if (Character.isDigit(c) && (i == 0 || !isNamePart(sql.charAt(i - 1)))) {
                end = i;
                while (end < length && (Character.isDigit(sql.charAt(end)) || sql.charAt(end) == '.')) {
                    end++;
                }
                normalized.append('?');
            } else {
                end = i;
                while (end < length && isNamePart(sql.charAt(end))) {
                    end++;
                }
                end = Math.max(end, i + 1);
                normalized.append(sql, i, end);
            }
            i = end;
        }
        return new NormalizedSql(normalized.toString());
    }

    private static boolean isNamePart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.';
    }
}
