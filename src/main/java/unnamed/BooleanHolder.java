/*
 * Mutable, serializable boolean box whose string form is just the held value, "true" or "false".
 */
package unnamed;

import java.io.Serializable;

public final class BooleanHolder implements Serializable {

    public boolean value;

    public BooleanHolder() {
        super();
    }

    @Override
    public String toString() {
        return String.valueOf(this.value);
    }
}
