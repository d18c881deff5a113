/*
 * Edits one Tag. setObject copies the tag into the views and builds the list of possible parents,
 * and save() validates the title, writes the views back into the same tag object and calls
 * tag.save with the base class's save callback. The icon and colour are kept in mIcon and mColor
 * between the picker dialog and save(), and drawIcon() redraws them. setObject writes straight
 * into the views, so onCreateView must run before it.
 */
package ru.dalretra.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.dalretra.android.R;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Tag;

/**
 * Category editor: title, parent, icon and colour (picked in IconsFragment), where the category
 * is offered, budget flags and the required flag. Categories have two levels, so only a root
 * category can be a parent, and a category with children stays a root.
 */
public class EditTagFragment extends EditFragment<Tag, EditTagFragment.EditEvent, EditFragment.SaveEvent<Tag>> {

    /**
     * Adds no members; it only fixes the Tag type of the base editor's event parameter.
     */
    public static class EditEvent extends EditFragment.EditEvent<Tag> {
    }

    private EditText mTitleInput;
    private Spinner mParentSpinner;
    private ImageView mIconImage;
    private CheckBox mShowIncomeCheckBox;
    private CheckBox mShowOutcomeCheckBox;
    private CheckBox mBudgetIncomeCheckBox;
    private CheckBox mBudgetOutcomeCheckBox;
    private CheckBox mRequiredCheckBox;
    /**
     * Index i + 1 of the parent spinner is mParents.get(i); index 0 is no parent.
     */
    private ArrayList<Tag> mParents = new ArrayList<>();
    /**
     * Icon key chosen so far, which save() copies into the tag; null or an unknown key shows a
     * transparent image.
     */
    private String mIcon;
    /**
     * Colour chosen so far; null draws the icon in the default R.color.icon colour.
     */
    private Long mColor;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_tag_fragment, container, false);

        mTitleInput = (EditText) view.findViewById(R.id.text_label);
        mParentSpinner = (Spinner) view.findViewById(R.id.parent_spinner);
        mIconImage = (ImageView) view.findViewById(R.id.icon_image);
        // The whole icon row is the click target, not only the image.
        view.findViewById(R.id.icon_line).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIcons();
            }
        });
        mShowIncomeCheckBox = (CheckBox) view.findViewById(R.id.show_income);
        mShowOutcomeCheckBox = (CheckBox) view.findViewById(R.id.show_outcome);
        mBudgetIncomeCheckBox = (CheckBox) view.findViewById(R.id.budget_income);
        mBudgetOutcomeCheckBox = (CheckBox) view.findViewById(R.id.budget_outcome);
        mRequiredCheckBox = (CheckBox) view.findViewById(R.id.required);

        return view;
    }

    @Override
    protected Tag createObject() {
        return new Tag();
    }

    @Override
    public void setObject(Tag object) {
        super.setObject(object);
        // Each edited object gets a new save event, so a state set during an earlier edit does not
        // carry over.
        mSaveEvent = new SaveEvent<>();
        // isInserted() true gives the editTag_new title and false gives editTag_edit; save() tests
        // the same flag.
        setTitle(getString(object.isInserted() ? R.string.editTag_new : R.string.editTag_edit));

        mTitleInput.setText(object.title);

        // Cleared first because setObject can run again on the same view, which would otherwise
        // duplicate entries.
        mParents.clear();
        for (Tag tag : Profile.tags.values()) {
            // Only root tags are candidates, and the tag itself is left out so it cannot be chosen
            // as its own parent.
            if (tag.parent == null && !tag.id.equals(object.id)) {
                mParents.add(tag);
            }
        }
        // Sorted by title ignoring case, so "food" and "Auto" appear as "Auto", "food".
        Collections.sort(mParents, new Comparator<Tag>() {
            @Override
            public int compare(Tag lhs, Tag rhs) {
                return lhs.title.compareToIgnoreCase(rhs.title);
            }
        });
        ArrayList<String> titles = new ArrayList<>();
        titles.add(getString(R.string.editTag_noParent));
        // Stays 0 (no parent) when object.parent matches no candidate, for example when it is
        // null. With parents [A, B] and object.parent equal to B.id, titles become [none, A, B]
        // and the selection is 2.
        int selection = 0;
        for (Tag tag : mParents) {
            titles.add(tag.title);
            if (tag.id.equals(object.parent)) {
                selection = titles.size() - 1;
            }
        }
        mParentSpinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, titles));
        mParentSpinner.setSelection(selection);
        // A tag with children keeps its spinner locked at its current value, which keeps the
        // hierarchy at two levels.
        mParentSpinner.setEnabled(!object.hasChildren());

        mIcon = object.icon;
        mColor = object.color;
        drawIcon();

        // A null flag reads as unchecked.
        mShowIncomeCheckBox.setChecked(object.showIncome != null && object.showIncome);
        mShowOutcomeCheckBox.setChecked(object.showOutcome != null && object.showOutcome);
        // Unset budget flags follow the visibility flags, as in Tag.writeToJSON.
        mBudgetIncomeCheckBox.setChecked(object.budgetIncome != null ? object.budgetIncome : mShowIncomeCheckBox.isChecked());
        mBudgetOutcomeCheckBox.setChecked(object.budgetOutcome != null ? object.budgetOutcome : mShowOutcomeCheckBox.isChecked());
        mRequiredCheckBox.setChecked(object.required != null && object.required);
    }

    @Override
    public String getScreenName() {
        return "Редактирование категории";
    }

    @Override
    protected void save() {
        // The keyboard is hidden before validation, so it is also gone when the missing-title
        // warning appears.
        ZenUtils.hideSoftKeyboard(getView());
        String title = ZenUtils.collapseWhitespaces(mTitleInput.getText().toString());
        // On an empty title the method returns before touching the tag, so the object keeps its
        // old values.
        if (title == null || title.length() == 0) {
            ZenUtils.warning(R.string.editTag_noTitle);
            mTitleInput.requestFocus();
            return;
        }

        // The bound object is edited in place rather than copied.
        final Tag tag = mObject;
        tag.title = title;
        int parent = mParentSpinner.getSelectedItemPosition();
        // The spinner position maps back through the rule on mParents: position 2 gives
        // mParents.get(1).id, and position 0 gives null.
        tag.parent = parent > 0 ? mParents.get(parent - 1).id : null;
        tag.icon = mIcon;
        tag.color = mColor;
        tag.showIncome = mShowIncomeCheckBox.isChecked();
        tag.showOutcome = mShowOutcomeCheckBox.isChecked();
        // The budget flags are stored as shown, so the fallback to the visibility flags used in
        // setObject becomes an explicit value.
        tag.budgetIncome = mBudgetIncomeCheckBox.isChecked();
        tag.budgetOutcome = mBudgetOutcomeCheckBox.isChecked();
        tag.required = mRequiredCheckBox.isChecked();

        // Set to 1 for an object where isInserted() is true and to 2 otherwise. The save item is
        // disabled before the request starts, so it cannot start a second save of the same tag.
        mSaveEvent.objectState = tag.isInserted() ? 1 : 2;
        mSaveItem.setEnabled(false);
        tag.save(getSaveCallback());
    }

    @Override
    protected void delete() {
        confirmDelete(R.string.editTag_delete);
    }

    /**
     * Opens the icon and colour picker as a dialog. A chosen icon brings its colour along; the
     * picker's back arrow reports no icon and changes nothing.
     */
    private void showIcons() {
        final IconsFragment fragment = new IconsFragment();
        // One-element arrays let the anonymous listeners pass a value back. colorChosen tells "no
        // colour picked" apart from picking a null colour.
        final Long[] color = new Long[1];
        final boolean[] colorChosen = {false};
        fragment.setSelectedIcon(mIcon);
        fragment.setSelectedColor(mColor);
        fragment.setOnColorSelectedListener(new IconsFragment.OnColorSelectedListener() {
            @Override
            public void onColorSelected(Long selected) {
                color[0] = selected;
                colorChosen[0] = true;
            }
        });
        fragment.setOnIconClickListener(new IconsFragment.OnIconSelectedListener() {
            @Override
            public void onIconSelected(String icon) {
                // A null icon keeps the current one, and the colour changes only if the colour
                // listener fired first.
                if (icon != null) {
                    mIcon = icon;
                }
                if (colorChosen[0]) {
                    mColor = color[0];
                }
                drawIcon();
                // dismissAllowingStateLoss lets the dialog close even after the activity has saved
                // its state.
                fragment.dismissAllowingStateLoss();
            }
        });
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        fragment.show(getFragmentManager(), null);
    }

    private void drawIcon() {
        // When the icon key has no resource, the image is cleared and the colour filter is left as
        // it was.
        Integer icon = Tag.getIconResourceId(mIcon);
        if (icon == null) {
            mIconImage.setImageResource(android.R.color.transparent);
        } else {
            mIconImage.setImageResource(icon);
            mIconImage.setColorFilter(mColor != null ? ZenUtils.getColorFromInteger(mColor.intValue()) : ZenUtils.getColor(R.color.icon));
        }
    }
}
