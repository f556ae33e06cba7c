package symefen.request;

import android.os.Bundle;

/**
 * Defines API for request verification.
 */
public interface RequestVerifier {

    /**
     * True when the extras hold the keys this type needs.
     */
    public boolean isValid(Bundle extras);

    /**
     * Its ordinal is the key RequestValidator files this verifier under.
     */
    public RequestType getType();
}
