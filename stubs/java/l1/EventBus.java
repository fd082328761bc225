// Stand-in for Firebase's event bus (not the real library): the Subscriber that Firebase hands to
// its components, delivering each published event to the handlers of its type on their executors.
package l1;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class EventBus implements d_2 {
    private final List<Object[]> subscriptions = new ArrayList<>();

    @Override
    public synchronized <T> void a(Class<T> type, Executor executor, b_2<? super T> handler) {
        subscriptions.add(new Object[] {type, executor, handler});
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> void publish(a_2<T> event) {
        for (Object[] s : subscriptions) {
            if (s[0] == event.b()) {
                b_2<T> handler = (b_2<T>) s[2];
                ((Executor) s[1]).execute(() -> handler.a(event));
            }
        }
    }
}
