/*
 * Runs a JavaScript sync plugin for one connection and manages that connection's stored data. A
 * ZenPlugin reads its manifest, and initApi loads each listed script into a fresh JSContext after
 * a signature check; run() then calls main(), posts SyncEvents, records an Info in the last-run
 * map and, on success, writes the accounts mapping built by the data handler. Preferences and the
 * accounts mapping are kept as files in the connection's sandbox. They are encrypted with an RSA
 * key from the Android key store, aliased by plugin id, or with a password string when there is no
 * key. Static helpers track running connection ids, keep a skipped-accounts list in app settings
 * and delete connections with their files and database rows. makeTransfer uses the saved mapping
 * to turn app account ids into the ids the script expects.
 */
package ru.dalretra.android.zenplugin;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSValue;

import ru.dalretra.android.DalreTra;
import ru.dalretra.android.database.WorkWithDataBase;
import ru.dalretra.android.fragments.ZenFragment;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Account;
import ru.dalretra.android.tableobjects.ObjectTable;
import ru.dalretra.android.tableobjects.PluginConnection;
import ru.dalretra.android.zenplugin.preference.ZPCheckBoxPreference;
import ru.dalretra.android.zenplugin.preference.ZPEditTextPreference;
import ru.dalretra.android.zenplugin.preference.ZPListPreference;
import ru.dalretra.android.zenplugin.preference.ZPPreference;
import ru.dalretra.android.zenplugin.preference.ZPPreferenceScreen;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public class ZenPlugin {

    // Error texts that makeTransfer returns to its caller in place of null.
    private static final String ERROR_TRANSFER_ACCOUNT_NOT_FOUND = "Transfer account not found";
    private static final String ERROR_ACCOUNTS_MAPPING_NOT_FOUND = "ERROR_ACCOUNTS_MAPPING_NOT_FOUND";
    private static final String ERROR_TRANSFER_NOT_SUPPORTED = "Transfer not supported";
    // Suffix added to a connection id to form its settings key, e.g. id "abc" gives
    // "abc_SKIPPED_ACCOUNTS".
    private static final String SKIPPED_ACCOUNTS = "_SKIPPED_ACCOUNTS";
    private static final String FILENAME_ACCOUNTS_MAPPING = "accounts_mapping.json";
    private static final boolean DEBUG_RUN_TEST_FILE = false;

    // Key-store entries cached by alias (the plugin id), so the key store is asked only once per
    // alias; it is read and written only inside the synchronized getPasswordKey.
    private static final Map<String, KeyStore.PrivateKeyEntry> sKeyCache = new HashMap<>();
    // Ids of connections that are running. A concurrent set can be changed from several threads
    // without locking; it rejects null, so run() needs a non-null uid.
    private static final Set<String> sProcessedConnections = new ConcurrentSkipListSet<>();
    // Loaded lazily by the first getPasswordKey call that misses the cache.
    private static KeyStore sKeyStore;

    // Set only by the three-argument constructor; the other constructors leave it null, and run()
    // passes it to ZPDataHandler and ZPAPI as is.
    private ZPInteractor mInteractor;

    // Built lazily by getPreferences and kept for the life of this object.
    private ZPPreferenceScreen mPreferences;
    public ZPManifest manifest;
    private PluginConnection mConnection;
    // Connection id. It names the sandbox directory, the PluginConnection row, the event payload
    // and the last-run map key; saveData writes nothing while it is null.
    public String uid;

    public ZenPlugin() {
    }

    public ZenPlugin(ZPManifest manifest) {
        this.manifest = manifest;
    }

    public ZenPlugin(String pluginID, String id) throws Exception {
        this(pluginID, id, new ZPInteractor());
    }

    // The manifest is parsed here from DalretraManifest.xml in the plugin directory, and any
    // failure propagates out of the constructor.
    public ZenPlugin(String pluginID, String id, @NonNull ZPInteractor interactor) throws Exception {
        mInteractor = interactor;
        uid = id;
        manifest = new ZPManifest(ZenPluginHandler.pathForPluginDir(pluginID) + "DalretraManifest.xml");
    }

    // True between the start of run() and its finally block, or after setRunning, until remove()
    // or run() clears the id.
    public static boolean isRunning(String id) {
        return sProcessedConnections.contains(id);
    }

    // Returns false when the id is already present, so a caller can claim a connection once before
    // running it.
    public static boolean setRunning(String id) {
        return sProcessedConnections.add(id);
    }

    // Resolves a key by alias in this order: cache, key store, new pair (only when create is
    // true), then stored entry. Returns null when there is no AndroidKeyStore provider, or when
    // the alias is absent and create is false. Every checked failure is rethrown as a
    // RuntimeException.
    private static synchronized Key getPasswordKey(String alias, boolean create, boolean publicKey) {
        Key key = null;
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = sKeyCache.get(alias);
            if (privateKeyEntry == null) {
                if (sKeyStore == null) {
                    // Without a key store (e.g. under Robolectric) there is no key: the password is used.
                    if (Security.getProvider("AndroidKeyStore") == null) return null;
                    // The AndroidKeyStore must be loaded, with a null parameter, before any alias
                    // can be queried.
                    sKeyStore = KeyStore.getInstance("AndroidKeyStore");
                    sKeyStore.load(null);
                }

                if (!sKeyStore.containsAlias(alias)) {
                    if (create) {
                        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                        Calendar start = Calendar.getInstance();
                        Calendar end = Calendar.getInstance();
                        // The certificate runs from the Unix epoch (millis 0) to 100 years after
                        // it, so its validity never depends on the device clock.
                        start.setTimeInMillis(0);
                        end.setTimeInMillis(0);
                        end.add(Calendar.YEAR, 100);
                        // On M and later the key is limited to encrypt/decrypt with PKCS#1 padding
                        // and ECB, so the key store refuses a cipher set up with any other padding
                        // or mode.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            kpg.initialize(new KeyGenParameterSpec.Builder(alias,
                                    KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                                    .setCertificateNotBefore(start.getTime())
                                    .setCertificateNotAfter(end.getTime())
                                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                                    .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                                    .build());
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            // Between JELLY_BEAN_MR2 and M the older spec needs a Context and
                            // explicit certificate fields; the subject and serial are fixed
                            // values. Below JELLY_BEAN_MR2 the generator is not initialized here.
                            Context context = DalreTra.getContext();
                            assert context != null;
                            kpg.initialize(new KeyPairGeneratorSpec.Builder(context)
                                    .setAlias(alias)
                                    .setSubject(new X500Principal("CN=fake"))
                                    .setSerialNumber(BigInteger.ONE)
                                    .setStartDate(start.getTime())
                                    .setEndDate(end.getTime())
                                    .build());
                        }
                        kpg.generateKeyPair();
                    }
                }

                // getEntry returns null for an alias that was not created, and that null passes
                // through to the caller.
                privateKeyEntry = (KeyStore.PrivateKeyEntry) sKeyStore.getEntry(alias, null);
                if (privateKeyEntry != null) {
                    // Only found entries are cached, so a missing alias is looked up again on the
                    // next call.
                    sKeyCache.put(alias, privateKeyEntry);
                }
            }
            // The certificate's public key is used to encrypt and the private key to decrypt.
            if (privateKeyEntry != null) key = publicKey ? privateKeyEntry.getCertificate().getPublicKey() : privateKeyEntry.getPrivateKey();
        } catch (Exception e) {
            throw new RuntimeException("KeyStore init failed", e);
        }

        return key;
    }

    // Role id, or the text "null" when there is none, followed by the plugin id; e.g. role 42 and
    // plugin "bank" give "42bank". Changing the role id therefore changes the password.
    private String getPassword() {
        Long roleId = Profile.getRoleId();
        return (roleId != null ? roleId.toString() : "null") + manifest.id;
    }

    private Key getPasswordKey(boolean create, boolean publicKey) {
        return getPasswordKey(manifest.id, create, publicKey);
    }

    // From KITKAT on, data is encrypted with the keystore public key, and the pair is created on
    // first use. Older versions, and a device without a key store, use the password string.
    private String encrypt(String data) throws Exception {
        // Below KITKAT the key store is never consulted here; from KITKAT on, the call with create
        // set makes the key pair if it is missing.
        PublicKey publicKey = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? (PublicKey) getPasswordKey(true, true) : null;
        if (publicKey != null) {
            return ZenUtils.encrypt(data, publicKey);
        } else {
            return ZenUtils.encrypt(data, getPassword());
        }
    }

    // Tries the key-store private key first, without creating one. If that fails, it falls back to
    // the password, so data written on the password path still decrypts after a key pair exists.
    private String decrypt(String data) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            PrivateKey privateKey = (PrivateKey) getPasswordKey(false, false);
            if (privateKey != null) {
                try {
                    String decrypt = ZenUtils.decrypt(data, privateKey);
                    // An empty result falls through to the password attempt at the end of the
                    // method.
                    if (decrypt.length() > 0) return decrypt;
                } catch (Exception e1) {
                    String decrypt;
                    try {
                        decrypt = ZenUtils.decrypt(data, getPassword());
                    } catch (Exception ignored) {
                        // When both attempts fail, the key-store error is the one thrown.
                        throw e1;
                    }
                    return decrypt;
                }
            }
        }
        return ZenUtils.decrypt(data, getPassword());
    }

    // An empty or missing preferences JSON becomes null data, which makes saveData delete
    // preferences.json instead of writing it.
    public void savePreferences() {
        JSONObject preferencesJson = ZPPreferenceScreen.getPreferencesJson(getPreferences(), false);
        String data = null;
        if (preferencesJson != null && preferencesJson.length() > 0) {
            data = preferencesJson.toString();
        }
        saveData(data, "preferences.json", true);
    }

    @SuppressWarnings("SameParameterValue")
    void saveData(String data, String filename, boolean crypt) {
        if (uid == null) return;
        FileOutputStream fos = null;
        try {
            String dirPath = ZenPluginHandler.pathForPluginSandbox(manifest.id, uid);
            File pluginDir = new File(dirPath);
            if (!pluginDir.exists() && !pluginDir.mkdirs())
                throw new Exception(String.format("Directory '%s' not created.", dirPath));
            File f = new File(dirPath + filename);
            // Empty data means "no value", so the file is removed and getDataFromFile will then
            // return null.
            if (data == null || data.length() == 0) {
                if (f.exists() && !f.delete())
                    throw new Exception(String.format("File '%s' not been deleted.", f.getAbsolutePath()));
            } else {
                // With crypt set this may create the key-store key pair on first save.
                if (crypt) data = encrypt(data);
                // Opening the stream truncates any earlier content, so a shorter payload leaves no
                // stale bytes.
                fos = new FileOutputStream(f);
                fos.write(data.getBytes());
            }
        } catch (Exception e) {
            DalreTra.reportException(e);
        } finally {
            // Flush and close run even after a failed write; their own errors are dropped.
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // Copies every entry into JSON. An empty map still serializes as "{}", which is non-empty, so
    // the file is written as an empty mapping rather than deleted.
    private void saveAccountsMapping(@NonNull HashMap<String, String> mapping) {
        try {
            JSONObject json = new JSONObject();
            for (String key: mapping.keySet()) {
                json.put(key, mapping.get(key));
            }
            saveData(json.toString(), FILENAME_ACCOUNTS_MAPPING, true);
        } catch (JSONException e) {
            DalreTra.reportException(e);
        }
    }

    // Reads a sandbox file and returns null for a missing or empty file. With decrypt set, a
    // decryption failure is reported and also yields null, so callers see one "no data" case.
    String getDataFromFile(String filename, boolean decrypt) {
        String path = ZenPluginHandler.pathForPluginSandbox(manifest.id, uid) + filename;
        String data = ZenUtils.getStringFromFile(path);
        if (data != null && data.length() == 0) data = null;
        if (data != null && decrypt) {
            try {
                data = decrypt(data);
            } catch (Exception e) {
                DalreTra.reportException(e);
                data = null;
            }
        }
        return data;
    }

    // Parses the preferences XML named in the manifest, then applies saved values from
    // preferences.json. Returns null when the manifest names no preferences or parsing fails;
    // because the field stays null, each later call tries again.
    public ZPPreferenceScreen getPreferences() {
        if (mPreferences == null && manifest != null && manifest.preferences != null) {
            mPreferences = (ZPPreferenceScreen) ZPPreference.preferenceFromXmlFile(ZenPluginHandler.pathForPluginDir(manifest.id) + manifest.preferences);
            if (mPreferences != null) {
                String data = getDataFromFile("preferences.json", true);
                if (data != null && data.length() > 0) {
                    JSONObject json = null;
                    try {
                        // The text is already decrypted by getDataFromFile. If it does not parse
                        // as JSON, one more decrypt is tried; if both fail, json stays null and
                        // the defaults from the XML stay in place.
                        json = new JSONObject(data);
                    } catch (Exception ignored) {
                        try {
                            json = new JSONObject(decrypt(data));
                        } catch (Exception e) {
                        }
                    }
                    if (json != null) {
                        try {
                            // Saved keys with no matching preference, and preference types other
                            // than the three handled, are skipped. A checkbox with a missing or
                            // non-boolean value becomes false, and any exception stops the loop
                            // with the remaining keys unapplied.
                            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                                String key = it.next();
                                ZPPreference preference = mPreferences.getAllPreferences().get(key);
                                if (preference != null) {
                                    if (preference instanceof ZPEditTextPreference) {
                                        ((ZPEditTextPreference) preference).setText(ObjectTable.jsonGet(String.class, json, key));
                                    } else if (preference instanceof ZPCheckBoxPreference) {
                                        ((ZPCheckBoxPreference) preference).checked = ZenUtils.notNull(ObjectTable.jsonGet(Boolean.class, json, key), false);
                                    } else if (preference instanceof ZPListPreference) {
                                        ((ZPListPreference) preference).setValue(ObjectTable.jsonGet(String.class, json, key));
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
        return mPreferences;
    }

    // Marks the connection as running, posts STARTED, loads the scripts and calls main() in a
    // fresh context, and records an Info even when the run fails. An error becomes a ZPException
    // only if the script did not report done or the error is fatal. For example, an error with
    // done true and fatal false still saves the mapping and posts FINISHED.
    @Nullable
    public Info run() throws ZPException {
        Info info;
        try {
            // Added even when setRunning already claimed the id; the finally block removes it
            // either way.
            sProcessedConnections.add(uid);
            DalreTra.getEventBus().post(new SyncEvent(uid, SyncEvent.STATUS_STARTED));
            JSContext jsContext = new JSContext();
            ZPDataHandler dataHandler = new ZPDataHandler(this, mInteractor);
            ZPAPI api = new ZPAPI(jsContext, this, dataHandler, mInteractor, new ZPNetworkHandler());
            initApi(api);
            // main() runs only if every script loaded, because initApi records its own failures as
            // the api error.
            if (api.getError() == null) api.evaluateScript("main();");
            info = new Info();
            info.pluginId = manifest.id;
            info.pluginBuild = manifest.build.intValue();
            info.log = api.getLog();
            info.event = api.getEvent();
            // Stored before the error check, so a failed run still leaves its log and event for
            // the connection.
            ZenPluginHandler.getLastRunInfo().put(uid, info);
            if (api.getError() != null && (!api.getDone() || api.getFatal())) {
                ZPException exception = new ZPException(api.getError() != null ? api.getError() : "undefined error");
                exception.info = info;
                exception.fatal = api.getFatal();
                exception.allowRetry = api.getAllowRetry();
                DalreTra.getEventBus().post(new SyncEvent(uid, SyncEvent.STATUS_ERROR));
                throw exception;
            } else {
                // Save accounts mapping
                saveAccountsMapping(dataHandler.getAccountsMapping());
                DalreTra.getEventBus().post(new SyncEvent(uid, SyncEvent.STATUS_FINISHED));
            }
        } finally {
            // The running mark is cleared whether the run succeeded, threw a ZPException or failed
            // otherwise.
            sProcessedConnections.remove(uid);
        }
        return info;
    }

    // Loads the manifest's script files in order into the same api. Each file needs a matching
    // ".sign" file that ZPVerifier accepts. The first missing or unverified file records an error,
    // and the loop stops there, so later scripts are never evaluated.
    private void initApi(ZPAPI api) {
        // Run production scripts, each checked against its signature
        for (String f : manifest.files) {
            if (api.getError() == null) {
                String path = ZenPluginHandler.pathForPluginDir(manifest.id) + f;
                byte[] data = ZenUtils.getBytesFromFile(path);
                byte[] sign = ZenUtils.getBytesFromFile(path + ".sign");
                // A null result means the script could not be read; the signature bytes may be
                // null and are still passed to verifyFile.
                if (data != null) {
                    if (ZPVerifier.verifyFile(data, sign)) {
                        api.evaluateScript(new String(data));
                    } else {
                        api.handleException(api.getException("Error loading script with path " + f + ". Broken file", true));
                    }
                } else {
                    api.handleException(api.getException("Error loading script with path " + f, true));
                }
            } else {
                break;
            }
        }
    }

    // Loads the row matching both the connection id and the plugin id. If there is none, it builds
    // a new, unsaved object marked with setInserted. The result is cached, so later calls return
    // the same instance even if the row changes.
    public PluginConnection getConnection() {
        if (mConnection == null) {
            mConnection = ObjectTable.findFirstWithPredicate(PluginConnection.class, "id = ? AND pluginID = ?", new String[]{uid, manifest.id});
            if (mConnection == null) {
                mConnection = new PluginConnection();
                mConnection.id = uid;
                mConnection.fatal = false;
                mConnection.timestamp = ZenDate.getUnixTimestamp();
                mConnection.pluginID = manifest.id;
                mConnection.company = manifest.company;
                mConnection.setInserted();
            }
        }
        return mConnection;
    }

    void setSkippedAccounts(@Nullable Collection<Account> accounts) {
        setSkippedAccounts(uid, accounts);
    }

    // Stores the accounts as a JSON array of id and title under the connection's settings key;
    // null or empty input removes the key. An account whose conversion throws is left out, so if
    // all of them fail an empty array "[]" is stored.
    public static void setSkippedAccounts(String id, Collection<Account> accounts) {
        JSONArray jsonArray = null;
        if (accounts != null && accounts.size() > 0) {
            jsonArray = new JSONArray();
            for (Account account : accounts) {
                try {
                    JSONObject json = new JSONObject();
                    ObjectTable.jsonPut(json, "id", account.id);
                    ObjectTable.jsonPut(json, "title", account.title);
                    jsonArray.put(json);
                } catch (Exception ignored) {
                }
            }
        }
        if (jsonArray != null)
            DalreTra.getSettings().edit().putString(id + SKIPPED_ACCOUNTS, jsonArray.toString()).apply();
        else DalreTra.getSettings().edit().remove(id + SKIPPED_ACCOUNTS).apply();
    }

    @Nullable
    ArrayList<Account> getSkippedAccounts() {
        return getSkippedAccounts(uid);
    }

    // Parses the stored list and sorts it by title, ignoring case. It drops accounts whose id is a
    // UUID that the profile no longer has; ids that are not UUIDs are always kept. Any parse error
    // returns null. E.g. 3 stored accounts with one such stale UUID return 2 and rewrite the
    // setting with those 2.
    @Nullable
    public static ArrayList<Account> getSkippedAccounts(String id) {
        String data = DalreTra.getSettings().getString(id + SKIPPED_ACCOUNTS, null);
        ArrayList<Account> accounts = null;
        if (data != null) {
            try {
                JSONArray jsonArray = new JSONArray(data);
                accounts = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    Account account = new Account();
                    account.id = ObjectTable.jsonGet(String.class, json, "id");
                    account.title = ObjectTable.jsonGet(String.class, json, "title");
                    accounts.add(account);
                }
                Collections.sort(accounts, (lhs, rhs) -> lhs.title.compareToIgnoreCase(rhs.title));

                // Drop accounts with UUID ids that are no longer in the profile
                ArrayList<Account> checkAccounts = new ArrayList<>(accounts);
                for (Account account : checkAccounts) {
                    try {
                        UUID.fromString(account.id);
                        if (!Profile.getAccounts().containsKey(account.id)) accounts.remove(account);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
                // A changed size means accounts were dropped, so the setting is rewritten; a list
                // emptied this way removes the key.
                if (accounts.size() != jsonArray.length()) {
                    setSkippedAccounts(id, accounts);
                }
            } catch (Exception ignored) {
                accounts = null;
            }
        }
        return accounts;
    }

    public void remove() {
        remove(manifest.id, uid);
    }

    // Needs both ids. Clears the last-run info, the running mark, the sandbox files, the skipped
    // list, the connection row and every account's link to it; database errors are ignored. The
    // key-store key is kept, since its alias is the plugin id shared by all connections of that
    // plugin.
    public static void remove(String pluginId, String plugUuid) {
        if (pluginId != null && plugUuid != null) {
            ZenPluginHandler.getLastRunInfo().remove(plugUuid);
            sProcessedConnections.remove(plugUuid);
            // Remove data
            ZenUtils.removeFile(ZenPluginHandler.pathForPluginSandbox(pluginId, plugUuid));
            // Remove skipped accounts list
            DalreTra.getSettings().edit().remove(plugUuid + SKIPPED_ACCOUNTS).apply();
            try {
                WorkWithDataBase.getDb().execSQL("DELETE FROM `plugin_connection` WHERE id = ?", new Object[]{plugUuid});
                WorkWithDataBase.getDb().execSQL("UPDATE account SET pluginConnection = NULL WHERE pluginConnection = ?", new Object[]{plugUuid});
            } catch (Exception ignored) {
            }
        }
    }

    // Removes whatever pathForPluginSandbox gives for null ids and clears every connection row and
    // account link. Settings keys, last-run info and running marks are not touched.
    public static void removeAll() {
        ZenUtils.removeFile(ZenPluginHandler.pathForPluginSandbox(null, null));
        try {
            WorkWithDataBase.getDb().execSQL("DELETE FROM `plugin_connection`");
            WorkWithDataBase.getDb().execSQL("UPDATE account SET pluginConnection = NULL");
        } catch (Exception ignored) {
        }
    }

    // Finds connections that no account points to and removes each one through remove(). COALESCE
    // turns null links into '', because a NULL in a NOT IN subquery would make the filter match no
    // rows.
    public static void removeLostConnections() {
        Cursor cursor = null;
        try {
            cursor = WorkWithDataBase.getDb().rawQuery("SELECT pluginID, id FROM `plugin_connection` WHERE id NOT IN (SELECT COALESCE(pluginConnection, '') FROM account)", null);
            while (cursor.moveToNext()) {
                String pluginId = ObjectTable.readCursor(String.class, cursor, 0);
                String plugUuid = ObjectTable.readCursor(String.class, cursor, 1);
                remove(pluginId, plugUuid);
            }
        } catch (Exception e) {
            DalreTra.reportException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    // Loads, without creating, the key-store entry of each plugin that has a connection, so later
    // decrypts read from sKeyCache. A key-store failure is reported and stops the remaining ids.
    public static void cacheKeys() {
        Cursor cursor = null;
        try {
            cursor = WorkWithDataBase.getDb().rawQuery("SELECT DISTINCT pluginID FROM `plugin_connection`", null);
            while (cursor.moveToNext()) {
                String pluginId = ObjectTable.readCursor(String.class, cursor, 0);
                if (pluginId != null) getPasswordKey(pluginId, false, false);
            }
        } catch (Exception e) {
            DalreTra.reportException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    // Loads the scripts into an api with no data handler or interactor and, without running
    // main(), checks whether a makeTransfer value exists.
    public boolean canMakeTransfer() {
        JSContext jsContext = new JSContext();
        ZPAPI api = new ZPAPI(jsContext, this, null, null,new ZPNetworkHandler());
        initApi(api);
        return canMakeTransfer(jsContext, api);
    }

    private boolean canMakeTransfer(JSContext jsContext, ZPAPI api) {
        if (api.getError() != null) return false;
        // Evaluating the bare name yields its value, and a JavaScript function counts as an
        // object, so a defined function passes the check.
        JSValue result = api.evaluateScript("makeTransfer");
        return result != null && result.isObject();
    }

    // True only when a saved mapping exists and has the app account id as a key.
    public boolean canMakeTransferWithAccount(String accountId) {
        HashMap<String, String> mapping = getAccountsMapping();
        return (mapping != null) && mapping.containsKey(accountId);
    }

    // Returns null when the script accepted the transfer, and otherwise an error text. The text
    // comes from the api error, one of the constants or a caught exception's toString. On success
    // the matching local transfer is scheduled sleepSeconds later. A new ZPInteractor is used
    // here, not mInteractor.
    public String makeTransfer(String fromAccountID, String toAccountID, BigDecimal sum, int sleepSeconds) {
        String error;
        try {
            JSContext jsContext = new JSContext();
            ZPInteractor interactor = new ZPInteractor();
            ZPAPI api = new ZPAPI(jsContext, this, new ZPDataHandler(this, interactor), interactor, new ZPNetworkHandler());
            initApi(api);
            if (api.getError() != null) {
                error = api.getError();
            } else {
                JSValue result = api.evaluateScript("makeTransfer");
                if (result == null || !result.isObject()) {
                    error = ERROR_TRANSFER_NOT_SUPPORTED;
                } else if (api.getError() != null) {
                    error = api.getError();
                } else {
                    HashMap<String, String> mapping = getAccountsMapping();
                    if (mapping != null) {
                        // The mapping's keys are app account ids and its values are the ids passed
                        // to the script; both accounts must be present.
                        String toAccountIDOnBank = mapping.get(toAccountID);
                        String fromAccountIDOnBank = mapping.get(fromAccountID);
                        if (fromAccountIDOnBank == null || toAccountIDOnBank == null) {
                            error = ERROR_TRANSFER_ACCOUNT_NOT_FOUND;
                        } else {
                            String sumString = ZenUtils.getFormattedSum(sum, null, false);
                            // The ids are quoted and the sum is not, e.g. ids A1 and B2 with
                            // sumString 100.50 give makeTransfer('A1', 'B2', 100.50).
                            String transferMethod = String.format("makeTransfer('%s', '%s', %s)", fromAccountIDOnBank, toAccountIDOnBank, sumString);
                            api.evaluateScript(transferMethod);

                            // Logging
                            Info info = new Info();
                            info.pluginId = manifest.id;
                            info.pluginBuild = manifest.build.intValue();
                            info.log = api.getLog();
                            ZenPluginHandler.getLastRunInfo().put(uid, info);

                            if (api.getError() != null) {
                                error = api.getError();
                            } else {
                                // The delay is in milliseconds, e.g. sleepSeconds 5 gives 5000.
                                // The main-thread handler only waits, and
                                // ZPDataHandler.makeTransfer itself runs in the background.
                                DalreTra.getMainThreadHandler().postDelayed(() -> DalreTra.runInBackground(() -> ZPDataHandler.makeTransfer(fromAccountID, toAccountID, sum)), sleepSeconds * 1000);
                                error = null;
                            }
                        }
                    } else {
                        DalreTra.reportException(new Exception("Accounts mapping not found"));
                        error = ERROR_ACCOUNTS_MAPPING_NOT_FOUND;
                    }
                }
            }
        } catch (Exception e) {
            error = e.toString();
        }

        return error;
    }

    @Nullable
    public HashMap<String, String> getAccountsMapping() {
        HashMap<String, String> result = null;
        String accountsMappingString = getDataFromFile(FILENAME_ACCOUNTS_MAPPING, true);
        if (accountsMappingString != null) {
            try {
                result = new HashMap<>();
                JSONObject json = new JSONObject(accountsMappingString);
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    String value = json.getString(key);
                    result.put(key, value);
                }
            } catch (JSONException e) {
                DalreTra.reportException(e);
                result = null;
            }
        }
        return result;
    }

    // Posted on the app event bus with a connection id: STARTED (0) and then either FINISHED (1)
    // or ERROR (-1) when run() goes through its error check.
    public static class SyncEvent extends ZenFragment.Event {

        public static final int STATUS_STARTED = 0;
        public static final int STATUS_FINISHED = 1;
        public static final int STATUS_ERROR = -1;

        @Nullable
        public final String pluginConnection;
        public int status;

        public SyncEvent(@Nullable String pluginConnection, int status) {
            this.pluginConnection = pluginConnection;
            this.status = status;
        }

    }

    // Record of the last run or transfer, stored in the last-run map under the connection id;
    // event is filled only by run().
    public static class Info {
        public String pluginId;
        public int pluginBuild;
        public String log;
        public ObjectTable.SaveEvent event;
    }

}
