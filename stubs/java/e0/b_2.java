// Stand-in for Drive's MetadataChangeSet (not the real library): the metadata of a completion event.
package e0;

public class b_2 {
    private final String metadata;

    public b_2(String metadata) {
        this.metadata = metadata;
    }

    public String a() {
        return metadata;
    }
}
