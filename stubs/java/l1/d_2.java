// Stand-in for Firebase's Subscriber (not the real library).
package l1;

import java.util.concurrent.Executor;

public interface d_2 {
    <T> void a(Class<T> type, Executor executor, b_2<? super T> handler);
}
