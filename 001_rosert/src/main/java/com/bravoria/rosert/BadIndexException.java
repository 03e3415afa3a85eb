package com.bravoria.rosert;

/**
 * Exception thrown on attempting to address a nonexistent capsule part.
 */
public class BadIndexException extends Exception {
    /**
     * The message starts with the role's name as given by the capsule.
     */
    public BadIndexException(Capsule capsule, int roleId, int index) {
        super(capsule.rtGetCapsuleRoleName(roleId) + ": bad index " + index);
    }
}
