package garrelia.org.aice.dto;

import java.io.Serializable;

/**
 * Superclass of the DTOs that the backend answers. Serializable, so that the fields of its
 * subclasses travel in intents.
 */
public class APIResponseErrorDTO implements Serializable {

}
