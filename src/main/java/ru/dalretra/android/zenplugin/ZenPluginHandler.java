/*
 * Installs, lists and reports on downloadable plugins kept under the app's files directory, and
 * hosts one shared background thread for plugin work. The plugin catalogue is fetched as a JSON
 * array, and each package is downloaded as a zip, unpacked into a temporary folder, checked, then
 * moved into its own plugin folder. A saved Last-Modified value per plugin makes repeat downloads
 * conditional. The migration methods post their work to the worker thread and bump a stored
 * version only after that work finishes. Errors are shown as a dialog on the main thread, with an
 * option to email the run log.
 */
package ru.dalretra.android.zenplugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

import org.json.JSONArray;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.controlaouth.DalreTraAPI;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;

public class ZenPluginHandler {
    /**
     * Keyed by plugin id and shared through getLastRunInfo(); as with any synchronized map,
     * iterating the values view needs a lock on the map itself.
     */
    private static final Map<String, ZenPlugin.Info> sInfo = Collections.synchronizedMap(new HashMap<String, ZenPlugin.Info>());
    private static final String DIR_PLUGINS = "ZenPlugin";
    private static final String DIR_PLUGINS_SANDBOX = "ZenPluginSandbox";
    private static final String PLUGIN_VERSION = "ZenPluginVersion";
    private static final String PLUGIN_DATA_VERSION = "ZenPluginDataVersion";
    private static HandlerThread sWorkerThread;
    private static Handler sWorkerHandler;

    /**
     * The response is closed in the finally block even when parsing fails; on success the list is
     * sorted by title ignoring case, so "alpha" comes before "Beta".
     */
    public static ArrayList<ZenPlugin> fetchAvailablePlugins() throws Exception {
        Response response = DalreTraAPI.getResponse("GET", "/plugins/", null);
        ArrayList<ZenPlugin> plugins;
        try {
            JSONArray json = new JSONArray(response.body().string());
            plugins = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                ZPManifest manifest = new ZPManifest(json.getJSONObject(i));
                ZenPlugin plugin = new ZenPlugin(manifest);
                plugins.add(plugin);
            }
            Collections.sort(plugins, (lhs, rhs) -> lhs.manifest.getTitle().compareToIgnoreCase(rhs.manifest.getTitle()));
        } finally {
            Util.closeQuietly(response);
        }
        return plugins;
    }

    public static String installPlugin(String id) throws Exception {
        // Any Last-Modified value saved by a previous install is sent as If-Modified-Since.
        final String lastModified = ZenUtils.getStringFromFile(pathForPluginDir(id) + "DalretraLastModified.txt");
        return installPluginFromUrl("/plugins/" + id + ".zip", lastModified, id);
    }

    private static String installPluginFromUrl(String url, String lastModified, String id) throws Exception {
        Request.Builder builder = DalreTraAPI.getRequest("GET", url, null);
        if (lastModified != null) {
            builder.header("If-Modified-Since", lastModified);
        }
        Response response = DalreTraAPI.getResponse(builder);
        try {
            // A 304 counts as up to date only when a conditional header was sent; the existing
            // folder is left untouched and the given id is returned.
            if ((response.code() == 304) && (lastModified != null)) {
                return id;
            }
            if (response.code() != 200) {
                throw new IOException("Wrong status code");
            }
            // Keep the previous value when the server sends no Last-Modified header
            String header = response.header("Last-Modified");
            if (header != null) {
                lastModified = header;
            }
            // The returned id comes from the zip's manifest and may differ from the requested one,
            // so the timestamp is written to the folder actually installed. Write failures are
            // ignored and only cost a full download next time.
            id = installPluginFromZip(response.body().byteStream());
            if (lastModified != null) {
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(ZenPluginHandler.pathForPluginDir(id) + "DalretraLastModified.txt");
                    fos.write(lastModified.getBytes());
                } catch (Exception e) {
                } finally {
                    Util.closeQuietly(fos);
                }
            }
        } finally {
            Util.closeQuietly(response);
        }
        return id;
    }

    private static String installPluginFromZip(InputStream is) throws Exception {
        // Each download unpacks into its own random folder under tmp/, so parallel installs never
        // share files before the move.
        String path = ZenPluginHandler.pathForPluginDir("tmp") + UUID.randomUUID().toString() + "/";
        ZPManifest manifest;
        try {
            ZenUtils.unzip(is, path);
            manifest = new ZPManifest(path + "DalretraManifest.xml");
        } catch (Exception e) {
            ZenUtils.removeFile(path);
            throw e;
        }
        String targetPath = ZenPluginHandler.pathForPluginDir(manifest.id);
        // The canonical check keeps an id like "../x" or "a/b" from resolving anywhere but a
        // direct child of the plugin base folder.
        if (manifest.id == null || !isPluginDir(targetPath)) {
            ZenUtils.removeFile(path);
            throw new IOException("Wrong plugin id");
        }
        try {
            File mf = new File(targetPath + "DalretraManifest.xml");
            if (mf.exists()) {
                ZPManifest m = new ZPManifest(mf);
                // An installed plugin with a higher build wins: the new files are discarded and
                // its id is returned. Equal builds are replaced.
                if (m.build > manifest.build) {
                    ZenUtils.removeFile(path);
                    return m.id;
                }
            }
        } catch (Exception e) {
            // An unreadable existing manifest means the old folder is deleted outright before the
            // move.
            ZenUtils.removeFile(targetPath);
        }
        ZenUtils.moveFile(path, targetPath);
        return manifest.id;
    }

    private static boolean isPluginDir(String path) throws IOException {
        // Both paths are made canonical, so "." or ".." segments and links cannot make a folder
        // outside the base look like a child of it.
        File base = new File(pathForPluginDir(null)).getCanonicalFile();
        File dir = new File(path).getCanonicalFile();
        return base.equals(dir.getParentFile());
    }

    /**
     * Created lazily and only once; synchronized so that concurrent first callers share the same
     * thread. Tasks posted here run one at a time in post order.
     */
    public static synchronized Handler getHandler() {
        if (sWorkerThread == null) {
            sWorkerThread = new HandlerThread("ru.dalretra.android.ZenPluginThread");
            sWorkerThread.start();
            sWorkerHandler = new Handler(sWorkerThread.getLooper());
        }
        return sWorkerHandler;
    }

    public static ZenPlugin.Info getLastRunInfo(String id) {
        return sInfo.get(id);
    }

    public static Collection<ZenPlugin.Info> getLastRunInfos() {
        return sInfo.values();
    }

    public static void migrateDataIfNeeded() {
        // Runs only on API 18 and up, when the stored data version is below 2 (default 1). The
        // version is written after migrateData returns, so an interrupted run repeats on the next
        // call.
        if (Build.VERSION.SDK_INT >= 18 && DalreTra.getSettings().getInt(PLUGIN_DATA_VERSION, 1) < 2) {
            getHandler().post(() -> {
                migrateData();
                DalreTra.getSettings().edit().putInt(PLUGIN_DATA_VERSION, 2).apply();
            });
        }
    }

    public static void migrateIfNeeded() {
        if (DalreTra.getSettings().getInt(PLUGIN_VERSION, 1) < 2) {
            getHandler().post(() -> {
                // Deletes the whole plugin base folder, so every plugin must be downloaded again.
                ZenUtils.removeFile(ZenPluginHandler.pathForPluginDir(null));
                DalreTra.getSettings().edit().putInt(PLUGIN_VERSION, 2).apply();
            });
        }
    }

    /**
     * Walks sandbox/pluginId/dataId/fileName and rewrites each file through getDataFromFile and
     * saveData, both with the true flag. A failure removes that plugin's data and is reported, and
     * the loop moves on to the next data id.
     */
    private static void migrateData() {
        File prefDir = new File(ZenPluginHandler.pathForPluginSandbox(null, null));
        if (prefDir.exists() && prefDir.isDirectory()) {
            String[] pluginIds = prefDir.list();
            if (pluginIds != null) {
                for (String pluginId : pluginIds) {
                    File pluginDir = new File(prefDir.getPath() + "/" + pluginId);
                    String[] dataIds = pluginDir.list();
                    if (dataIds != null) {
                        for (String dataId : dataIds) {
                            ZenPlugin plugin = null;
                            try {
                                plugin = new ZenPlugin(pluginId, dataId);
                                File dataDir = new File(pluginDir.getPath() + "/" + dataId);
                                String[] fileNames = dataDir.list();
                                if (fileNames != null) {
                                    for (String fileName : fileNames) {
                                        plugin.saveData(plugin.getDataFromFile(fileName, true), fileName, true);
                                    }
                                }
                            } catch (Exception e) {
                                if (plugin != null) {
                                    plugin.remove();
                                }
                                DalreTra.reportException(e);
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * The path always ends with a slash so callers can append file names; for example, id "abc"
     * gives filesDir + "/ZenPlugin/abc/", and null gives the base folder.
     */
    static String pathForPluginDir(String pluginId) {
        Context context = DalreTra.getContext();
        assert context != null;
        String dir = context.getFilesDir() + "/" + DIR_PLUGINS + "/";
        if (pluginId != null) {
            dir += pluginId + "/";
        }
        return dir;
    }

    /**
     * The data id is used only together with a plugin id; with a null plugin id the sandbox root
     * is returned.
     */
    static String pathForPluginSandbox(String pluginId, String pluginDataId) {
        Context context = DalreTra.getContext();
        assert context != null;
        String dir = context.getFilesDir() + "/" + DIR_PLUGINS_SANDBOX + "/";
        if (pluginId != null) {
            dir += pluginId + "/";
            if (pluginDataId != null) {
                dir += pluginDataId + "/";
            }
        }
        return dir;
    }

    static Map<String, ZenPlugin.Info> getLastRunInfo() {
        return sInfo;
    }

    public static void handleException(ZPException ex) {
        // Dialogs need the main thread, so calls from other threads re-post themselves there.
        // Nothing is shown when there is no current activity.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            DalreTra.runOnMainThread(() -> handleException(ex));
        } else {
            Activity activity = DalreTra.getCurrentActivity();
            if (activity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setMessage(ex.getMessage());
                // When retry is not allowed the dialog offers Cancel and a report button that
                // mails ex.info; otherwise it offers only OK.
                if (!ex.allowRetry) {
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.zenPlugin_reportError,
                            (dialog, which) -> ZenPluginHandler.sendRunInfo(ex.info));
                } else {
                    builder.setPositiveButton(R.string.ok_button, null);
                }
                builder.show();
            }
        }
    }

    /**
     * A null info does nothing. The subject holds the app version, the role id and the plugin id
     * and build, and the body is the run log.
     */
    public static void sendRunInfo(ZenPlugin.Info info) {
        if (info != null) {
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("message/rfc822");
            i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, "ZenPlugin [a" + DalreTra.getVersionName() + "." + Profile.getRoleId() + "] [" + info.pluginId + " " + info.pluginBuild + "]");
            i.putExtra(android.content.Intent.EXTRA_TEXT, info.log);
            try {
                Intent chooser = Intent.createChooser(i, ZenUtils.getString(R.string.zenPlugin_reportError));
                // The context may not be an activity, so the chooser is started in a new task; if
                // no app can handle it, a warning is shown instead.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ZenUtils.getCurrentContext().startActivity(chooser);
            } catch (ActivityNotFoundException ex) {
                ZenUtils.warning(R.string.error_noApps);
            }
        }
    }

}
