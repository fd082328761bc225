// Stand-in for the Drive v2 service client (not the real library): requests run against an in-memory drive per account.
package V0;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class a_2 {
    private static final String APP_DATA = "appDataFolder";
    private static final long DEFAULT_QUOTA_LIMIT = 15L * 1024 * 1024;
    private static final Object LOCK = new Object();
    private static final Map<String, Drive> drives = new HashMap<>();
    private static long quotaLimit = DEFAULT_QUOTA_LIMIT;
    private static long idCounter;
    private static long etagCounter;
    private static long revisionCounter;

    private final I0.a_2 credential;
    private final About about = new About();
    private final Files files = new Files();

    private a_2(I0.a_2 credential) {
        this.credential = credential;
    }

    public static void setQuotaLimit(long bytes) {
        synchronized (LOCK) {
            quotaLimit = bytes;
        }
    }

    public static void reset() {
        synchronized (LOCK) {
            drives.clear();
            quotaLimit = DEFAULT_QUOTA_LIMIT;
        }
    }

    public About m() {
        return about;
    }

    public Files n() {
        return files;
    }

    public static class b_2 {
        private final I0.a_2 credential;

        /**
         * The transport and JSON factory are dropped, and every request runs against the static
         * in-memory drives; the real Drive client sends each request over HTTP through them.
         */
        public b_2(F0.a_2 transport, S0.a_2 json, I0.a_2 credential) {
            this.credential = credential;
        }

        // The application name is sent in request headers only, which the in-memory drive has none of.
        public b_2 i(String appName) {
            return this;
        }

        public a_2 h() {
            return new a_2(credential);
        }
    }

    public class About {
        public AboutGet a() {
            return new AboutGet();
        }
    }

    public class Files {
        public Delete a(String id) {
            return new Delete(id);
        }

        public Get b(String id) {
            return new Get(id);
        }

        public Insert c(W0.b_2 file) {
            return new Insert(file, null);
        }

        public Insert d(W0.b_2 file, N0.c_2 content) {
            return new Insert(file, content);
        }

        public ListRequest e() {
            return new ListRequest();
        }

        public Update f(String id, W0.b_2 file, N0.c_2 content) {
            return new Update(id, file, content);
        }
    }

    public class AboutGet extends L0.b_2<W0.a_2, AboutGet> {
        @Override
        public W0.a_2 r() throws IOException {
            synchronized (LOCK) {
                return new W0.a_2(quotaLimit, drive().usage());
            }
        }
    }

    public class Delete extends L0.b_2<Void, Delete> {
        private final String id;

        Delete(String id) {
            this.id = id;
        }

        @Override
        public Void r() throws IOException {
            synchronized (LOCK) {
                Drive drive = drive();
                drive.find(id);
                // Only this entry is removed, and files that list it as a parent stay stored; the
                // real API also deletes the descendants of a deleted folder that the user owns.
                drive.files.remove(id);
                return null;
            }
        }
    }

    public class Get extends L0.b_2<W0.b_2, Get> {
        private final String id;
        private String revision;

        Get(String id) {
            this.id = id;
        }

        public Get M(String revision) {
            this.revision = revision;
            return this;
        }

        @Override
        public W0.b_2 r() throws IOException {
            synchronized (LOCK) {
                return drive().find(id).toMeta();
            }
        }

        public void t(OutputStream out) throws IOException {
            byte[] bytes;
            synchronized (LOCK) {
                Entry entry = drive().find(id);
                String rev = revision != null ? revision : entry.headRevision;
                bytes = rev != null ? entry.revisions.get(rev) : null;
                if (bytes == null) {
                    throw error(404, "Revision not found: " + rev);
                }
            }
            out.write(bytes);
        }
    }

    public class Insert extends L0.b_2<W0.b_2, Insert> {
        private final W0.b_2 file;
        private final N0.c_2 content;

        Insert(W0.b_2 file, N0.c_2 content) {
            this.file = file;
            this.content = content;
        }

        @Override
        public W0.b_2 r() throws IOException {
            synchronized (LOCK) {
                Drive drive = drive();
                W0.b_2 meta = file != null ? file : new W0.b_2();
                List<String> parents = new ArrayList<>();
                if (meta.getParents() != null) {
                    for (W0.d_2 parent : meta.getParents()) {
                        String parentId = parent != null ? parent.getId() : null;
                        if (parentId == null || (!parentId.equals(APP_DATA) && !drive.files.containsKey(parentId))) {
                            throw error(404, "File not found: " + parentId);
                        }
                        parents.add(parentId);
                    }
                }
                // With no parents given, the file goes into appDataFolder here, while the real
                // Drive v2 API puts it directly in the user's root folder.
                if (parents.isEmpty()) {
                    parents.add(APP_DATA);
                }
                byte[] bytes = contentBytes(content);
                if (bytes != null && bytes.length > 0 && drive.usage() + bytes.length > quotaLimit) {
                    throw error(403, "The user's Drive storage quota has been exceeded.");
                }
                Entry entry = new Entry();
                entry.id = String.format("F%012d", ++idCounter);
                entry.title = meta.z() != null ? meta.z() : "Untitled";
                entry.description = meta.u();
                entry.mimeType = meta.getMimeType() != null ? meta.getMimeType()
                        : content != null && content.getType() != null ? content.getType() : "application/octet-stream";
                entry.parents = parents;
                entry.etag = nextEtag();
                if (bytes != null) {
                    entry.setContent(bytes);
                }
                drive.files.put(entry.id, entry);
                return entry.toMeta();
            }
        }
    }

    public class ListRequest extends L0.b_2<W0.c_2, ListRequest> {
        private String spaces;
        private String query;

        public ListRequest M(String query) {
            this.query = query;
            return this;
        }

        public ListRequest N(String spaces) {
            this.spaces = spaces;
            return this;
        }

        @Override
        public W0.c_2 r() throws IOException {
            synchronized (LOCK) {
                Drive drive = drive();
                List<Predicate<Entry>> clauses = parseQuery(query);
                List<W0.b_2> items = new ArrayList<>();
                // Files are found only when spaces names appDataFolder, and then every stored file
                // is tested whatever its parent; the real API searches the drive space when spaces
                // is unset.
                if (inAppDataSpace(spaces)) {
                    for (Entry entry : drive.files.values()) {
                        boolean match = true;
                        for (Predicate<Entry> clause : clauses) {
                            match &= clause.test(entry);
                        }
                        if (match) {
                            items.add(entry.toMeta());
                        }
                    }
                }
                // All matches come back in one list with no page token, where the real API returns
                // results in pages.
                return new W0.c_2(items);
            }
        }
    }

    public class Update extends L0.b_2<W0.b_2, Update> {
        private final String id;
        private final W0.b_2 file;
        private final N0.c_2 content;

        Update(String id, W0.b_2 file, N0.c_2 content) {
            this.id = id;
            this.file = file;
            this.content = content;
        }

        @Override
        public W0.b_2 r() throws IOException {
            synchronized (LOCK) {
                Drive drive = drive();
                Entry entry = drive.find(id);
                checkIfMatch(entry, ifMatch());
                byte[] bytes = contentBytes(content);
                if (bytes != null) {
                    long delta = bytes.length - entry.size();
                    if (delta > 0 && drive.usage() + delta > quotaLimit) {
                        throw error(403, "The user's Drive storage quota has been exceeded.");
                    }
                }
                if (file != null) {
                    if (file.z() != null) {
                        entry.title = file.z();
                    }
                    if (file.u() != null) {
                        entry.description = file.u();
                    }
                    if (file.getMimeType() != null) {
                        entry.mimeType = file.getMimeType();
                    }
                }
                if (bytes != null) {
                    entry.setContent(bytes);
                }
                entry.etag = nextEtag();
                return entry.toMeta();
            }
        }
    }

    private static final class Entry {
        String id;
        String title;
        String description;
        String mimeType;
        List<String> parents;
        String etag;
        byte[] content;
        String headRevision;
        final Map<String, byte[]> revisions = new HashMap<>();

        long size() {
            return content != null ? content.length : 0;
        }

        void setContent(byte[] bytes) {
            content = bytes;
            // Every content write adds a revision that stays in this map as long as the entry
            // does, while the real service may purge older revisions that are not marked
            // keep-forever.
            headRevision = "R" + (++revisionCounter);
            revisions.put(headRevision, bytes);
        }

        W0.b_2 toMeta() {
            List<W0.d_2> parentRefs = new ArrayList<>();
            for (String parent : parents) {
                parentRefs.add(new W0.d_2().v(parent));
            }
            return new W0.b_2().setId(id).E(title).B(description).C(mimeType).D(parentRefs)
                    .setEtag(etag)
                    .setFileSize(content != null ? Long.valueOf(content.length) : null)
                    .setHeadRevisionId(headRevision);
        }
    }

    private static final class Drive {
        final TreeMap<String, Entry> files = new TreeMap<>();

        long usage() {
            long sum = 0;
            for (Entry entry : files.values()) {
                sum += entry.size();
            }
            return sum;
        }

        Entry find(String id) throws GoogleJsonResponseException {
            Entry entry = id != null ? files.get(id) : null;
            if (entry == null) {
                throw error(404, "File not found: " + id);
            }
            return entry;
        }
    }

    private Drive drive() throws GoogleJsonResponseException {
        String name = credential != null ? credential.getSelectedAccountName() : null;
        if (name == null) {
            throw error(401, "Login Required");
        }
        return drives.computeIfAbsent(name, k -> new Drive());
    }

    private static String nextEtag() {
        return "\"E" + (++etagCounter) + "\"";
    }

    private static byte[] contentBytes(N0.c_2 content) {
        if (content == null) {
            return null;
        }
        return content.getBytes() != null ? content.getBytes().clone() : new byte[0];
    }

    private static void checkIfMatch(Entry entry, String ifMatch) throws GoogleJsonResponseException {
        if (ifMatch != null && !ifMatch.equals("*") && !ifMatch.equals(entry.etag)) {
            throw error(412, "Precondition Failed");
        }
    }

    private static GoogleJsonResponseException error(int status, String message) {
        return new GoogleJsonResponseException(status, message);
    }

    private static boolean inAppDataSpace(String spaces) {
        if (spaces == null) {
            return false;
        }
        for (String space : spaces.split(",")) {
            if (space.trim().equals(APP_DATA)) {
                return true;
            }
        }
        return false;
    }

    private static final Pattern FIELD_CLAUSE = Pattern.compile("(title|mimeType)\\s*=\\s*(.*)", Pattern.DOTALL);
    private static final Pattern IN_PARENTS = Pattern.compile("\\s+in\\s+parents");

    /**
     * Only title = '…', mimeType = '…' and '…' in parents clauses, joined by and, are understood.
     * Other forms that the real Drive query language accepts, such as or, not, contains or trashed
     * = false, are rejected here with 400.
     */
    private static List<Predicate<Entry>> parseQuery(String query) throws GoogleJsonResponseException {
        List<Predicate<Entry>> clauses = new ArrayList<>();
        if (query == null || query.trim().isEmpty()) {
            return clauses;
        }
        for (String clause : splitAnd(query)) {
            clauses.add(parseClause(clause.trim(), query));
        }
        return clauses;
    }

    private static List<String> splitAnd(String query) throws GoogleJsonResponseException {
        List<String> parts = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            if (quoted) {
                if (c == '\\') {
                    i++;
                } else if (c == '\'') {
                    quoted = false;
                }
            } else if (c == '\'') {
                quoted = true;
            } else if (Character.isWhitespace(c) && query.regionMatches(true, i + 1, "and", 0, 3)
                    && i + 4 < query.length() && Character.isWhitespace(query.charAt(i + 4))) {
                parts.add(query.substring(start, i));
                start = i + 4;
                i += 3;
            }
        }
        if (quoted) {
            throw error(400, "Invalid query: unterminated string: " + query);
        }
        parts.add(query.substring(start));
        return parts;
    }

    private static Predicate<Entry> parseClause(String clause, String query) throws GoogleJsonResponseException {
        if (clause.startsWith("'")) {
            int[] end = new int[1];
            String parentId = parseQuoted(clause, 0, end, query);
            if (IN_PARENTS.matcher(clause.substring(end[0])).matches()) {
                return entry -> entry.parents.contains(parentId);
            }
        } else {
            Matcher m = FIELD_CLAUSE.matcher(clause);
            if (m.matches() && m.group(2).startsWith("'")) {
                int[] end = new int[1];
                String value = parseQuoted(m.group(2), 0, end, query);
                if (end[0] == m.group(2).length()) {
                    if (m.group(1).equals("title")) {
                        return entry -> value.equals(entry.title);
                    }
                    return entry -> value.equals(entry.mimeType);
                }
            }
        }
        throw error(400, "Invalid query: " + query);
    }

    // Reads the single-quoted string at start; end[0] receives the index after the closing quote.
    private static String parseQuoted(String s, int start, int[] end, String query) throws GoogleJsonResponseException {
        StringBuilder value = new StringBuilder();
        for (int i = start + 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                char next = i + 1 < s.length() ? s.charAt(i + 1) : 0;
                if (next != '\\' && next != '\'') {
                    throw error(400, "Invalid query: bad escape: " + query);
                }
                value.append(next);
                i++;
            } else if (c == '\'') {
                end[0] = i + 1;
                return value.toString();
            } else {
                value.append(c);
            }
        }
        throw error(400, "Invalid query: unterminated string: " + query);
    }
}
