// Stand-in for the JSON factory (not the real library): a marker object.
package S0;

public class a_2 {
    public a_2() {
    }
}
