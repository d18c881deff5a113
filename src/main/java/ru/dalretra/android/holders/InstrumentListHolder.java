/*
 * Binds an Instrument to a list row that shows its title and symbol. It colours both labels red
 * while the row is selected and black otherwise. setObject writes straight into the labels, so
 * fillFields must already have looked them up.
 */
package ru.dalretra.android.holders;

import ru.dalretra.android.R;
import ru.dalretra.android.tableobjects.Instrument;
import ru.dalretra.android.widget.TextView;

public class InstrumentListHolder extends ObjectViewHolder<Instrument> {

    public TextView textLabel;
    public TextView symbolLabel;

    @Override
    protected void fillFields() {
        textLabel = (TextView) view.findViewById(R.id.text_label);
        symbolLabel = (TextView) view.findViewById(R.id.symbol);
    }

    @Override
    public void setObject(Instrument object) {
        // The super call stores the object first, so the held object and the shown text stay in
        // step.
        super.setObject(object);
        textLabel.setText(object.getTitle());
        symbolLabel.setText(object.getSymbol());
    }

    @Override
    public int getLayout() {
        return R.layout.instrument_list_item;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Each branch sets both labels, so a recycled row never keeps the colour from its previous
        // selection state.
        if (selected) {
            textLabel.setTextColor(context.getResources().getColor(R.color.red));
            symbolLabel.setTextColor(context.getResources().getColor(R.color.red));
        } else {
            textLabel.setTextColor(context.getResources().getColor(R.color.black));
            symbolLabel.setTextColor(context.getResources().getColor(R.color.black));
        }
    }
}
