// Stand-in for Play Games' AchievementBuffer (not the real library).
package k0;

import java.util.Iterator;
import java.util.List;

public class b_2 implements Iterable<a_2> {
    private final List<a_2> achievements;

    public b_2(List<a_2> achievements) {
        this.achievements = achievements;
    }

    @Override
    public Iterator<a_2> iterator() {
        return achievements.iterator();
    }
}
