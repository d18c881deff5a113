/*
 * Lets the user pick an icon and a color for a tag. The icon grid and the color grid are each
 * backed by an anonymous adapter over a static array. A tap on a color swatch only stores the
 * color in mColorId and redraws the color grid. Nothing is reported until an icon is tapped or the
 * toolbar menu item is used; then the color listener gets mColorId and the icon listener gets the
 * icon's string id. The back arrow reports a null icon. Callers set both listeners, and may
 * preselect a choice with setSelectedIcon and setSelectedColor.
 */
package ru.dalretra.android.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import ru.dalretra.android.R;
import ru.dalretra.android.holders.ColorGridItem;
import ru.dalretra.android.holders.TagGridItem;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Tag;

public class IconsFragment extends ZenFragment {

    /**
     * Array order is grid order: cell position N shows ICONS[N]. An entry is highlighted when its
     * drawable id equals mIconId.
     */
    private static Integer[] ICONS = {
            R.drawable.a1001_bunch_ingredients,
            R.drawable.a1002_diningroom,
            R.drawable.a2001_beer,
            R.drawable.a2002_dancing,
            R.drawable.a2003_film_reel,
            R.drawable.a2004_champagne,
            R.drawable.a2005_birthday,
            R.drawable.a2006_candy,
            R.drawable.a2007_controller,
            R.drawable.a2008_books,
            R.drawable.a2501_hand_biceps,
            R.drawable.a2502_football,
            R.drawable.a2503_swimming,
            R.drawable.a2504_ping_pong,
            R.drawable.a2505_paint_palette,
            R.drawable.a3001_bus2,
            R.drawable.a3002_cars,
            R.drawable.a3003_bicycle,
            R.drawable.a3004_motorcycle,
            R.drawable.a3005_train,
            R.drawable.a3501_gas_station,
            R.drawable.a3502_work,
            R.drawable.a4001_airport,
            R.drawable.a4002_beach,
            R.drawable.a4501_phone2,
            R.drawable.a5001_coat,
            R.drawable.a5002_shoe_woman,
            R.drawable.a5003_portrait_mode,
            R.drawable.a5004_barbers_scissors,
            R.drawable.a5400_garage,
            R.drawable.a5401_exterior,
            R.drawable.a5402_bath,
            R.drawable.a5501_armchair,
            R.drawable.a5502_retro_tv,
            R.drawable.a5503_electrical,
            R.drawable.a5504_electric_teapot,
            R.drawable.a5505_laptop,
            R.drawable.a5506_mobile,
            R.drawable.a5507_lamp,
            R.drawable.a5508_coffee_maker,
            R.drawable.a5509_camera,
            R.drawable.a5510_potted_plant,
            R.drawable.a6001_children,
            R.drawable.a6002_stroller,
            R.drawable.a6003_carousel,
            R.drawable.a6003_man,
            R.drawable.a6004_woman,
            R.drawable.a6501_doctor_suitecase,
            R.drawable.a6502_pill,
            R.drawable.a6503_doctor,
            R.drawable.a7001_gift,
            R.drawable.a7002_literature,
            R.drawable.a7501_tree,
            R.drawable.a7502_campfire,
            R.drawable.a7503_flower,
            R.drawable.a7901_cat,
            R.drawable.a7902_dog,
            R.drawable.a7903_fish,
            R.drawable.a8001_question,
            R.drawable.a8002_globe,
            R.drawable.a8003_internet_explorer,
            R.drawable.a8004_musical,
            R.drawable.a8501_factory,
            R.drawable.a8502_training,
            R.drawable.a8503_handshake,
            R.drawable.a9001_cash_receiving,
            R.drawable.a9002_money_bag,
            R.drawable.a9003_banknotes,
            R.drawable.a9004_wallet,
            R.drawable.a9005_gold_bars,
            R.drawable.a9006_safe,
    };

    /**
     * Position 0 holds null, which stands for "no color". Picking that swatch sets mColorId to
     * null, and the selection test in the color adapter treats two nulls as a match.
     */
    private static Long[] COLORS = {
            null,
            0xCC3077L,
            0xFB8D01L,
            0x43A047L,
            0x29B6F6L,
            0x1564C0L,
            0x9C26B0L,
    };

    /**
     * Drawable id of the highlighted icon. setSelectedIcon sets it to -1 when the name is not
     * found. It stays 0 if that method is never called.
     */
    private int mIconId;
    /**
     * Current color, or null for none. Color-swatch taps and setSelectedColor change it. It is
     * read only when a choice is reported.
     */
    private Long mColorId;

    /**
     * Kept so setSelectedColor and the swatch click handlers can refresh the color adapter. It is
     * null until onCreateView runs.
     */
    private GridView mColorsGridView;

    public interface OnIconSelectedListener {
        /**
         * Receives the string id from Tag.getIconStringId, or null when the user navigates back.
         */
        void onIconSelected(String string);
    }

    public interface OnColorSelectedListener {
        void onColorSelected(Long color);
    }

    private OnIconSelectedListener mIconListener;
    private OnColorSelectedListener mColorListener;

    public void setOnIconClickListener(OnIconSelectedListener listener) {
        mIconListener = listener;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        mColorListener = listener;
    }

    /**
     * Maps the name to a drawable id via Tag.getIconResourceId and stores -1 when nothing matches.
     * It does not notify the icon adapter, so a grid already on screen shows the change only when
     * its cells are rebound.
     */
    public void setSelectedIcon(String iconName) {
        Integer iconId = Tag.getIconResourceId(iconName);
        if (iconId == null) {
            mIconId = -1;
        } else {
            mIconId = iconId;
        }
    }

    /**
     * Before onCreateView the stored value is simply picked up by the first bind. Afterwards the
     * color adapter is notified so the highlight moves.
     */
    public void setSelectedColor(Long color) {
        mColorId = color;
        if (mColorsGridView != null) {
            ((BaseAdapter) mColorsGridView.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.icons_fragment, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mIconListener != null) {
                    // Back reports only a null icon; the color listener is not called on this
                    // path.
                    mIconListener.onIconSelected(null);
                }
            }
        });
        toolbar.inflateMenu(R.menu.choose);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Neither listener is null-checked here, so both must be set before the menu item
                // can be used. The color is reported before the icon, matching the order used by
                // the icon cell click. Returning false leaves the item to any further menu
                // handling.
                mColorListener.onColorSelected(mColorId);
                mIconListener.onIconSelected(Tag.getIconStringId(mIconId));
                return false;
            }
        });

        GridView gridView = (GridView) view.findViewById(R.id.grid_view);
        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return ICONS.length;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused when given; otherwise tag_grid_item is inflated.
                // TagGridItem.getItem wraps the view in a holder.
                TagGridItem holder = TagGridItem.getItem(
                        convertView == null ? ZenUtils.inflateLayout(R.layout.tag_grid_item, parent) : convertView);

                final int iconId = ICONS[position];

                // Both text labels are blanked so an icon cell shows only its image.
                holder.titleLabel.setText(null);
                holder.shortTitleLabel.setText(null);
                holder.setIcon(iconId);
                holder.setSelected(mIconId == iconId);

                // A fresh listener is attached on every bind, capturing this position's iconId, so
                // a recycled cell reports the icon it now shows. Only mIconListener is checked
                // before both listeners are called.
                holder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mIconListener != null) {
                            mColorListener.onColorSelected(mColorId);
                            mIconListener.onIconSelected(Tag.getIconStringId(iconId));
                        }
                    }
                });
                return holder.view;
            }
        });

        mColorsGridView = (GridView) view.findViewById(R.id.colors_grid);
        mColorsGridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return COLORS.length;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled swatch view when available, else inflates colors_grid_item.
                // ColorGridItem.getItem then binds it to this position's color.
                View view = convertView == null ? ZenUtils.inflateLayout(R.layout.colors_grid_item, parent) : convertView;

                final Long colorId = COLORS[position];
                ColorGridItem holder = ColorGridItem.getItem(view, colorId);
                // The Long values are compared with equals, not ==, because they are boxed.
                // Example: mColorId 0x43A047L and this cell's 0x43A047L match, and null against
                // null matches too.
                holder.setSelected((mColorId == null && colorId == null) || (colorId != null && mColorId != null && colorId.equals(mColorId)));

                holder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the local choice changes here; the grid is refreshed so exactly one
                        // swatch shows as selected.
                        mColorId = colorId;
                        ((BaseAdapter) mColorsGridView.getAdapter()).notifyDataSetChanged();
                    }
                });
                return holder.view;
            }
        });

        return view;
    }

    @Override
    public String getScreenName() {
        return "Выбор иконки категории";
    }
}
