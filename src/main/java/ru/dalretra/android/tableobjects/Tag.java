/*
 * Tag represents one row of the "tag" table: a category with an optional parent, income and
 * outcome visibility flags, an icon name, a sort value, budget flags, a color and an owning user.
 * It is loaded from a Cursor by column position and from ContentValues by key, and it is written
 * back to ContentValues and JSON, filling in a missing id, user and flag defaults along the way.
 * Parent, title path, children and root lookups all go through Profile's shared tag cache, so
 * their results depend on that cache being loaded. Static helpers store a page number per tag and
 * direction in app settings, and lazily build maps between icon names and drawable resource ids.
 */
package ru.dalretra.android.tableobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.core.JsonGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import ru.dalretra.android.R;
import ru.dalretra.android.DalreTra;
import ru.dalretra.android.support.Profile;

/**
 * Adds the tag columns to the shared ObjectTable row behaviour; id and changed are inherited
 * fields that this class reads and writes.
 */
public class Tag extends ObjectTable {
    private static final String TAG_PAGE_PREFIX = "tagPage";

    /**
     * Id of the parent tag, or null for a top-level tag; getParent resolves it through
     * Profile.getTag, and onBeforeDelete matches child rows against the tag's own id.
     */
    public String parent;
    public String title;
    /**
     * The flags are Boolean wrappers so a missing column can stay null; the no-arg constructor
     * sets showIncome false and showOutcome true, while writeToJSON turns a null into true.
     */
    public Boolean showIncome;
    public Boolean showOutcome;
    /**
     * Icon name as used by getIconResourceId, for example "2001_beer", and not the drawable int
     * itself.
     */
    public String icon;
    public Long manualSort;
    public Boolean budgetIncome;
    public Boolean budgetOutcome;
    public Boolean required;
    public Long color;
    /**
     * Owning user id; the constructor, toContentValues and writeToJSON all fill it from
     * Profile.getUserId when it is null.
     */
    public Long user;


    /**
     * The position of each name must match the index fromCursor reads, from "id" at 0 to "color"
     * at 12, so a query built from this array lines up with fromCursor; reordering one without the
     * other shifts every field.
     */
    protected static String columns[] = {"id", "title", "parent", "showIncome", "showOutcome", "user", "changed", "manualSort", "icon", "budgetIncome", "budgetOutcome", "required", "color"};

    /**
     * Builds the settings key as prefix, then id, then direction text; for a tag with id "a1" and
     * a direction whose toString is "income" it yields "tagPagea1income". A null direction is
     * treated as outcome, so null and outcome share one key, and a null tag or null id use the
     * fixed all-zero id string, so all such tags share one stored page.
     */
    private static String getPageKeyForTag(Tag tag, MoneyObject.Direction direction) {
        if (direction==null) direction=MoneyObject.Direction.outcome;
        return TAG_PAGE_PREFIX + ((tag==null||tag.id==null)?"00000000-0000-0000-0000-000000000000":tag.id) + direction.toString();
    }

    public static void setPageForTag(int page, Tag tag, MoneyObject.Direction direction) {
        // commit() writes synchronously on the calling thread, and its boolean result is ignored.
        DalreTra.getSettings().edit().putInt(getPageKeyForTag(tag, direction), page).commit();
    }

    public static int getPageForTag(Tag tag, MoneyObject.Direction direction) {
        // Returns 0 when no page was ever stored for this tag and direction.
        return DalreTra.getSettings().getInt(getPageKeyForTag(tag, direction),0);
    }

    /**
     * A new tag shows only for outcome, sorts at 0 and is not required; if Profile.getUserId
     * throws, the exception is swallowed and user stays null until toContentValues or writeToJSON
     * fill it in.
     */
    public Tag() {
        showIncome=false;
        showOutcome=true;
        manualSort = 0L;
        this.required=false;
        try {
            this.user= Profile.getUserId();
        } catch (Exception e) {
            user=null;
        }
    }

    /**
     * Hands the uuid to the ObjectTable constructor and sets no defaults of its own, so fields
     * hold whatever that constructor produces; any exception it throws propagates.
     */
    public Tag(String uuid) throws Exception {
        super(uuid);
    }

    /**
     * Table name for this type; onBeforeDelete spells the same name directly in its SQL, so both
     * must change together.
     */
    public static String getSQLTable() {
        return "tag";
    }
    public static final int EVENT_CODE = 10001;

    /**
     * Both maps are built on the first call of their lookup method and list the same name and
     * drawable pairs, so any new icon has to be added to both or the round trip name to id to name
     * breaks.
     */
    public static Map<String, Integer> mIconsNameIdsFromStringToInt = null;
    public static Map<Integer, String> mIconsNameIdsFromIntToString = null;

    /**
     * Maps a stored icon name to its drawable id, whose resource name is the same text with an "a"
     * prefix, so "2001_beer" gives R.drawable.a2001_beer. Unknown names return null, as
     * HashMap.get does for a missing key.
     */
    public static Integer getIconResourceId(String stringId) {
        if (mIconsNameIdsFromStringToInt == null){
            mIconsNameIdsFromStringToInt = new HashMap<>();
            mIconsNameIdsFromStringToInt.put("1001_bunch_ingredients", R.drawable.a1001_bunch_ingredients);
            mIconsNameIdsFromStringToInt.put("1002_diningroom", R.drawable.a1002_diningroom);
            mIconsNameIdsFromStringToInt.put("6002_stroller", R.drawable.a6002_stroller);
            mIconsNameIdsFromStringToInt.put("2001_beer", R.drawable.a2001_beer);
            mIconsNameIdsFromStringToInt.put("2002_dancing", R.drawable.a2002_dancing);
            mIconsNameIdsFromStringToInt.put("2003_film_reel", R.drawable.a2003_film_reel);
            mIconsNameIdsFromStringToInt.put("2501_hand_biceps", R.drawable.a2501_hand_biceps);
            mIconsNameIdsFromStringToInt.put("2502_football", R.drawable.a2502_football);
            mIconsNameIdsFromStringToInt.put("3001_bus2", R.drawable.a3001_bus2);
            mIconsNameIdsFromStringToInt.put("3002_cars", R.drawable.a3002_cars);
            mIconsNameIdsFromStringToInt.put("4001_airport", R.drawable.a4001_airport);
            mIconsNameIdsFromStringToInt.put("4002_beach", R.drawable.a4002_beach);
            mIconsNameIdsFromStringToInt.put("4501_phone2", R.drawable.a4501_phone2);
            mIconsNameIdsFromStringToInt.put("5001_coat", R.drawable.a5001_coat);
            mIconsNameIdsFromStringToInt.put("5002_shoe_woman", R.drawable.a5002_shoe_woman);
            mIconsNameIdsFromStringToInt.put("5003_portrait_mode", R.drawable.a5003_portrait_mode);
            mIconsNameIdsFromStringToInt.put("5004_barbers_scissors", R.drawable.a5004_barbers_scissors);
            mIconsNameIdsFromStringToInt.put("5401_exterior", R.drawable.a5401_exterior);
            mIconsNameIdsFromStringToInt.put("5402_bath", R.drawable.a5402_bath);
            mIconsNameIdsFromStringToInt.put("5501_armchair", R.drawable.a5501_armchair);
            mIconsNameIdsFromStringToInt.put("5502_retro_tv", R.drawable.a5502_retro_tv);
            mIconsNameIdsFromStringToInt.put("5503_electrical", R.drawable.a5503_electrical);
            mIconsNameIdsFromStringToInt.put("5504_electric_teapot", R.drawable.a5504_electric_teapot);
            mIconsNameIdsFromStringToInt.put("6001_children", R.drawable.a6001_children);
            mIconsNameIdsFromStringToInt.put("6501_doctor_suitecase", R.drawable.a6501_doctor_suitecase);
            mIconsNameIdsFromStringToInt.put("6502_pill", R.drawable.a6502_pill);
            mIconsNameIdsFromStringToInt.put("7001_gift", R.drawable.a7001_gift);
            mIconsNameIdsFromStringToInt.put("7002_literature", R.drawable.a7002_literature);
            mIconsNameIdsFromStringToInt.put("7901_cat", R.drawable.a7901_cat);
            mIconsNameIdsFromStringToInt.put("7902_dog", R.drawable.a7902_dog);
            mIconsNameIdsFromStringToInt.put("8001_question", R.drawable.a8001_question);
            mIconsNameIdsFromStringToInt.put("9001_cash_receiving", R.drawable.a9001_cash_receiving);
            mIconsNameIdsFromStringToInt.put("9002_money_bag", R.drawable.a9002_money_bag);

            mIconsNameIdsFromStringToInt.put("2004_champagne", R.drawable.a2004_champagne);
            mIconsNameIdsFromStringToInt.put("2005_birthday", R.drawable.a2005_birthday);
            mIconsNameIdsFromStringToInt.put("2006_candy", R.drawable.a2006_candy);
            mIconsNameIdsFromStringToInt.put("2007_controller", R.drawable.a2007_controller);
            mIconsNameIdsFromStringToInt.put("2008_books", R.drawable.a2008_books);
            mIconsNameIdsFromStringToInt.put("2503_swimming", R.drawable.a2503_swimming);
            mIconsNameIdsFromStringToInt.put("2504_ping_pong", R.drawable.a2504_ping_pong);
            mIconsNameIdsFromStringToInt.put("2505_paint_palette", R.drawable.a2505_paint_palette);
            mIconsNameIdsFromStringToInt.put("3003_bicycle", R.drawable.a3003_bicycle);
            mIconsNameIdsFromStringToInt.put("3004_motorcycle", R.drawable.a3004_motorcycle);
            mIconsNameIdsFromStringToInt.put("3005_train", R.drawable.a3005_train);
            mIconsNameIdsFromStringToInt.put("3501_gas_station", R.drawable.a3501_gas_station);
            mIconsNameIdsFromStringToInt.put("3502_work", R.drawable.a3502_work);
            mIconsNameIdsFromStringToInt.put("5400_garage", R.drawable.a5400_garage);
            mIconsNameIdsFromStringToInt.put("5505_laptop", R.drawable.a5505_laptop);
            mIconsNameIdsFromStringToInt.put("5506_mobile", R.drawable.a5506_mobile);
            mIconsNameIdsFromStringToInt.put("5507_lamp", R.drawable.a5507_lamp);
            mIconsNameIdsFromStringToInt.put("5508_coffee_maker", R.drawable.a5508_coffee_maker);
            mIconsNameIdsFromStringToInt.put("5509_camera", R.drawable.a5509_camera);
            mIconsNameIdsFromStringToInt.put("5510_potted_plant", R.drawable.a5510_potted_plant);
            mIconsNameIdsFromStringToInt.put("6003_carousel", R.drawable.a6003_carousel);
            mIconsNameIdsFromStringToInt.put("6003_man", R.drawable.a6003_man);
            mIconsNameIdsFromStringToInt.put("6004_woman", R.drawable.a6004_woman);
            mIconsNameIdsFromStringToInt.put("6503_doctor", R.drawable.a6503_doctor);
            mIconsNameIdsFromStringToInt.put("7501_tree", R.drawable.a7501_tree);
            mIconsNameIdsFromStringToInt.put("7502_campfire", R.drawable.a7502_campfire);
            mIconsNameIdsFromStringToInt.put("7503_flower", R.drawable.a7503_flower);
            mIconsNameIdsFromStringToInt.put("7903_fish", R.drawable.a7903_fish);
            mIconsNameIdsFromStringToInt.put("8002_globe", R.drawable.a8002_globe);
            mIconsNameIdsFromStringToInt.put("8003_internet_explorer", R.drawable.a8003_internet_explorer);
            mIconsNameIdsFromStringToInt.put("8004_musical", R.drawable.a8004_musical);
            mIconsNameIdsFromStringToInt.put("8501_factory", R.drawable.a8501_factory);
            mIconsNameIdsFromStringToInt.put("8502_training", R.drawable.a8502_training);
            mIconsNameIdsFromStringToInt.put("8503_handshake", R.drawable.a8503_handshake);
            mIconsNameIdsFromStringToInt.put("9003_banknotes", R.drawable.a9003_banknotes);
            mIconsNameIdsFromStringToInt.put("9004_wallet", R.drawable.a9004_wallet);
            mIconsNameIdsFromStringToInt.put("9005_gold_bars", R.drawable.a9005_gold_bars);
            mIconsNameIdsFromStringToInt.put("9006_safe", R.drawable.a9006_safe);
        }

        // The null or empty check runs after the map is built, so even a call with no name fills
        // the cache; such a call returns null without a lookup.
        if (stringId == null || stringId.length() == 0) return null;
        return mIconsNameIdsFromStringToInt.get(stringId);
    }

    /**
     * Reverse lookup used to turn a chosen drawable back into the name stored in the icon field;
     * the int is boxed to an Integer key, and an id not in the table returns null.
     */
    public static String getIconStringId(int id){
        if (mIconsNameIdsFromIntToString == null){
            mIconsNameIdsFromIntToString = new HashMap<>();
            mIconsNameIdsFromIntToString.put(R.drawable.a1001_bunch_ingredients, "1001_bunch_ingredients");
            mIconsNameIdsFromIntToString.put(R.drawable.a1002_diningroom, "1002_diningroom");
            mIconsNameIdsFromIntToString.put(R.drawable.a6002_stroller, "6002_stroller");
            mIconsNameIdsFromIntToString.put(R.drawable.a2001_beer, "2001_beer");
            mIconsNameIdsFromIntToString.put(R.drawable.a2002_dancing, "2002_dancing");
            mIconsNameIdsFromIntToString.put(R.drawable.a2003_film_reel, "2003_film_reel");
            mIconsNameIdsFromIntToString.put(R.drawable.a2501_hand_biceps, "2501_hand_biceps");
            mIconsNameIdsFromIntToString.put(R.drawable.a2502_football, "2502_football");
            mIconsNameIdsFromIntToString.put(R.drawable.a3001_bus2, "3001_bus2");
            mIconsNameIdsFromIntToString.put(R.drawable.a3002_cars, "3002_cars");
            mIconsNameIdsFromIntToString.put(R.drawable.a4001_airport, "4001_airport");
            mIconsNameIdsFromIntToString.put(R.drawable.a4002_beach, "4002_beach");
            mIconsNameIdsFromIntToString.put(R.drawable.a4501_phone2, "4501_phone2");
            mIconsNameIdsFromIntToString.put(R.drawable.a5001_coat, "5001_coat");
            mIconsNameIdsFromIntToString.put(R.drawable.a5002_shoe_woman, "5002_shoe_woman");
            mIconsNameIdsFromIntToString.put(R.drawable.a5003_portrait_mode, "5003_portrait_mode");
            mIconsNameIdsFromIntToString.put(R.drawable.a5004_barbers_scissors, "5004_barbers_scissors");
            mIconsNameIdsFromIntToString.put(R.drawable.a5401_exterior, "5401_exterior");
            mIconsNameIdsFromIntToString.put(R.drawable.a5402_bath, "5402_bath");
            mIconsNameIdsFromIntToString.put(R.drawable.a5501_armchair, "5501_armchair");
            mIconsNameIdsFromIntToString.put(R.drawable.a5502_retro_tv, "5502_retro_tv");
            mIconsNameIdsFromIntToString.put(R.drawable.a5503_electrical, "5503_electrical");
            mIconsNameIdsFromIntToString.put(R.drawable.a5504_electric_teapot, "5504_electric_teapot");
            mIconsNameIdsFromIntToString.put(R.drawable.a6001_children, "6001_children");
            mIconsNameIdsFromIntToString.put(R.drawable.a6501_doctor_suitecase, "6501_doctor_suitecase");
            mIconsNameIdsFromIntToString.put(R.drawable.a6502_pill, "6502_pill");
            mIconsNameIdsFromIntToString.put(R.drawable.a7001_gift, "7001_gift");
            mIconsNameIdsFromIntToString.put(R.drawable.a7002_literature, "7002_literature");
            mIconsNameIdsFromIntToString.put(R.drawable.a7901_cat, "7901_cat");
            mIconsNameIdsFromIntToString.put(R.drawable.a7902_dog, "7902_dog");
            mIconsNameIdsFromIntToString.put(R.drawable.a8001_question, "8001_question");
            mIconsNameIdsFromIntToString.put(R.drawable.a9001_cash_receiving, "9001_cash_receiving");
            mIconsNameIdsFromIntToString.put(R.drawable.a9002_money_bag, "9002_money_bag");

            mIconsNameIdsFromIntToString.put(R.drawable.a2004_champagne, "2004_champagne");
            mIconsNameIdsFromIntToString.put(R.drawable.a2005_birthday, "2005_birthday");
            mIconsNameIdsFromIntToString.put(R.drawable.a2006_candy, "2006_candy");
            mIconsNameIdsFromIntToString.put(R.drawable.a2007_controller, "2007_controller");
            mIconsNameIdsFromIntToString.put(R.drawable.a2008_books, "2008_books");
            mIconsNameIdsFromIntToString.put(R.drawable.a2503_swimming, "2503_swimming");
            mIconsNameIdsFromIntToString.put(R.drawable.a2504_ping_pong, "2504_ping_pong");
            mIconsNameIdsFromIntToString.put(R.drawable.a2505_paint_palette, "2505_paint_palette");
            mIconsNameIdsFromIntToString.put(R.drawable.a3003_bicycle, "3003_bicycle");
            mIconsNameIdsFromIntToString.put(R.drawable.a3004_motorcycle, "3004_motorcycle");
            mIconsNameIdsFromIntToString.put(R.drawable.a3005_train, "3005_train");
            mIconsNameIdsFromIntToString.put(R.drawable.a3501_gas_station, "3501_gas_station");
            mIconsNameIdsFromIntToString.put(R.drawable.a3502_work, "3502_work");
            mIconsNameIdsFromIntToString.put(R.drawable.a5400_garage, "5400_garage");
            mIconsNameIdsFromIntToString.put(R.drawable.a5505_laptop, "5505_laptop");
            mIconsNameIdsFromIntToString.put(R.drawable.a5506_mobile, "5506_mobile");
            mIconsNameIdsFromIntToString.put(R.drawable.a5507_lamp, "5507_lamp");
            mIconsNameIdsFromIntToString.put(R.drawable.a5508_coffee_maker, "5508_coffee_maker");
            mIconsNameIdsFromIntToString.put(R.drawable.a5509_camera, "5509_camera");
            mIconsNameIdsFromIntToString.put(R.drawable.a5510_potted_plant, "5510_potted_plant");
            mIconsNameIdsFromIntToString.put(R.drawable.a6003_carousel, "6003_carousel");
            mIconsNameIdsFromIntToString.put(R.drawable.a6003_man, "6003_man");
            mIconsNameIdsFromIntToString.put(R.drawable.a6004_woman, "6004_woman");
            mIconsNameIdsFromIntToString.put(R.drawable.a6503_doctor, "6503_doctor");
            mIconsNameIdsFromIntToString.put(R.drawable.a7501_tree, "7501_tree");
            mIconsNameIdsFromIntToString.put(R.drawable.a7502_campfire, "7502_campfire");
            mIconsNameIdsFromIntToString.put(R.drawable.a7503_flower, "7503_flower");
            mIconsNameIdsFromIntToString.put(R.drawable.a7903_fish, "7903_fish");
            mIconsNameIdsFromIntToString.put(R.drawable.a8002_globe, "8002_globe");
            mIconsNameIdsFromIntToString.put(R.drawable.a8003_internet_explorer, "8003_internet_explorer");
            mIconsNameIdsFromIntToString.put(R.drawable.a8004_musical, "8004_musical");
            mIconsNameIdsFromIntToString.put(R.drawable.a8501_factory, "8501_factory");
            mIconsNameIdsFromIntToString.put(R.drawable.a8502_training, "8502_training");
            mIconsNameIdsFromIntToString.put(R.drawable.a8503_handshake, "8503_handshake");
            mIconsNameIdsFromIntToString.put(R.drawable.a9003_banknotes, "9003_banknotes");
            mIconsNameIdsFromIntToString.put(R.drawable.a9004_wallet, "9004_wallet");
            mIconsNameIdsFromIntToString.put(R.drawable.a9005_gold_bars, "9005_gold_bars");
            mIconsNameIdsFromIntToString.put(R.drawable.a9006_safe, "9006_safe");
        }

        return mIconsNameIdsFromIntToString.get(id);
    }

    /**
     * Reads by position, so the cursor must already point at a row whose columns follow the
     * columns array order; required uses a readCursor overload that takes an extra true argument,
     * unlike the other fields.
     */
    public void fromCursor(Cursor cursor) throws Exception {
        id = readCursor(String.class, cursor, 0);
        title = readCursor(String.class, cursor, 1);
        parent = readCursor(String.class, cursor, 2);
        showIncome = readCursor(Boolean.class, cursor, 3);
        showOutcome = readCursor(Boolean.class, cursor, 4);
        user = readCursor(Long.class, cursor, 5);
        changed = readCursor(Long.class, cursor, 6);
        manualSort = readCursor(Long.class, cursor, 7);
        icon = readCursor(String.class, cursor, 8);
        budgetIncome = readCursor(Boolean.class, cursor, 9);
        budgetOutcome = readCursor(Boolean.class, cursor, 10);
        required = readCursor(Boolean.class, cursor, 11,true);
        color = readCursor(Long.class, cursor, 12);
    }

    /**
     * Reads by key, so the ContentValues order does not matter; required again uses the overload
     * with the extra true argument.
     */
    public void fromContentValues(ContentValues contentValues) {
        id = cvGet(String.class, contentValues, "id");
        title = cvGet(String.class, contentValues, "title");
        parent = cvGet(String.class, contentValues, "parent");
        icon = cvGet(String.class, contentValues, "icon");
        showIncome = cvGet(Boolean.class, contentValues, "showIncome");
        showOutcome = cvGet(Boolean.class, contentValues, "showOutcome");
        user = cvGet(Long.class, contentValues, "user");
        changed = cvGet(Long.class, contentValues, "changed");
        manualSort = cvGet(Long.class, contentValues, "manualSort");
        budgetIncome = cvGet(Boolean.class, contentValues, "budgetIncome");
        budgetOutcome = cvGet(Boolean.class, contentValues, "budgetOutcome");
        required = cvGet(Boolean.class, contentValues, "required",true);
        color = cvGet(Long.class, contentValues, "color");
    }

    /**
     * Static convenience that returns whatever Profile's tag cache holds for the given id.
     */
    public static Tag getTag(String tag_id) {
        return Profile.getTag(tag_id);
    }
    @Override
    public ContentValues toContentValues() {
        // 15 is only an initial capacity hint; thirteen keys are put below.
        ContentValues ret = new ContentValues(15);
        // Assigning the generated UUID to the field before writing means repeated calls on the
        // same object reuse one id instead of creating a new row identity each time.
        if (id == null) id = UUID.randomUUID().toString();
        // Unlike the constructor, this call is not wrapped in a try, so an exception from
        // Profile.getUserId leaves this method without returning values.
        if (user == null) user = Profile.getUserId();
        cvPut(ret, "id", id);
        cvPut(ret, "parent", parent);
        cvPut(ret, "title", title);
        cvPut(ret, "changed", changed);
        cvPut(ret, "user", user);
        cvPut(ret, "showIncome", showIncome);
        cvPut(ret, "showOutcome", showOutcome);
        cvPut(ret, "icon", icon);
        cvPut(ret, "manualSort", manualSort);
        cvPut(ret, "budgetIncome", budgetIncome);
        cvPut(ret, "budgetOutcome", budgetOutcome);
        cvPut(ret, "required", required);
        cvPut(ret, "color", color);
        return ret;
    }

    /**
     * Returns null for a top-level tag without touching the cache; otherwise returns whatever
     * Profile.getTag gives for the parent id.
     */
    public Tag getParent() {
        if (parent == null) return null;
        return Profile.getTag(parent);
    }

    /**
     * Builds the full path by recursing up through parents, so a tag "Cafe" under "Food" under
     * "Spending" yields "Spending / Food / Cafe". The parent links must not loop back on
     * themselves, or the recursion never ends.
     */
    public String getTitle() {
        Tag tag = getParent();
        if (tag == null) return title;
        return tag.getTitle() + " / " + title;
    }

    /**
     * Scans every cached tag and stops at the first whose parent equals this id; a tag with a null
     * id, such as one never saved, always reports no children.
     */
    public boolean hasChildren() {
        if (id != null) {
            for (Tag tag : Profile.tags.values()) {
                // Null entries in the cache and tags without a parent are skipped before the
                // equals check.
                if (tag != null && tag.parent != null && tag.parent.equals(id))
                    return true;
            }
        }
        return false;
    }

    /**
     * Collects only direct children, not grandchildren; with a null id, no tag's parent can equal
     * it, so the set comes back empty.
     */
    public HashSet<String> getChildTagId(){
        HashSet<String> ret = new HashSet<String>();
        for (Tag tag : Profile.tags.values()) {
            if (tag.parent != null && tag.parent.equals(id))
                ret.add(tag.id);
        }
        return ret;
    }
    /**
     * Same direct-child match as getChildTagId but returns the Tag objects, in the cache's
     * iteration order.
     */
    public ArrayList<Tag> getChildTag(){
        ArrayList<Tag> ret = new ArrayList<>();
        if (id != null) {
            for (Tag tag : Profile.tags.values()) {
                if (tag.parent != null && tag.parent.equals(id))
                    ret.add(tag);
            }
        }
        return ret;
    }

    /**
     * Climbs parent links until getParent returns null; for a top-level tag the loop runs once and
     * returns the tag itself.
     */
    public Tag getRootParent() {
        Tag ret = this;
        Tag current = this;
        do {
            // current holds the last tag that was found, while ret moves one step further up. That
            // is why the loop returns current, not ret.
            current=ret;
            ret = current.getParent();
        } while (ret!=null);
        return current;
    }

    /**
     * Returns only this tag's own title, not the parent path that getTitle builds.
     */
    public String toString() {
        return title;
    }

    /**
     * Defaults are written into the fields themselves before output, so the object keeps them
     * afterwards.
     */
    public void writeToJSON(JsonGenerator json) throws Exception {
        if (showIncome==null) showIncome = true;
        if (showOutcome==null) showOutcome = true;
        // The budget flags copy the visibility flags only after those have been defaulted, so a
        // tag with showIncome and budgetIncome both null writes true for both, while showIncome
        // false with budgetIncome null writes false for both.
        if (budgetIncome==null) budgetIncome=showIncome;
        if (budgetOutcome==null) budgetOutcome=showOutcome;
        if (user == null) user = Profile.getUserId();
        if (required == null) required = false;

        // manualSort is not part of the JSON output, while every other column in the columns array
        // is.
        jsonPut(json, "id", id);
        jsonPut(json, "title", title);
        jsonPut(json, "changed", changed);
        jsonPut(json, "parent", parent);
        jsonPut(json, "showIncome", showIncome);
        jsonPut(json, "showOutcome", showOutcome);
        jsonPut(json, "user", user);
        jsonPut(json, "icon", icon);
        jsonPut(json, "budgetIncome", budgetIncome);
        jsonPut(json, "budgetOutcome", budgetOutcome);
        jsonPut(json, "required", required);
        jsonPut(json, "color", color);
    }
    /**
     * Runs before this tag's own row is deleted and removes every row whose parent is this id,
     * that is, the direct children; it does not update Profile's in-memory tag cache.
     */
    protected void onBeforeDelete() throws Exception {
        // An unsaved tag with a null id is skipped, since no row can name a null id as its parent.
        if (id != null) {
            getContext().getDb().execSQL( "DELETE FROM `tag` WHERE parent = ?", new String[]{id});
        }
    }

}
