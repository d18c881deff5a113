/*
 * Runs the SMS parser on the bank formats the replacement server sends. It covers amounts, dates,
 * codes, balance corrections and the choice of account by card number. Before each test,
 * Inbox.onServer signs in, syncs the formats and registers the inbox. After it, Inbox.finish lets
 * queued work end before the server stops. SMS objects are built by hand, so parseData and parse
 * run without going through a broadcast.
 */
package ru.dalretra.android.sms;

import android.content.ContentValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.GregorianCalendar;

import ru.dalretra.android.support.ZenDate;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.SMS;
import ru.dalretra.android.tableobjects.Transaction;
import ru.dalretra.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static ru.dalretra.android.sms.Inbox.settle;

/** The parsing rules, on the bank formats the replacement server sends. */
@RunWith(RobolectricTestRunner.class)
public class SMSParserTest {

    ApiServer server;

    @Before
    public void signIn() {
        server = Inbox.onServer();
    }

    @After
    public void stop() {
        Inbox.finish();
        server.stop();
    }

    static SMS sms(String sender, String text, long seconds) {
        SMS sms = new SMS();
        sms.sender = sender;
        sms.text = text;
        // timestamp is in seconds, so callers divide milliseconds by 1000.
        sms.timestamp = seconds;
        return sms;
    }

    static String values(ContentValues vals, String... keys) {
        StringBuilder out = new StringBuilder();
        for (String key : keys)
            out.append(key).append('=').append(vals.getAsString(key)).append(' ');
        return out.toString().trim();
    }

    @Test
    public void formatsMapTheirGroupsOntoColumnsWithAmountsAndDates() throws Exception {
        // A card of company 5001 with number 5555 and SMS enabled; its id is what parsing should
        // return as the account.
        String card = Inbox.card(5001L, "5555", "0", true);
        // Calendar months count from zero, so 2 is March; dividing by 1000 gives the seconds that
        // timestamp holds.
        long march2024 = new GregorianCalendar(2024, 2, 20).getTimeInMillis() / 1000;

        SMS sms = sms("tundra", "Karta *5555 02.03 Pokupka 12,50 USD CAFE Dostupno 1990,00 RUB", march2024);
        // The comma decimal "12,50" becomes 12.50. The day and month "02.03" carry no year, so the
        // year comes from the message time, giving 2024-03-02.
        assertEquals("outcome=12.50 instrument=2 payee=CAFE date=2024-03-02 syncID=5555 account=" + card,
                values(SMSParser.parseData(sms, null), "outcome", "instrument", "payee", "date", "syncID", "account"));
        assertEquals(23, (int) sms.status);

        sms = sms("tundra", "Karta *5555 Pokupka 7,00 RUB SHOP", march2024);
        // With no date in the text, the date falls back to the message's own day; bankID is the
        // MD5 of the text.
        assertEquals("date=2024-03-20 availableBalance=null bankID=" + ZenUtils.md5(sms.text),
                values(SMSParser.parseData(sms, null), "date", "availableBalance", "bankID"));

        sms = sms("tundra", "Karta *5555 2023-11-05 Zachislenie 100,00 RUB", march2024);
        // A full date in the text is kept as is, even though it is older than the message; income
        // messages fill income and leave outcome at 0.
        assertEquals("income=100.00 outcome=0 isIncome=true date=2023-11-05",
                values(SMSParser.parseData(sms, null), "income", "outcome", "isIncome", "date"));

        sms = sms("tundra", "Tundra: kod dlya vkhoda 48213", march2024);
        SMSParser.parse(sms, null, null);
        assertEquals("48213", sms.code);
        // The company comes from the format that matched the sender, not from any account.
        assertEquals(5001L, (long) sms.company);

        sms = sms("tundra", "Karta *5555 Pokupka 7 RUB SHOP", march2024);
        // "7 RUB" has no decimal part, so no format matches and parseData returns null.
        assertNull(SMSParser.parseData(sms, null));
        assertEquals(1 | 16, (int) sms.status);
    }

    @Test
    public void theBalanceInTheSmsCorrectsTheAccount() throws Exception {
        String today = new java.text.SimpleDateFormat("dd.MM.yy").format(new java.util.Date());
        String card = Inbox.card(4624L, "1234", "1000", true);
        // Uses today's date so the message falls on the current day; %s takes the balance the bank
        // reports.
        String text = "VISA1234 " + today + " 12:34 покупка 150.00р PYATEROCHKA Баланс: %s.00р";

        Transaction[] items = SMSParser.parse(sms("900", String.format(text, 850), ZenDate.getUnixTimestamp()), null, null);
        assertEquals(1, items.length);
        // 1000 - 150 = 850 agrees with the reported balance, so only the purchase comes back.
        assertEquals("150.00", items[0].outcome.toString());

        items = SMSParser.parse(sms("900", String.format(text, 800), ZenDate.getUnixTimestamp()), null, null);
        // Reporting 800 where 1000 - 150 = 850 is expected leaves a gap of 50, returned first as a
        // correction on the card, ahead of the purchase.
        assertEquals(2, items.length);
        assertEquals(card, items[0].incomeAccount);
        assertEquals("50", items[0].outcome.stripTrailingZeros().toPlainString());
        assertEquals("150.00", items[1].outcome.toString());
    }

    @Test
    public void theCardNumberPicksTheAccount() throws Exception {
        String text = "Karta *%s Pokupka 7,00 RUB SHOP";
        String first = Inbox.card(5001L, "5555", "0", true);
        // The syncID lists two numbers separated by a comma, and a message for either one picks
        // this account even though it has no company.
        String second = Inbox.card(null, "4444,7777", "0", true);
        String off = Inbox.card(5001L, "3333", "0", false);

        assertEquals(first, SMSParser.parseData(sms("tundra", String.format(text, "5555"), 1L), null).getAsString("account"));
        assertEquals(second, SMSParser.parseData(sms("tundra", String.format(text, "7777"), 1L), null).getAsString("account"));

        SMS disabled = sms("tundra", String.format(text, "3333"), 1L);
        // A matching card with SMS turned off yields no data.
        assertNull(SMSParser.parseData(disabled, null));
        assertEquals(1 | 2 | 4 | 8 | 16, (int) disabled.status);

        SMS unknown = sms("tundra", String.format(text, "1111"), 1L);
        assertNull(SMSParser.parseData(unknown, null));
        assertEquals(1 | 2 | 16, (int) unknown.status);
        // An unknown number is kept for each company and each account, so all three cards, the
        // disabled one included, get "1111".
        assertEquals("1111", unknown.syncIdByCompany.get(5001L));
        assertEquals(3, unknown.syncIdByAccount.size());
        assertEquals("1111", unknown.syncIdByAccount.get(off));
    }
}
