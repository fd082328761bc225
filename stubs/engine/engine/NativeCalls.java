// Stand-in for the native engine (not in this project): the engine's side of the JNI callbacks.
// The shadows below receive each native callback, print it and record it with its arguments for
// the caller (the start, or a test) to read.
package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class NativeCalls {
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    static synchronized void record(String name, Object... args) {
        Call call = new Call(name, args);
        calls.add(call);
        System.out.println("engine <- " + call);
    }

    public static synchronized List<Call> named(String name) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls) {
            if (call.name.equals(name)) {
                found.add(call);
            }
        }
        return found;
    }

    public static synchronized void clear() {
        calls.clear();
    }
}
