package jeus.sessionmanager.servlet.impl.distributed.network;

/**
 * The opcodes of the session packets. A reply is the request opcode + REPLY, an error reply the
 * request opcode + ERROR_REPLY.
 */
public interface SessionNetworkConstants {
    int CHECK_MANAGER = 5;
    int GET_SESSION = 256;
    int REMOVE_SESSION = 258;
    int BACKUP_SESSION = 259;
    int DUMP_BACKUP = 260;
    int FAIL_BACK_SESSIONS = 261;
    int FAIL_BACK_REQUEST = 262;
    int UPDATE_SESSION = 263;
    int LOGIN = 512;
    int LOGOUT = 513;
    int LOGIN_SESSION_ID = 514;

    /* flags of GET_SESSION (and REMOVE_SESSION: the backup copy) */
    int FLAG_BACKUP = 4;
    int FLAG_FULL_SEARCH = 8;

    int REPLY = 65536;
    int ERROR_REPLY = 131072;
}
