/*
 * Stand-in for Awareness' AwarenessFence: a location fence, or an OR of fences.
 */
package com.google.android.gms.awareness.fence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AwarenessFence {
    public static AwarenessFence or(Collection<AwarenessFence> fences) {
        return new Or(new ArrayList<>(fences));
    }

    static final class Or extends AwarenessFence {
        final List<AwarenessFence> fences;

        Or(List<AwarenessFence> fences) {
            this.fences = fences;
        }
    }
}
