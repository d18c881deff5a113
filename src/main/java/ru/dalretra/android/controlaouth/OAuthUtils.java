package ru.dalretra.android.controlaouth;

import ru.dalretra.android.DalreTra;

/**
 * Session state with the app's server, kept in DalreTra.getSettings(). Client and server stamps
 * are Unix seconds, the synchronization time is in milliseconds.
 */
public class OAuthUtils {

    private static final String ACCESS_TOKEN = "oauth.accessToken";
    private static final String USER_LOGIN = "oauth.userLogin";
    private static final String USER_ID = "oauth.userId";
    private static final String LAST_CLIENT_TIMESTAMP = "oauth.lastClientTimestamp";
    private static final String LAST_SERVER_TIMESTAMP = "oauth.lastServerTimestamp";
    private static final String LAST_SYNCHRONIZATION_TIMESTAMP = "oauth.lastSynchronizationTimestamp";

    public static boolean shouldAuthorize() {
        return getAccessToken() == null;
    }

    public static String getAccessToken() {
        return DalreTra.getSettings().getString(ACCESS_TOKEN, null);
    }

    public static void setAccessToken(String token) {
        putString(ACCESS_TOKEN, token);
    }

    public static String getUserLogin() {
        return DalreTra.getSettings().getString(USER_LOGIN, null);
    }

    public static Long getUserId() {
        return DalreTra.getSettings().contains(USER_ID) ? DalreTra.getSettings().getLong(USER_ID, 0) : null;
    }

    public static void setUserLogin(String login) {
        putString(USER_LOGIN, login);
    }

    public static void setUserId(Long id) {
        if (id == null)
            DalreTra.getSettings().edit().remove(USER_ID).apply();
        else
            DalreTra.getSettings().edit().putLong(USER_ID, id).apply();
    }

    /**
     * Rows with a larger changed stamp have not been sent to the server yet. 0 means never
     * synchronized, so every row counts.
     */
    public static long getLastClientTimestamp() {
        return DalreTra.getSettings().getLong(LAST_CLIENT_TIMESTAMP, 0);
    }

    /**
     * Local saves can only move the stamp back: a plain set would skip rows saved earlier that
     * are still unsent. DiffTask moves it forward after a successful sync.
     */
    public static synchronized void setLastClientTimestamp(long timestamp) {
        if (timestamp < getLastClientTimestamp())
            DalreTra.getSettings().edit().putLong(LAST_CLIENT_TIMESTAMP, timestamp).apply();
    }

    public static synchronized void resetLastClientTimestamp(long timestamp) {
        DalreTra.getSettings().edit().putLong(LAST_CLIENT_TIMESTAMP, timestamp).apply();
    }

    /**
     * The server's stamp of the last answer; 0 until the first sync.
     */
    public static long getLastServerTimestamp() {
        return DalreTra.getSettings().getLong(LAST_SERVER_TIMESTAMP, 0);
    }

    public static void setLastServerTimestamp(long timestamp) {
        DalreTra.getSettings().edit().putLong(LAST_SERVER_TIMESTAMP, timestamp).apply();
    }

    public static long getLastSynchronizationTimestamp() {
        return DalreTra.getSettings().getLong(LAST_SYNCHRONIZATION_TIMESTAMP, 0);
    }

    public static void setLastSynchronizationTimestamp(long millis) {
        DalreTra.getSettings().edit().putLong(LAST_SYNCHRONIZATION_TIMESTAMP, millis).apply();
    }

    private static void putString(String key, String value) {
        if (value == null)
            DalreTra.getSettings().edit().remove(key).apply();
        else
            DalreTra.getSettings().edit().putString(key, value).apply();
    }
}
