/*
 * Implements onNavigateUp as a call to the stored function, whose result is cast to a boolean.
 */
package app.callbacks;

public final class NavigateUpPredicate implements d1.b_2.b_3 {
    private final g7.a_2 function;

    public NavigateUpPredicate(g7.a_2 function) {
        this.function = function;
    }

    @Override
    public final boolean onNavigateUp() {
        Object result = function.invoke();
        return (boolean) result;
    }
}
