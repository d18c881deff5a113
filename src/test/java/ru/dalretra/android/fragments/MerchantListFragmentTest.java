/*
 * Checks the payee list screen against merchants and operations imported straight into the
 * database. Renaming a payee rewrites the payee text on its operations, and a name equal to
 * another payee's, apart from case and outer spaces, merges into that payee. Deleting a payee
 * clears it from expenses, removes its debt operations, or hands them to a twin of the same name.
 * setUp imports four merchants and four operations from Cash and opens the list from drawer row 8;
 * open() taps a row and builds the edit screen the list starts.
 */
package ru.dalretra.android.fragments;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.dalretra.android.R;
import ru.dalretra.android.SignedIn;
import ru.dalretra.android.activities.EditActivity;
import ru.dalretra.android.activities.MainActivity;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.tableobjects.Merchant;
import ru.dalretra.android.tableobjects.ObjectTable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MerchantListFragmentTest {
    /**
     * These ids tie the database rows in assertions back to the fixtures: four merchants and one
     * operation for each of them.
     */
    private MainActivity mMain;
    private MerchantListFragment mPayees;
    private String mCash;
    private String mShop, mMarket, mCafe, mIvan;
    private String mBought, mMarketed, mDined, mLent;

    /**
     * Imports a merchant as the sync stores it, with a random id, the signed-in user and changed
     * set to 1, and returns that id.
     */
    private static String merchant(String title) throws Exception {
        String id = UUID.randomUUID().toString();
        ObjectTable.importRow(Merchant.class, new JSONObject().put("id", id).put("title", title)
                .put("user", SignedIn.USER_ID).put("changed", 1));
        return id;
    }

    @Before
    public void setUp() throws Exception {
        SignedIn.profile();
        mCash = Screens.cash();
        mShop = merchant("Shop");
        mMarket = merchant("Market");
        mCafe = merchant("Cafe");
        mIvan = merchant("Ivan");
        mBought = Screens.operation(mCash, 100, mCash, 0, "Shop", mShop);
        mMarketed = Screens.operation(mCash, 50, mCash, 0, "Market", mMarket);
        mDined = Screens.operation(mCash, 30, mCash, 0, "Cafe", mCafe);
        // This is the only fixture that moves money into the debt account: 500 out of Cash and 500
        // in. Deleting Ivan later removes the whole operation.
        mLent = Screens.operation(mCash, 500, Profile.getDebtAccountId(), 500, "Ivan", mIvan);
        mMain = Screens.main();
        mPayees = Screens.menu(mMain, 8, MerchantListFragment.class);
    }

    /**
     * Works only for rows currently on screen, since tapRow searches the list's child views. The
     * edit screen is the next activity the main screen started.
     */
    private EditActivity open(String payee) throws Exception {
        Screens.tapRow(mPayees.mList, payee);
        return Screens.follow(mMain);
    }

    @Test
    public void aRenamedPayeeRenamesItsOperationsAndMergesIntoAPayeeOfTheSameName() throws Exception {
        // Rows come sorted by title, one text per line as Screens.texts joins them.
        assertEquals("Cafe\nIvan\nMarket\nShop\n", Screens.texts(mPayees.mList));
        EditActivity edit = open("Market");
        Screens.type(edit, R.id.text_label, "Bazaar");
        Screens.tapMenu(edit, R.id.save_item);
        assertEquals("Bazaar\nCafe\nIvan\nShop\n", Screens.texts(mPayees.mList));
        // lowerTitle keeps a lower-case copy of the new title. On the operation, payee and
        // lowerPayee follow the rename while the merchant id stays the same.
        assertEquals("Bazaar|bazaar\n", Screens.query("SELECT title, lowerTitle FROM merchant WHERE id = ?", mMarket));
        assertEquals("Bazaar|bazaar|" + mMarket + "\n", Screens.query(
                "SELECT payee, lowerPayee, merchant FROM `transaction` WHERE id = ?", mMarketed));

        edit = open("Bazaar");
        // " shop " differs from "Shop" only in case and outer spaces, yet it merges into Shop.
        // Market's row is deleted and its operation takes Shop's title and id.
        Screens.type(edit, R.id.text_label, " shop ");
        Screens.tapMenu(edit, R.id.save_item);
        assertEquals("Cafe\nIvan\nShop\n", Screens.texts(mPayees.mList));
        // The deletion table records the removed merchant by object type and id. Market is the
        // only entry so far.
        assertEquals("merchant|" + mMarket + "\n", Screens.query("SELECT object, object_id FROM deletion"));
        assertEquals("Shop|shop|" + mShop + "\nShop|shop|" + mShop + "\n", Screens.query(
                "SELECT payee, lowerPayee, merchant FROM `transaction` WHERE id IN (?, ?)", mBought, mMarketed));
    }

    @Test
    public void aDeletedPayeeLeavesItsOperationsWithoutOneTakesItsDebtsOrHandsThemToItsTwin() throws Exception {
        EditActivity edit = open("Cafe");
        Screens.tapMenu(edit, R.id.delete_item);
        // Confirms the delete question with its positive button.
        Screens.answer(true);
        edit = open("Ivan");
        Screens.tapMenu(edit, R.id.delete_item);
        Screens.answer(true);

        assertEquals("Market\nShop\n", Screens.texts(mPayees.mList));
        // The expense keeps its row, but its payee becomes an empty string. lowerPayee and
        // merchant come back null, which the joined output prints as "null".
        assertEquals("|null|null\n", Screens.query("SELECT payee, lowerPayee, merchant FROM `transaction` WHERE id = ?", mDined));
        // An empty result means the debt operation itself is gone.
        assertEquals("", Screens.query("SELECT id FROM `transaction` WHERE id = ?", mLent));
        // a duplicate of a payee hands its operations on to it when deleted
        String twin = merchant("SHOP");
        String bought = Screens.operation(mCash, 5, mCash, 0, "SHOP", twin);
        // Leaving for the tag list and coming back shows the newly imported twin. The payee
        // fragment found afterwards replaces the old reference.
        Screens.menu(mMain, 7, TagListFragment.class);
        mPayees = Screens.menu(mMain, 8, MerchantListFragment.class);
        edit = open("SHOP");
        Screens.tapMenu(edit, R.id.delete_item);
        Screens.answer(true);
        // After the twin is deleted, its operation points at the original Shop, with Shop's title.
        assertEquals("Shop|shop|" + mShop + "\n", Screens.query("SELECT payee, lowerPayee, merchant FROM `transaction` WHERE id = ?", bought));
        assertEquals("Market\nShop\n", Screens.texts(mPayees.mList));
        // All three deleted merchants are recorded. Market is absent because each test gets a
        // fresh setUp.
        assertEquals(Stream.of(mCafe, mIvan, twin).sorted().map(id -> id + "\n").collect(Collectors.joining()),
                Screens.query("SELECT object_id FROM deletion WHERE object = 'merchant' ORDER BY object_id"));
    }
}
