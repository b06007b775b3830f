/*
 * Stand-in for the host platform's raw SQL access. It answers one plain form,
 * SELECT col[, col] FROM table [WHERE a = 'x' [AND b = 'y' ...]], over a platform table held in the
 * in-memory store as an entity named by the table in lower case (e.g. t_sch_taskdefentry).
 * Column names are matched without regard to case. Any other SQL throws.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Runs SQL queries.
 */
public class DB {

    private static final Pattern SELECT = Pattern.compile("(?is)\\s*select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+?))?\\s*;?\\s*");

    private static final Pattern CONDITION = Pattern.compile("(?s)\\s*(\\w+)\\s*=\\s*'([^']*)'\\s*");

    /** The rows of a plain SELECT (see the file comment). */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        Matcher select = SELECT.matcher(sql);
        if (!select.matches()) {
            throw new IllegalArgumentException("unsupported SQL: " + sql);
        }
        List<QFilter> filters = new ArrayList<>();
        if (select.group(3) != null) {
            for (String condition : select.group(3).split("(?i)\\s+and\\s+")) {
                Matcher c = CONDITION.matcher(condition);
                if (!c.matches()) {
                    throw new IllegalArgumentException("unsupported SQL condition: " + condition);
                }
                filters.add(new QFilter(c.group(1), "=", c.group(2)));
            }
        }
        return QueryServiceHelper.queryDataSet(algoKey, select.group(2).toLowerCase(Locale.ROOT), select.group(1),
                filters.toArray(new QFilter[0]), null);
    }
}
