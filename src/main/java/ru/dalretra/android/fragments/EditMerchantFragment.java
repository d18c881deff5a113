package ru.dalretra.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ru.dalretra.android.R;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Merchant;

/**
 * Payee editor. A rename is saved with mergeOnChange and the title from before the edit, so
 * Merchant rewrites the payee of its operations and merges into a payee that already has the new
 * title; a delete with the same flags moves the operations to a payee with the same title.
 */
public class EditMerchantFragment extends EditFragment<Merchant, EditMerchantFragment.EditEvent, EditFragment.SaveEvent<Merchant>> {

    public static class EditEvent extends EditFragment.EditEvent<Merchant> {
    }

    private EditText mTitleInput;
    private String mOldTitle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_merchant_fragment, container, false);
        mTitleInput = (EditText) view.findViewById(R.id.text_label);
        return view;
    }

    @Override
    protected Merchant createObject() {
        return new Merchant();
    }

    @Override
    public void setObject(Merchant object) {
        super.setObject(object);
        mSaveEvent = new SaveEvent<>();
        mOldTitle = object.title;
        setTitle(getString(object.isInserted() ? R.string.editMerchant_new : R.string.editMerchant_edit));
        mTitleInput.setText(object.title);
    }

    @Override
    public String getScreenName() {
        return "Редактирование получателя";
    }

    @Override
    protected void save() {
        ZenUtils.hideSoftKeyboard(getView());
        String title = ZenUtils.collapseWhitespaces(mTitleInput.getText().toString());
        if (title == null || title.length() == 0) {
            ZenUtils.warning(R.string.editMerchant_noTitle);
            mTitleInput.requestFocus();
            return;
        }

        Merchant merchant = mObject;
        merchant.title = title;
        merchant.oldTitle = mOldTitle;
        merchant.mergeOnChange = true;

        mSaveEvent.objectState = merchant.isInserted() ? 1 : 2;
        mSaveItem.setEnabled(false);
        merchant.save(getSaveCallback());
    }

    @Override
    protected void delete() {
        mObject.oldTitle = mOldTitle;
        mObject.mergeOnChange = true;
        confirmDelete(R.string.editMerchant_delete);
    }
}
