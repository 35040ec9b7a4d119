/*
 * Keeps a mutable list of ValueProviders and a values list that starts out null.
 */
package inject;

import java.util.ArrayList;
import java.util.List;
import provider.ValueProvider;

public class LazyCollection {
    public List<Object> values;
    public final List<ValueProvider<?>> providers = new ArrayList<>();
}
