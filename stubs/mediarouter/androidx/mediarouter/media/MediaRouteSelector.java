// Stand-in for androidx.mediarouter's MediaRouteSelector: the control categories routes must offer.
package androidx.mediarouter.media;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MediaRouteSelector {
    private final List<String> controlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = controlCategories;
    }

    public List<String> getControlCategories() {
        return controlCategories;
    }

    public static final class Builder {
        private final List<String> controlCategories = new ArrayList<>();

        /**
         * A null category is accepted here; androidx throws IllegalArgumentException for it.
         */
        public Builder addControlCategory(String category) {
            if (!controlCategories.contains(category)) controlCategories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(Collections.unmodifiableList(new ArrayList<>(controlCategories)));
        }
    }
}
