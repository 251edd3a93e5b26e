package app.pair;


import java.util.Objects;

/**
 * A tuple of elements
 */
public class Pair<F, S> {
	/** First element in tuple */
    public final F first;

    /** Second element in tuple */
    public final S second;

    /**
     * Creates a new tuple with these elements
     * 
     * @param first the first element
     * @param second the second element
     */
    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }

        final Pair p = (Pair) o;
        return Objects.equals(p.first, first) && Objects.equals(p.second, second);
    }

    @Override
    public int hashCode() {
        return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return new StringBuilder("Pair{").append(first).append(" ").append(second).append("}").toString();
    }

}
