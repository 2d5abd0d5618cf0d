/*
 * Fills a list at construction by calling step.getGuidName once per thread. A total_threads of
 * zero or less leaves the list empty, and the two index fields start at -1 and 0.
 */
package org.ixveria.engine.metadata;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;

public class SharedGuid {
    List<String> guidList = null;
    int previousIndex = -1;
    int currentIndex = 0;

    public SharedGuid(BaseStep step, int total_threads) {
        guidList = new ArrayList<String>();
        for (int i = 0; i < total_threads; ++i)
            guidList.add(step.getGuidName());
    }
}
