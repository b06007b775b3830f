/*
 * Renders fields of a bill as text for a large-model prompt: one "<display name>: <value>" line per
 * field, display names taken from the bill's entity metadata.
 */
package kd.fi.fgptas.common.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据数据工具
 */
public class DynamicObjectUtil {

    /**
     * Loads bill billId of entityNumber and returns a line per comma-separated field key of fields,
     * e.g. "Amount: 120.5". Dates are written yyyy-MM-dd and decimals without trailing zeros, the
     * forms the extracted attachment values are normalised to; an unset value gives "". Returns ""
     * when the bill does not exist.
     */
    public static String toDisplayName(String fields, String entityNumber, long billId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityNumber);
        if (bill == null) {
            return "";
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        StringJoiner lines = new StringJoiner("\n");
        for (String field : fields.split(",")) {
            field = field.trim();
            if (StringUtils.isEmpty(field)) {
                continue;
            }
            lines.add(entityType.getDisplayName(field) + ": " + toText(bill.get(field)));
        }
        return lines.toString();
    }

    private static String toText(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) value).getLocaleValue();
        }
        return String.valueOf(value);
    }
}
