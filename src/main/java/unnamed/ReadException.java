/*
 * An IOException subtype built either from a message or from a wrapped cause.
 */
package unnamed;

import java.io.IOException;

public class ReadException extends IOException {

    public ReadException(String message) {
        super(message);
    }

    public ReadException(Throwable cause) {
        super(cause);
    }
}
