/*
 * Carries the scope, user id and session id of one login as immutable strings, and converts them
 * to and from the byte content of login-manager packets.
 */
package jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.logininformation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import jeus.util.ByteArray;

/**
 * A user's login (or logout) in a login scope with the session it holds.
 */
public class LoginInformation {
    private final String scope;
    private final String userId;
    private final String sessionId;

    public LoginInformation(String scope, String userId, String sessionId) {
        this.scope = scope;
        this.userId = userId;
        this.sessionId = sessionId;
    }

    /** A logout's information: the packet's opcode tells a logout, so the flag is not kept. */
    public LoginInformation(String scope, String userId, String sessionId, boolean logout) {
        this(scope, userId, sessionId);
    }

    public String getScope() {
        return scope;
    }

    public String getUserId() {
        return userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Writes scope, userId and sessionId as three writeUTF strings, each a two-byte length
     * followed by modified UTF-8; readInformation must read them back in this same order.
     */
    public ByteArray writeInformation() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(scope);
            out.writeUTF(userId);
            out.writeUTF(sessionId);
        } catch (IOException e) {
            throw new UncheckedIOException(e); // not thrown by a byte array
        }
        return new ByteArray(bytes.toByteArray());
    }

    public static LoginInformation readInformation(ByteArray information) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(information.getArray()))) {
            // Java evaluates the arguments left to right, so the reads land in scope, userId,
            // sessionId order; content that ends early raises an EOFException, which is rethrown
            // unchecked.
            return new LoginInformation(in.readUTF(), in.readUTF(), in.readUTF());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
