// Stand-in for the upload media content (not the real library): a content type and its bytes.
package N0;

public class c_2 {
    private final String type;
    private final byte[] bytes;

    public c_2(String type, byte[] bytes) {
        this.type = type;
        this.bytes = bytes;
    }

    public String getType() {
        return type;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
