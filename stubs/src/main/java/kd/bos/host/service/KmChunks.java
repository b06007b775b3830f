/*
 * Stand-in for the host platform's vector store of knowledge-base records: the chunks of each
 * ingested record, kept in memory, and their ranking by the words they share with a query.
 */
package kd.bos.host.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Chunks of knowledge-base records (entity fgptas_km_audit_gp) and their search.
 */
public class KmChunks {

    static final String KM_ENTITY = "fgptas_km_audit_gp";

    private static final int MAX_CHUNK = 500;

    /** A run of Chinese characters, or a run of other letters and digits. */
    private static final Pattern WORD = Pattern.compile("[\\p{IsHan}]+|[\\p{L}\\p{N}&&[^\\p{IsHan}]]+");

    private static final Map<Long, List<String>> CHUNKS = new ConcurrentHashMap<>();

    /**
     * Cuts text into chunks, one per non-blank line (long lines cut every 500 characters), and
     * holds them for the record kmId.
     */
    public static int put(long kmId, String text) {
        List<String> chunks = new ArrayList<>();
        for (String line : (text == null ? "" : text).split("\\r?\\n")) {
            line = line.trim();
            for (int i = 0; i < line.length(); i += MAX_CHUNK) {
                chunks.add(line.substring(i, Math.min(line.length(), i + MAX_CHUNK)));
            }
        }
        CHUNKS.put(kmId, chunks);
        return chunks.size();
    }

    /**
     * Returns the chunks of kmId. A record ingested in an earlier run (upload status S) is cut
     * again from its stored text.
     */
    static List<String> of(long kmId) {
        List<String> chunks = CHUNKS.get(kmId);
        if (chunks == null) {
            DynamicObject km = QueryServiceHelper.queryOne(KM_ENTITY, "uploadstatus,inputcontent_tag",
                    new QFilter[]{new QFilter("id", "=", kmId)});
            if (km == null || !"S".equals(km.getString("uploadstatus"))) {
                return new ArrayList<>();
            }
            put(kmId, km.getString("inputcontent_tag"));
            chunks = CHUNKS.get(kmId);
        }
        return chunks;
    }

    /**
     * Returns at most topK chunks of the records kmIds, ranked by the number of query words they
     * hold (for Chinese: single characters and character pairs), best first; ties keep the text
     * order, and chunks sharing nothing are left out.
     */
    public static List<VectorResult> search(List<Long> kmIds, String query, int topK) {
        Set<String> queryWords = words(query);
        List<Object[]> scored = new ArrayList<>();
        for (Long kmId : kmIds) {
            for (String chunk : of(kmId)) {
                Set<String> shared = words(chunk);
                shared.retainAll(queryWords);
                if (!shared.isEmpty()) {
                    scored.add(new Object[]{chunk, shared.size()});
                }
            }
        }
        return scored.stream()
                .sorted(Comparator.comparingInt(s -> -(Integer) s[1]))
                .limit(topK)
                .map(s -> new VectorResult(new Chunk((String) s[0])))
                .collect(Collectors.toList());
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>();
        Matcher m = WORD.matcher(text == null ? "" : text.toLowerCase());
        while (m.find()) {
            String word = m.group();
            if (Character.UnicodeScript.of(word.codePointAt(0)) == Character.UnicodeScript.HAN) {
                for (int i = 0; i < word.length(); i++) {
                    words.add(word.substring(i, i + 1));
                    if (i + 1 < word.length()) {
                        words.add(word.substring(i, i + 2));
                    }
                }
            } else {
                words.add(word);
            }
        }
        return words;
    }
}
