package ru.dalretra.android.zenplugin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import ru.dalretra.android.R;
import ru.dalretra.android.RunApp;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.sms.Inbox;
import ru.dalretra.android.support.Callback;
import ru.dalretra.server.ApiServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SmsCodeTest {

    /** A bank plugin run of the main screen asks for the code of company 5001; the bank's SMS brings it. */
    @Test
    public void aPasswordSmsFillsTheCodeDialogOfTheRunningBankPlugin() throws Exception {
        ApiServer server = Inbox.onServer();
        try {
            MainActivity main = (MainActivity) RunApp.start();
            main.syncPluginConnections(new ArrayList<>(), Callback.EMPTY);
            Field field = MainActivity.class.getDeclaredField("mPluginInteractor");
            field.setAccessible(true);
            ZPInteractor plugin = (ZPInteractor) field.get(main);
            FutureTask<String> code = new FutureTask<>(() -> plugin.retrieveCode(5001L, "SMS code", null, 1, InputType.TYPE_NULL));
            new Thread(code).start();
            for (long end = System.currentTimeMillis() + 10000; ShadowAlertDialog.getLatestAlertDialog() == null
                    && System.currentTimeMillis() < end; Inbox.drain())
                Thread.sleep(20);

            Inbox.receive("Tundra", "Tundra: kod dlya vkhoda 48213");

            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("48213", ((EditText) dialog.findViewById(R.id.code_text)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Inbox.drain();
            assertEquals("48213", code.get(10, TimeUnit.SECONDS));
            assertEquals("", Inbox.rows("SELECT * FROM sms_table"));
        } finally {
            Inbox.finish();
            server.stop();
        }
    }
}
