// Stand-in for the HTTP transport (not the real library): a marker object, nothing goes over the network.
package F0;

public class a_2 {
    public static a_2 a() {
        return new a_2();
    }
}
