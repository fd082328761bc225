// Stand-in for the Drive API client's file resource (not the real library): plain file metadata.
package W0;

import java.util.List;

/**
 * Unlike the real File model, which extends GenericJson and keeps unknown keys, this class holds
 * only the eight fields below.
 */
public class b_2 {
    private String id;
    private String title;
    private String description;
    private String mimeType;
    private List<d_2> parents;
    private String etag;
    private Long fileSize;
    private String headRevisionId;

    public b_2() {
    }

    public String y() {
        return id;
    }

    public String z() {
        return title;
    }

    public String u() {
        return description;
    }

    public String v() {
        return etag;
    }

    public Long w() {
        return fileSize;
    }

    public String x() {
        return headRevisionId;
    }

    public String getMimeType() {
        return mimeType;
    }

    public List<d_2> getParents() {
        return parents;
    }

    public b_2 E(String title) {
        this.title = title;
        return this;
    }

    public b_2 B(String description) {
        this.description = description;
        return this;
    }

    public b_2 C(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public b_2 D(List<d_2> parents) {
        this.parents = parents;
        return this;
    }

    public b_2 setId(String id) {
        this.id = id;
        return this;
    }

    public b_2 setEtag(String etag) {
        this.etag = etag;
        return this;
    }

    public b_2 setFileSize(Long fileSize) {
        this.fileSize = fileSize;
        return this;
    }

    public b_2 setHeadRevisionId(String headRevisionId) {
        this.headRevisionId = headRevisionId;
        return this;
    }
}
